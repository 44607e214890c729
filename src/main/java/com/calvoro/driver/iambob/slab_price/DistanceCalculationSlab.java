/*
 * Computes a trip fare from the recorded GPS points and from the start and end times in shared
 * preferences. calculatePrice drives the work: findDistance sums point-to-point hops and splits
 * them at thresoldMinutes, getActualtimeInMinutes gives the billed minutes, calculateSlabsPrice
 * applies slabs, offers and rate-card charges, and calculateBobCoins deducts the stored coin
 * balance. Results are left in public fields of one shared instance, and each run overwrites them.
 * calculateSlabsPrice reads myContext, which only calculatePrice sets, so calculatePrice must run
 * first.
 */
package com.calvoro.driver.iambob.slab_price;

import android.content.Context;

import com.calvoro.driver.iambob.db.DataLocations;
import com.calvoro.driver.iambob.db.DataLocationsAccepted;
import com.calvoro.driver.iambob.db.DatabaseHelper;
import com.calvoro.driver.iambob.location.LocationDataTest;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DistanceCalculationSlab {

	public static DistanceCalculationSlab distanceCalculation = null;
	Context myContext;

	/**
	 * Distance that earlier tiered slabs have not yet consumed in the current pass; it is reset
	 * from the argument at the start of each pass.
	 */
	public double remainingDistance;
	public double totalPrice_AfterBobCoins;
	public double remainingBobcoins;
	public double remainingTime;
	public String totalTimeInHHMMSS;
	public String totalDistanceToShow;
	/**
	 * Distances in km, split by whether each hop ended at least thresoldMinutes after the first
	 * recorded point.
	 */
	public double totalDistance, distanceBefore30Mint, distanceAfter30Mint;
	/**
	 * Non-tiered slabs use a straight per-minute plus per-km charge when this is true, and the
	 * threshold rule otherwise; it stays false unless assigned from outside.
	 */
	public boolean perKmPrice;
	public int thresoldMinutes = 30;
	
	public static DistanceCalculationSlab getInstance() {
		if (distanceCalculation == null) {
			distanceCalculation = new DistanceCalculationSlab();
		}
		return distanceCalculation;
	}
	
	public double calculatePrice(Context context) {

		myContext = context;
		// Must run before calculateSlabsPrice because it fills distanceAfter30Mint, which the flat
		// branch charges per km.
		totalDistance = findDistance(myContext);
		long totalTime = getActualtimeInMinutes(myContext);
		double slabsPrice = calculateSlabsPrice(totalDistance, totalTime);
		totalDistanceToShow = String.format("%.2f", totalDistance);
		// Coins are deducted from the final rounded fare, after offers and rate-card charges.
		calculateBobCoins(slabsPrice);
		return slabsPrice;
	}
	
	private void calculateBobCoins(double totalPrice) {

		// A stored value that is not numeric makes parseDouble throw NumberFormatException.
		String customer_bob_coin = MyUtils.get_String_sharedPreference_value(myContext, "customer_bob_coin", "0");
		double myBobCoins = Double.parseDouble(customer_bob_coin);
		// Example: 150 coins on a 120 fare leave 0 to pay and 30 coins; 100 coins leave 20 to pay
		// and 0 coins.
		if (myBobCoins > totalPrice) {
			totalPrice_AfterBobCoins = 0;
			remainingBobcoins = myBobCoins-totalPrice;
		} else {
			remainingBobcoins = 0;
			totalPrice_AfterBobCoins = totalPrice - myBobCoins;
		}
	}
	
	/**
	 * Slabs are priced in stored order, and tiered slabs consume remainingTime and
	 * remainingDistance, so each later slab sees only what earlier slabs left. The offer is
	 * computed from the original arguments and subtracted, the total is floored at 0, and
	 * rate-card charges are added last.
	 */
	public double calculateSlabsPrice(double distance, long time) {
		remainingTime = time;
		remainingDistance = distance;
		DatabaseHelper db = new DatabaseHelper(myContext);
		db.getSlabDetails();
		db.getOffers();
		db.getRateCards();
		double totalPrice = 0;
		// The loop bound comes from isSlab, so every other slab vector must be at least as long.
		for (int i=0; i < DataSlabs.getInstance().isSlab.size(); i++) {
			if (DataSlabs.getInstance().isSlab.elementAt(i) == 1) {
				double priceTime = 0;
				double priceDistance = 0;
				// A maximum of 0 or less means this slab has no time tier, or, in the next check,
				// no distance tier.
				if (DataSlabs.getInstance().maxTime.elementAt(i) > 0) {
					priceTime = calculateTimeSlabPrice(i);
				}
				
				if (DataSlabs.getInstance().maxDisance.elementAt(i) > 0) {
					priceDistance = calculateDistanceSlabPrice(i);
				}
				totalPrice += priceTime + priceDistance + DataSlabs.getInstance().baseApply.elementAt(i);
			} else {
				if (perKmPrice) {
					double priceTime = remainingTime * DataSlabs.getInstance().priceMinut.elementAt(i);
					// A zero distance is billed as 1 km.
					if (remainingDistance == 0)
						remainingDistance = 1;
					double priceDistance = remainingDistance * DataSlabs.getInstance().priceKM.elementAt(i);
					totalPrice += priceTime + priceDistance + DataSlabs.getInstance().baseApply.elementAt(i);
				} else {
					// Example with priceMinut 2 and base 20: 3 minutes bills the 5-minute minimum,
					// 5*2+20 = 30. 45 minutes bills only 30 minutes plus the km driven after
					// minute 30.
					if (remainingTime <= thresoldMinutes) {
						// a minimum of 5 minutes is charged
						double chargedMinutes;
						if (remainingTime < 5) {
							chargedMinutes = 5;
						} else {
							chargedMinutes = remainingTime;
						}
						totalPrice = totalPrice + chargedMinutes * DataSlabs.getInstance().priceMinut.elementAt(i) + DataSlabs.getInstance().baseApply.elementAt(i);
					} else {
						// The after-threshold distance is rounded to whole km, so 4.6 becomes 5.
						totalPrice = totalPrice + thresoldMinutes * DataSlabs.getInstance().priceMinut.elementAt(i) + Math.round(distanceAfter30Mint) * DataSlabs.getInstance().priceKM.elementAt(i) + DataSlabs.getInstance().baseApply.elementAt(i);
					}
				}
			}
		}
		double offerPrice = calculateOfferPrice(distance, time);
		totalPrice -= offerPrice;
		if (totalPrice <= 0)
			totalPrice = 0;
		return calculateAuxPrice(totalPrice);
	}

	/**
	 * Charges the slab's whole width once the trip passes minDistance. Example: range 0..5 at 10
	 * per km with 3 km left gives 50 and leaves 0; with 8 km left it gives 50 and leaves 3,
	 * because maxDisance itself is subtracted.
	 */
	private double calculateDistanceSlabPrice(int i) {
		double priceDistance = 0;
		if (remainingDistance > DataSlabs.getInstance().minDistance.elementAt(i)) {
			float distance = DataSlabs.getInstance().maxDisance.elementAt(i) - DataSlabs.getInstance().minDistance.elementAt(i);
			priceDistance = distance * DataSlabs.getInstance().priceKM.elementAt(i);
			if (remainingDistance < DataSlabs.getInstance().maxDisance.elementAt(i)) {
				remainingDistance = 0;
			} else {
				remainingDistance = remainingDistance - DataSlabs.getInstance().maxDisance.elementAt(i);
			}
		}
		return priceDistance;
		
	}

	/**
	 * Uses the same rule in minutes: range 10..30 at 1 per minute with 40 minutes left gives 20
	 * and leaves 10.
	 */
	private double calculateTimeSlabPrice(int i) {
		double priceTime = 0;
		if (remainingTime > DataSlabs.getInstance().minTime.elementAt(i)) {
			float time = DataSlabs.getInstance().maxTime.elementAt(i) - DataSlabs.getInstance().minTime.elementAt(i);
			priceTime = time * DataSlabs.getInstance().priceMinut.elementAt(i);
			if (remainingTime < DataSlabs.getInstance().maxTime.elementAt(i)) {
				remainingTime = 0;
			} else {
				remainingTime = remainingTime - DataSlabs.getInstance().maxTime.elementAt(i);
			}
		}
		return priceTime;
	}

	/**
	 * attribute decides the amount: 0 scales the distance by percentageOff/100, 1 scales the
	 * minutes, and 2 uses percentageOff/100 itself. Example: 25 with attribute 0 and 12 km gives
	 * 3.
	 */
	public double calculateOfferPrice(double distance, long time) {

		double offerPrice = 0;
		float percentageValue = 0;
		for (int i=0; i < DataOffer.getInstance().id.size(); i++) {
			switch (DataOffer.getInstance().attribute.elementAt(i)) {
			case 0:
				percentageValue = DataOffer.getInstance().percentageOff.elementAt(i) / 100;
				offerPrice = distance * percentageValue;
				break;
			case 1:
				percentageValue = DataOffer.getInstance().percentageOff.elementAt(i) / 100;
				offerPrice = time * percentageValue;
				break;

			case 2:
				offerPrice = DataOffer.getInstance().percentageOff.elementAt(i) / 100;
				break;

			default:
				break;
			}
		}
		return offerPrice;
	}

	/**
	 * Example: 100 with surcharge 1.2 plus 5 in flat charges gives 125, rounded to a whole unit.
	 */
	public double calculateAuxPrice(double price) {

		double priceSurcharge = price * DataRateCards.getInstance().surcharge;
		double finalPrice = priceSurcharge + DataRateCards.getInstance().servicetax + DataRateCards.getInstance().tip + DataRateCards.getInstance().waitingCharge;
		return Math.round(finalPrice);
	}

	/**
	 * Km from the device position to the stored customer point; missing coordinates default to
	 * latitude 0, longitude 0.
	 */
	public double findArrivedDistance(Context context) {

		double currnetLatitude = LocationDataTest.getInstance().getLatitude(context);
		double currnetLongitude = LocationDataTest.getInstance().getLongitude(context);
		String accepted_user_lat = MyUtils.get_String_sharedPreference_value(context, "customer_lat", "0");
		String accepted_user_lon = MyUtils.get_String_sharedPreference_value(context, "customer_lon", "0");
		double destLatitude = Double.parseDouble(accepted_user_lat);
		double destLongitude = Double.parseDouble(accepted_user_lon);
		return CalculationByDistance(currnetLatitude, currnetLongitude, destLatitude, destLongitude);
	}

	public double findDistance(Context context) {
		// Reset first, because the += below would otherwise add onto the previous trip's totals.
		totalDistance = distanceBefore30Mint = distanceAfter30Mint = 0;
		DatabaseHelper db = new DatabaseHelper(context);
		db.getLocationDetails();
		if (DataLocations.getInstance().latitude != null) {
			// The last index has no successor and is skipped, so fewer than two points give 0.
			for (int i = 0; i < DataLocations.getInstance().latitude.size(); i++) {
				// check the when array reaches last index
				if (i+1 != DataLocations.getInstance().latitude.size()) {
					double latitude = Double.parseDouble(DataLocations.getInstance().latitude.elementAt(i).toString());
					double longitude = Double.parseDouble(DataLocations.getInstance().longitude.elementAt(i).toString());
					double latitudeTwo = Double.parseDouble(DataLocations.getInstance().latitude.elementAt(i+1).toString());
					double longitudeTwo = Double.parseDouble(DataLocations.getInstance().longitude.elementAt(i+1).toString());

					double currentDisatance = CalculationByDistance(latitude, longitude, latitudeTwo, longitudeTwo);
					totalDistance += currentDisatance;
					// Each hop is classed by its end time measured from the first point, so a hop
					// ending at minute 30 counts as after.
					long minutesFromStart = minutesBetween(DataLocations.getInstance().datetime.elementAt(i+1).toString(), DataLocations.getInstance().datetime.elementAt(0).toString());
					if (minutesFromStart >= thresoldMinutes) {
						distanceAfter30Mint += currentDisatance;
					} else {
						distanceBefore30Mint += currentDisatance;
					}
				}
			}
		}
		return totalDistance;
	}

	public long minutesBetween(String dataOne, String dateTwo) {

		SimpleDateFormat formatt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date1 = null;
		Date date2 = null ;
		try {
			date1 = formatt.parse(dataOne);
			date2 = formatt.parse(dateTwo);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		long difference = Math.abs(date1.getTime() - date2.getTime());
		System.out.println("difference:" + getMinutesFromMillis(difference));
		return getMinutesFromMillis(difference);
	}

	/**
	 * Whole minutes with seconds rounded half up: 90 s gives 2 and 89 s gives 1.
	 */
	public long getMinutesFromMillis(long millis) {
		long mySecondsMinutes = 0;
		long days = TimeUnit.MILLISECONDS.toDays(millis);
		// calculate remaining hours
		millis -= TimeUnit.DAYS.toMillis(days);
		long hours = TimeUnit.MILLISECONDS.toHours(millis);
		// calculate remaining minutes
		millis -= TimeUnit.HOURS.toMillis(hours);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
		// subtract millis until the end
		millis -= TimeUnit.MINUTES.toMillis(minutes);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
		if (seconds >= 30) {
			mySecondsMinutes = 1;
		}
	
		return (days * 1440) + (hours * 60) + minutes + mySecondsMinutes;
	}

	/**
	 * Haversine distance in km on a sphere of radius 6371, rounded to two decimals, so each hop in
	 * findDistance is rounded before summing.
	 */
	public double CalculationByDistance(double latitude, double longitude,
			double latitude2, double longitude2) {

		double Radius = 6371;// radius of earth in Km
		double dLat = Math.toRadians(latitude2 - latitude);
		double dLon = Math.toRadians(longitude2 - longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(latitude2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.asin(Math.sqrt(a));
		double distanceCal = Radius * c;

		return Math.round(distanceCal * 100.0) / 100.0;
	}

	/**
	 * An unparseable string yields 0.
	 */
	public long DateTimeToLong(String mydate) {

		SimpleDateFormat formatt = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		long datetolong = 0;
		try {
			Date date = formatt.parse(mydate);
			datetolong = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return datetolong;
	}

	/**
	 * Seconds of 30 or more add a minute, so 0:12:45 bills 13 minutes and sets totalTimeInHHMMSS
	 * to the unpadded "0:12:45". On any exception it returns 0 and leaves totalTimeInHHMMSS
	 * unchanged.
	 */
	public long getActualtimeInMinutes(Context context) {

		long finaltime = 0;
		String time1 = MyUtils.get_String_sharedPreference_value(context, "end_time", "0");
		String time2 = MyUtils.get_String_sharedPreference_value(context, "start_time", "0");

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d1 = null;
		Date d2 = null;
		try {
			d1 = format.parse(time1);
			d2 = format.parse(time2);
			long diff = d1.getTime() - d2.getTime();

			long diffSeconds = diff / 1000 % 60;
			long diffMinutes = diff / (60 * 1000) % 60;
			long diffHours = diff / (60 * 60 * 1000) % 24;
			totalTimeInHHMMSS = String.valueOf(diffHours) + ":" + String.valueOf(diffMinutes) + ":"+ diffSeconds;

			long secontRoundOffTimeMinut = 0;
			if (diffSeconds >= 30) {
				secontRoundOffTimeMinut = 1;
			}
			finaltime = (diffHours * 60) + diffMinutes + secontRoundOffTimeMinut;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return finaltime;
	}

	public String hour(long stime, long mTime) {

		long finalTime = Math.abs(stime - mTime) / (60 * 1000);
		return String.valueOf(finalTime);
	}
	
	/**
	 * Sums hops the same way as findDistance over the accepted-phase points, with no time split
	 * and no fields written.
	 */
	public double findDistancePickup(Context context) {
		double distance = 0.0;

		DatabaseHelper db = new DatabaseHelper(context);
		db.getLocationDetailsAccepted();
		if (DataLocationsAccepted.getInstance().latitude != null) {
			for (int i = 0; i < DataLocationsAccepted.getInstance().latitude.size(); i++) {
				// check the when array reaches last index
				if (i+1 != DataLocationsAccepted.getInstance().latitude.size()) {
					double latitude = Double.parseDouble(DataLocationsAccepted.getInstance().latitude.elementAt(i).toString());
					double longitude = Double.parseDouble(DataLocationsAccepted.getInstance().longitude.elementAt(i).toString());
					double latitudeTwo = Double.parseDouble(DataLocationsAccepted.getInstance().latitude.elementAt(i+1).toString());
					double longitudeTwo = Double.parseDouble(DataLocationsAccepted.getInstance().longitude.elementAt(i+1).toString());

					double currentDisatance = CalculationByDistance(latitude, longitude, latitudeTwo, longitudeTwo);
					distance += currentDisatance;
				}
			}
		}
		return distance;
	}
}
