/*
 * Resolves the device position for the location services. It reads the 'fusedlat' and 'fusedlon'
 * preferences that those services write. When a preference holds 0.0, it starts a single-shot
 * request through SingleShotLocationProvider, whose callback fills newlatitude/newlongitude and
 * the same preferences. One shared instance comes from getInstance. The displacement getters read
 * the '_displacement' preferences and fall back to getLatitude/getLongitude, while two further
 * helpers copy the network provider's last known fix into string fields and log the GSM cell id
 * and area code.
 */
package com.calvoro.driver.iambob.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.calvoro.driver.iambob.utility.MyUtils;

public class LocationDataTest {

    public double latitude;
    public double longitude;
    public String defaultLat;
    public String defaultlong;
    public double previousLat;

    public double newlatitude;

    public double newlongitude;

    public double getPreviousLat() {
        return previousLat;
    }

    public void setPreviousLat(double previousLat) {
        this.previousLat = previousLat;
    }

    public double getPreviousLon() {
        return previousLon;
    }

    public void setPreviousLon(double previousLon) {
        this.previousLon = previousLon;
    }

    public double previousLon;

    public static LocationDataTest locationData;
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static LocationDataTest getInstance() {
        if (locationData == null) {
            locationData = new LocationDataTest();
        }
        return locationData;
    }

    public double getLatitude(final Context context) {
        double tempLat;
        // An absent preference reads as the default "0.0", so a missing value and a stored 0.0
        // both take the single-shot branch; stored text that is not a number makes parseDouble
        // throw NumberFormatException.
        if(Double.parseDouble(MyUtils.get_String_sharedPreference_value(context, "fusedlat", "0.0"))==0.0)
        {
            newLocaion(context);
            // Returns newlatitude as it stands when newLocaion returns, for example 0.0 before any
            // callback has run; once the callback stores its fix in 'fusedlat', later calls take
            // the else branch.
            tempLat=newlatitude;

        }else {
            tempLat=Double.parseDouble(MyUtils.get_String_sharedPreference_value(context, "fusedlat", "0.0"));

        }
        return tempLat;
    }
    public double getLatitude_displacement(final Context context) {
        // The fallback argument is evaluated before the lookup on every call, so getLatitude runs,
        // and may start a single-shot request, even when 'fusedlat_displacement' is stored. For
        // example, a stored "51.5" returns 51.5; with the key absent and 'fusedlat' at "48.1", it
        // returns 48.1.
        return Double.parseDouble(MyUtils.get_String_sharedPreference_value(context, "fusedlat_displacement", String.valueOf(getLatitude(context))));
    }



    public double getLongitude_displacement(final Context context) {
        return Double.parseDouble(MyUtils.get_String_sharedPreference_value(context,"fusedlon_displacement",String.valueOf(getLongitude(context))));
    }
    public void setLatitude(double latitude) {

        this.latitude = latitude;
    }

    public double getLongitude(final Context context) {
        double tempLong;
        // Same rule as getLatitude, keyed on 'fusedlon' and returning newlongitude on the
        // single-shot branch.
        if(Double.parseDouble(MyUtils.get_String_sharedPreference_value(context, "fusedlon", "0.0"))==0.0)
        {
           newLocaion(context);
            tempLong=newlongitude;

        }else {
            tempLong = Double.parseDouble(MyUtils.get_String_sharedPreference_value(context, "fusedlon", "0.0"));

        }
        return tempLong;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;

    }

    /**
     * Starts the request and returns without waiting; results reach callers only through the
     * fields and preferences the callback writes.
     */
    public void newLocaion(final Context context)
    {

        SingleShotLocationProvider.requestSingleUpdate(context,
                new SingleShotLocationProvider.LocationCallback() {
                    @Override
                    public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                        Log.d("Location", "my location is " + location.toString());
                        Log.d("Location", "my location acc is " + location.accurecy);
                        // The fields are set before the preferences, so an exception while saving
                        // still leaves newlatitude/newlongitude holding this fix.
                        newlatitude = location.latitude;
                        newlongitude= location.longitude;
                        try {
                            MyUtils.set_String_sharedPreference_value(context, "fusedlat", String.valueOf(location.latitude));
                            MyUtils.set_String_sharedPreference_value(context, "fusedlon", String.valueOf(location.longitude));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
    }


    public void networkLoction(Context context)
    {
        LocationManager locationmanager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = LocationManager.NETWORK_PROVIDER;
        // With no cached network fix, location is null and defaultLat/defaultlong keep their
        // previous values, null if never set.
        Location location = locationmanager.getLastKnownLocation(provider);
        if (location !=null) {
            try {
                defaultLat= String.valueOf(location.getLatitude());
                defaultlong=String.valueOf(location.getLongitude());

            } catch (Exception ep) {
                ep.getStackTrace();
                defaultLat="0.0";
                defaultlong="0.0";
            }
        }
    }
    public void getCellIdLocation( Context context)
    {

        GsmCellLocation location = null;
        TelephonyManager telephony = (TelephonyManager)
                context. getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // A null cell location or a non-GSM one such as a CDMA cell raises an exception here
            // or on getCid, which the catch prints instead of letting it propagate.
            location = (GsmCellLocation)telephony.getCellLocation();
            int cellid = location.getCid();
            int lac = location.getLac();
            Log.d("CellLocation",location.toString());
            Log.d("GSM CELL ID",String.valueOf(cellid));
            Log.d("GSM Location Code",String.valueOf(lac));


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
