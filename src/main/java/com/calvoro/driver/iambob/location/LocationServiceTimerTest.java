/*
 * Runs as a sticky background service that takes balanced-power fused location updates every 10 s,
 * 5 s at fastest, and reports the driver's position to the server. Accepted fixes go into
 * 'fusedlat', 'fusedlon' and 'fusedtime', plus the '_distance' keys that
 * LocationServiceDisplacement falls back on; rejected or null updates fall back to the client's
 * last known location. sendLatLongToServer builds a GET request from LocationDataTest's
 * coordinates and device state, then queues it with Volley. The battery level it sends comes from
 * a broadcast receiver registered in onCreate and removed in onDestroy.
 */
package com.calvoro.driver.iambob.location;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.calvoro.driver.iambob.app.AppController;
import com.calvoro.driver.iambob.app.UrlConfig;
import com.calvoro.driver.iambob.exceptions.ExceptionLog;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationServiceTimerTest extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    Double lat;
    Double lon;
    private static final long ONE_MIN = 1000 * 60;
    private static final float MIN_LAST_READ_ACCURACY = 20.0f;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location mBestReading;
    /**
     * Raw "level" extra from the latest ACTION_BATTERY_CHANGED broadcast; it is 0 before the first
     * broadcast and when the extra is missing.
     */
    int batteryLevel ;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        buildGoogleApiClient();
        mGoogleApiClient.connect();


        // The battery broadcast is sticky, so the receiver gets the current value right after
        // registering instead of waiting for a change.
        this.registerReceiver(mBatInfoReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    }

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
           batteryLevel = intent.getIntExtra("level", 0);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setInterval(10000); // milliseconds
        mLocationRequest.setFastestInterval(5000); // the fastest rate in milliseconds at which your app can handle location updates.

        // Seeds the preferences from the cached fix at connect time; unlike onLocationChanged,
        // this leaves the '_distance' keys alone and sends nothing to the server.
        mBestReading = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

