/*
 * Computes trip distance and elapsed time for a ride. calculatePrice loads the stored location
 * points through DatabaseHelper into DataLocations, sums haversine distances between consecutive
 * points, then derives elapsed time from the start_time and end_time strings in shared
 * preferences. Results land in public fields of the object it runs on; getInstance hands out one
 * lazily created shared object.
 */
package com.calvoro.driver.iambob.db;

import android.content.Context;

import com.calvoro.driver.iambob.utility.MyUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DistanceCalculation
{
	public static DistanceCalculation distanceCalculation;
	public double totalDistance, remainingDistance, remainingTime,
			remainingBobcoins, totalPrice_AfterBobCoins;

	public String totalTimeInHHMMSS, totalDistanceToShow;

	/**
	 * Creates the shared object on the first call and returns that same object afterwards.
	 */
	public static DistanceCalculation getInstance()
	{
		if (distanceCalculation == null)
		{
			distanceCalculation = new DistanceCalculation();
		}
		return distanceCalculation;
	}

	Context myContext;

	public void calculatePrice(Context context)
	{

		myContext = context;

		// The local variable shadows the field, but findDistance has already stored the same sum
		// in the field.
		double totalDistance = findDistance(context);

		// Called for its side effect of setting totalTimeInHHMMSS; the returned minute count is
		// not used here.
		getActualtimeInMinutes(context);

		// Uses the default locale, so 3.456 km becomes "3.46", with a comma as separator in some
		// locales.
		totalDistanceToShow = String.format("%.2f", totalDistance);

	}

	/**
	 * Sums great-circle legs between consecutive stored points in table order, afresh each time.
	 * With fewer than two points the sum is 0.
	 */
	public double findDistance(Context context)
	{
		this.totalDistance = 0;
		DatabaseHelper db_helper = new DatabaseHelper(context);
		db_helper.getLocationDetails();
	    if(DataLocations.getInstance().latitude != null)
		for (int i = 0; i < DataLocations.getInstance().latitude.size(); i++)
		{
			// Stops at the last point because each leg needs the next one; n points add n-1 legs.
			if (i + 1 == DataLocations.getInstance().latitude.size())
			{
				break;
			}
			this.totalDistance += CalculationByDistance(Double
					.parseDouble(DataLocations.getInstance().latitude.elementAt(
							i).toString()), Double
					.parseDouble(DataLocations.getInstance().longitude
							.elementAt(i).toString()), Double
					.parseDouble(DataLocations.getInstance().latitude.elementAt(
							i + 1).toString()), Double
					.parseDouble(DataLocations.getInstance().longitude
							.elementAt(i + 1).toString()));

		}
		return this.totalDistance;
	}

	public double CalculationByDistance(double lat1, double lon1, double lat2,
			double lon2)
	{
		double Radius = 6371;// radius of earth in Km
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Haversine: a is the squared half-chord and c the central angle in radians; points one
		// degree of latitude apart give about 111.19 km.
		double c = 2 * Math.asin(Math.sqrt(a));
		return Radius * c;
	}

	public long DateTimeToLong(String mydate)
	{
		// Stays 0 when the string does not match yyyy-MM-dd HH:mm:ss.
		long datetolong = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try
		{
			datetolong = sdf.parse(mydate).getTime();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return datetolong;
	}

	public long getActualtimeInMinutes(Context context)
	{
		long diffHours = 0, diffMinutes = 0, diffSeconds = 0, finaltime = 0, secontRoundOffTimeMinut = 0;

		// If either preference is missing, its default "0" fails to parse, the exception is
		// printed, 0 is returned and totalTimeInHHMMSS keeps its earlier value.
		String time1 = MyUtils.get_String_sharedPreference_value(context,
				"end_time", "0");

		String time2 = MyUtils.get_String_sharedPreference_value(context,
				"start_time", "0");

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d1 = null, d2 = null;
		try
		{
			d1 = format.parse(time1);
			d2 = format.parse(time2);

			// End minus start in ms; 10:00:00 to 11:05:40 gives 3,940,000 ms, which is 1 h, 5 m,
			// 40 s, shown as 1:5:40 without padding, and 40 s rounds up to 66 minutes.
			long diff = d1.getTime() - d2.getTime();

			diffSeconds = diff / 1000 % 60;
			diffMinutes = diff / (60 * 1000) % 60;
			diffHours = diff / (60 * 60 * 1000) % 24;
			totalTimeInHHMMSS = String.valueOf(diffHours) + ":"
					+ String.valueOf(diffMinutes) + ":" + diffSeconds;

			secontRoundOffTimeMinut = diffSeconds < 30 ? 0 : 1;
			finaltime = diffHours * 60 + diffMinutes + secontRoundOffTimeMinut;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return finaltime;
	}

	/**
	 * Absolute difference of two millisecond times in whole minutes, dropping any remainder, so
	 * times 150000 ms apart give "2".
	 */
	public String hour(long stime, long mTime)
	{
		// min
		stime = Math.abs(stime - mTime);
		return String.valueOf(stime / (60 * 1000));
	}

}
