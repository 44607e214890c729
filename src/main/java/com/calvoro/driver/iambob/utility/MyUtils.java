package com.calvoro.driver.iambob.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.calvoro.driver.iambob.db.AppSharedPrefDb;
import com.calvoro.driver.iambob.db.DatabaseHelper;
import com.calvoro.driver.iambob.location.LocationServiceDisplacement;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Static helpers shared by the screens and services. Every preference helper works on the one
 * private file AppSharedPrefDb.MyPREFERENCES ("DriverAppSharedPrefs"), the same file the login,
 * register and token code write directly, so a key written one way can be read the other.
 */
public class MyUtils {

    /**
     * The new-request alert (dialog, looping jingle, vibration) and the cancel alert (the c*
     * fields). The services create and release them; they live here so any of them can stop the
     * other's alert.
     */
    public static Dialog dialog, cdialog;
    public static MediaPlayer mp, cmp;
    public static Vibrator vibrator, cvibrator;

    /**
     * The rides of each day of the last My Status search, in the order of the list's groups.
     */
    public static Vector<JSONArray> vectorArray;

    /**
     * The format of every stored time: trip start and end, and the path rows. The fare code and
     * the trip report parse it back with the same pattern.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static WeakReference<AlertDialog> gpsDialogRef;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(AppSharedPrefDb.MyPREFERENCES, Context.MODE_PRIVATE);
    }

    public static String get_String_sharedPreference_value(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void set_String_sharedPreference_value(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static long get_Long_sharedPreference_value(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void set_Long_sharedPreference_value(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static float get_Float_sharedPreference_value(Context context, String key, float defaultValue) {
        return prefs(context).getFloat(key, defaultValue);
    }

    public static void set_Float_sharedPreference_value(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).commit();
    }

    /**
     * False when the key was never written.
     */
    public static boolean get_boolean_sharedPreference_value(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    /**
     * Note the order: value before key, unlike the other setters.
     */
    public static void set_boolean_shared_preference(Context context, boolean value, String key) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Now, as "yyyy-MM-dd HH:mm:ss". Stored as the trip's start_time and end_time, which the fare
     * code subtracts and the trip report sends.
     */
    public static String currentMobileTime() {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Now, as "yyyy-MM-dd HH:mm:ss": the time of a recorded path point.
     */
    public static String currentMobileDateTimeYYYYmmdd() {
        return currentMobileTime();
    }

    /**
     * "dd-MM-yyyy" as the date fields show it (unpadded "d-M-yyyy" also parses) to "yyyy-MM-dd"
     * as the backend takes it. Text that does not parse is returned trimmed but otherwise as is.
     */
    public static String dateConvert(String date) {
        String text = date == null ? "" : date.trim();
        try {
            Date parsed = new SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(text);
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(parsed);
        } catch (ParseException e) {
            e.printStackTrace();
            return text;
        }
    }

    /**
     * Start of the day "dd-MM-yyyy" in the local time zone, in epoch millis; 0 when the text
     * does not parse.
     */
    public static long convertDateToLong(String date) {
        if (date == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(date.trim()).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The device's ANDROID_ID, or "" when the platform has none.
     */
    public static String getDeviceNumber(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean servicesAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * A plain dialog with the message and an Ok button. Nothing is shown on a finishing Activity.
     */
    public static void internetErrorAlertDialog(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("No Internet  .. ");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        try {
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the driver to turn GPS on and offers the location settings. Screens call this on
     * every resume and every provider change, so while one such dialog is still showing on the
     * same Activity no second one is stacked on it.
     */
    public static void gpsDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog shown = gpsDialogRef == null ? null : gpsDialogRef.get();
        if (shown != null && shown.isShowing() && shown.getOwnerActivity() == activity) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("GPS is off");
        builder.setMessage("GPS is turned off. Please turn it on to go on with your rides.");
        builder.setCancelable(false);
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                try {
                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        try {
            AlertDialog alert = builder.create();
            alert.setOwnerActivity(activity);
            alert.show();
            gpsDialogRef = new WeakReference<AlertDialog>(alert);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The address lines at the point, each followed by "\n"; "" when the geocoder finds nothing
     * or fails.
     */
    public static String getCompleteAddressString(Context context, double latitude, double longitude) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                strAdd = strReturnedAddress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strAdd;
    }

    /**
     * Stores the customer of a newly received request under the keys the pickup screen reads,
     * and marks a request as arrived (new_req_arrived "1").
     */
    public static void saveCustomerLatAndLon(Context context, String lat, String lon, long req_id, String bobcoins,
                                             String name, String phone, String address) {
        set_String_sharedPreference_value(context, AppSharedPrefDb.CUSTOMER_LAT, lat);
        set_String_sharedPreference_value(context, AppSharedPrefDb.CUSTOMER_LON, lon);
        set_Long_sharedPreference_value(context, AppSharedPrefDb.CUSTOMER_REQ_ID, req_id);
        set_String_sharedPreference_value(context, AppSharedPrefDb.CUSTOMER_BOB_COINS, bobcoins);
        set_String_sharedPreference_value(context, AppSharedPrefDb.CUSTOMER_NAME, name);
        set_String_sharedPreference_value(context, AppSharedPrefDb.CUSTOMER_PHONE, phone);
        set_String_sharedPreference_value(context, AppSharedPrefDb.NEW_REQ_ARRIVED, "1");
        set_String_sharedPreference_value(context, AppSharedPrefDb.ADDRESS, address);
    }

    /**
     * One point of the way to the pickup, stamped with the current time.
     */
    public static void updateLocationTable_Accepted(int id, Context context, double latitude, double longitude, long req_id) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        try {
            databaseHelper.addLocationAccepted(id, String.valueOf(latitude), String.valueOf(longitude), req_id,
                    currentMobileDateTimeYYYYmmdd());
        } finally {
            databaseHelper.close();
        }
    }

    public static void startLocationService_displacement(Context context) {
        context.startService(new Intent(context, LocationServiceDisplacement.class));
    }

    public static void stopLocationService_displacement(Context context) {
        context.stopService(new Intent(context, LocationServiceDisplacement.class));
    }
}