if (mBestReading != null)
{
    lat=mBestReading.getLatitude();
    lon=mBestReading.getLongitude();

    if(lat!=0.0 && lon!=0.0)
    {

        try{
            MyUtils.set_String_sharedPreference_value(LocationServiceTimerTest.this,"fusedlat",String.valueOf(lat));
            MyUtils.set_String_sharedPreference_value(LocationServiceTimerTest.this,"fusedlon",String.valueOf(lon));
            MyUtils.set_String_sharedPreference_value(LocationServiceTimerTest.this,"fusedtime",String.valueOf(mBestReading.getTime()));
        }
        catch (Exception ep)
        {
            ep.printStackTrace();
        }
    }
}

    }





    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onLocationChanged(Location location) {

        if(location!=null)
        {

            // The accuracy limit is 50 m, looser than the 20 m used by
            // LocationServiceDisplacement; for example, a 35 m fix is stored and sent, while a 55
            // m fix goes to the fallback.
            if (location.getAccuracy() < 50 && location.getLatitude()!=0.0 && location.getLongitude()!=0.0)
            {
                mBestReading = location;
                try{
                    MyUtils.set_String_sharedPreference_value(LocationServiceTimerTest.this,"fusedlat",String.valueOf(location.getLatitude()));
                    MyUtils.set_String_sharedPreference_value(LocationServiceTimerTest.this,"fusedlon",String.valueOf(location.getLongitude()));
                    // LocationServiceDisplacement copies these '_distance' values into its
                    // '_displacement' keys whenever its own fix is too coarse.
                    MyUtils.set_String_sharedPreference_value(LocationServiceTimerTest.this,"fusedlat_distance",String.valueOf(location.getLatitude()));
                    MyUtils.set_String_sharedPreference_value(LocationServiceTimerTest.this,"fusedlon_distance",String.valueOf(location.getLongitude()));
                    MyUtils.set_String_sharedPreference_value(LocationServiceTimerTest.this,"fusedtime",String.valueOf(location.getTime()));

                    sendLatLongToServer();

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
               bestMyLastKnownLocation();

            }
        }
        else
        {
            bestMyLastKnownLocation();
        }
        // Runs for every callback whatever the branch. An accepted fix therefore sends two
        // requests (here and above). A fallback with a usable last location sends three: two
        // inside bestMyLastKnownLocation and one here.
        sendLatLongToServer();
    }

    private void bestMyLastKnownLocation () {

        // The last location is accepted under 60 m, looser than the 50 m test for live updates;
        // the '_distance' keys are not updated here, so LocationServiceDisplacement keeps the
        // previous pair.
        Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (loc != null) {
            if (loc.getAccuracy() < 60 && loc.getLatitude()!=0.0 && loc.getLongitude()!=0.0) {
                try {
                    MyUtils.set_String_sharedPreference_value(LocationServiceTimerTest.this, "fusedlat", String.valueOf(loc.getLatitude()));
                    MyUtils.set_String_sharedPreference_value(LocationServiceTimerTest.this, "fusedlon", String.valueOf(loc.getLongitude()));
                    MyUtils.set_String_sharedPreference_value(LocationServiceTimerTest.this, "fusedtime", String.valueOf(loc.getTime()));
                    sendLatLongToServer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        sendLatLongToServer();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        buildGoogleApiClient();
        mGoogleApiClient.connect();
    }

    synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    void sendLatLongToServer() {

        // An unset phone number is sent as an empty parameter, and an unset booking id is sent as
        // 0.
        String tempPhoneNumber = MyUtils.get_String_sharedPreference_value(LocationServiceTimerTest.this, "driver_phone_number", "");
        long bookingId = MyUtils.get_Long_sharedPreference_value(LocationServiceTimerTest.this, "customer_id_checknewRequest", 0);

        // Coordinates come from LocationDataTest, meaning the 'fusedlat'/'fusedlon' preferences
        // written above, or a single-shot request when they hold 0.0. For example, lat 12.97, lon
        // 77.59 and booking 0 give "?lat=12.97&req_id=0&lon=77.59&app_status=..." followed by the
        // remaining flags.
        String url = UrlConfig.URL_DRIVER_LOCATION_UPDATE+"?lat=" + LocationDataTest.getInstance().getLatitude(LocationServiceTimerTest.this) + "&req_id="+bookingId+"&lon=" + LocationDataTest.getInstance().getLongitude(LocationServiceTimerTest.this)
                +"&app_status="+getApplicationStatus() +"&active_status="+ isDriverActive()
                +"&gps_status="+gpsStatus() +"&battery_level="+batteryLevel
                +"&google_service="+servicesAvailable()+"&phone="+tempPhoneNumber;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response != null) {

                        System.out.println("///// success  " + response);
                        // getInt throws JSONException when "success" is missing or not numeric,
                        // and the catch logs it; any value other than 1 is ignored.
                        int success = response.getInt("success");
                        if (success == 1) {

                            Log.d("LOC SERVICE", "Updating Location successful");

                        }

                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "Server is busy", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    ExceptionLog.logWrite();
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged; the next location callback sends a
                // fresh request.
                ExceptionLog.logWrite();
            }
        });



        // Timeout and retry count come from UrlConfig, combined with Volley's default backoff
        // multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(UrlConfig.SOCKET_TIME_OUT, UrlConfig.RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsonObjReq.setRetryPolicy(policy);

        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);

    }
    public boolean isDriverActive()
    {
        return MyUtils.get_boolean_sharedPreference_value(LocationServiceTimerTest.this, "toggal_driver");
    }
    public boolean servicesAvailable() {

        boolean isAvailable = false;
        int resultCode =
                GooglePlayServicesUtil.
                        isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS, such as a missing, disabled or outdated Play services
        // install, reports false.
        if (ConnectionResult.SUCCESS == resultCode) {
            isAvailable = true;
        }
        return isAvailable;
    }
    private boolean gpsStatus()
    {
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        // Reports only whether the GPS provider is switched on, not whether it currently has a
        // fix.
        return locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    // "0" when the launcher is in the foreground, "1" otherwise
    private String getApplicationStatus()
    {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        String applicationStatus ="";
        // Only the top running task is inspected. With no task of this app listed, the launcher is
        // not known to be in front.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return "1";
        }
        ActivityManager.RunningTaskInfo taskInfoApplciation = tasks.get(0);
        String foregroundTaskPackageName = taskInfoApplciation.topActivity.getPackageName();
        PackageManager pm = getPackageManager();
        PackageInfo foregroundAppPackageInfo = null;
        try {
            foregroundAppPackageInfo = pm.getPackageInfo(foregroundTaskPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The label is compared as the exact text "Launcher", so a home screen with any other
        // label reports "1".
        String foregroundTaskAppName = foregroundAppPackageInfo.applicationInfo.loadLabel(pm).toString();
        if(foregroundTaskAppName.equals("Launcher")){
            applicationStatus="0";
        }
        else
        {
            applicationStatus="1";
        }
return applicationStatus;
    }
    @Override
    public void onDestroy() {

        super.onDestroy();
        // Undoes the receiver registration from onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException, so this must run once.
        unregisterReceiver(mBatInfoReceiver);
        mGoogleApiClient.disconnect();
    }
}
