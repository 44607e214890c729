/*
 * Polls the server every 5 seconds for a new ride request and, when one arrives, plays a looping
 * sound, vibrates and shows an accept dialog over other apps from a sticky started service. A
 * timer task moves each tick onto the main thread and polls only while the shared preference
 * "dialogopen" is false and a non-zero location is known. A success of 1 stores the rider's
 * details in shared preferences and calls startDialog, which calls showDialog and arms a 20-second
 * timeout. Accepting records the pickup location and opens the ride map; the timeout closes the
 * dialog and calls cancelRiderRequest. The player, vibrator and dialog are static MyUtils fields
 * shared with other components, so teardown steps release, cancel or dismiss them before new ones
 * are made.
 */
package bralaza;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.app.AppController;
import com.calvoro.driver.iambob.app.UrlConfig;
import com.calvoro.driver.iambob.app.Utilities;
import com.calvoro.driver.iambob.db.DatabaseHelper;
import com.calvoro.driver.iambob.db.DistanceCalculation;
import com.calvoro.driver.iambob.exceptions.ExceptionLog;
import com.calvoro.driver.iambob.location.LocationDataTest;
import com.calvoro.driver.iambob.ridemap.NewRequestMapsActivity;
import com.calvoro.driver.iambob.services.CheckIfCancelldeService;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessage extends Service {

    /**
     * Created on the main thread in onCreate, so runnables posted to it run on the main thread
     * even though the Timer fires on its own thread.
     */
    private Handler mHandler = new Handler();
    private Timer mTimer = null;
    /**
     * Poll period in milliseconds: 5 * 1000 = 5000 ms, so one poll every 5 seconds while the
     * service lives.
     */
    public static final long NOTIFY_INTERVAL = 5 * 1000;
    private Timer closeDialog = null;
    private static String url_check_new_request = UrlConfig.URL_CHECK_NEW_REQUEST;
    private static final String TAG_SUCCESS = "success";

    /**
     * Kept as a field so the accept click can remove the pending timeout runnable that startDialog
     * posted on this handler.
     */
    Handler pdCanceller;
    Runnable progressRunnable;
    String sphone, name, address;
    long req_id;

    /**
     * Returning null means the service can only be started, never bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Schedules TimeDisplayTimerTask with no initial delay, so the first poll runs at once and
        // then every NOTIFY_INTERVAL.
        if (mTimer != null) {
            mTimer.cancel();
        } else {
            mTimer = new Timer();
        }
        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, NOTIFY_INTERVAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which restarts
        // polling through onCreate.
        return Service.START_STICKY;
    }

    /**
     * Replaces any alert still active with a new one. Old media and dialog are torn down only when
     * MyUtils holds a dialog, a player and a vibrator together.
     */
    public void startDialog() {
        if (MyUtils.dialog != null) {
            if (MyUtils.mp != null && MyUtils.vibrator != null) {
                try {
                    MyUtils.mp.stop();
                    MyUtils.mp.reset();
                    MyUtils.mp.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                MyUtils.vibrator.cancel();

                if (MyUtils.dialog != null && MyUtils.dialog.isShowing()) {
                    try {
                        MyUtils.dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        MyUtils.dialog = null;
                    }
                }
            }
        }

        // A new player and dialog are created on every call, so the teardown above must run first
        // or the old sound would keep looping with no reference left to stop it.
        MyUtils.mp = MediaPlayer.create(getApplicationContext(), R.raw.jingle);
        MyUtils.dialog = new Dialog(getApplicationContext());

        MyUtils.mp.setLooping(true);
        MyUtils.mp.start();

        MyUtils.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for 1000 ms, while the sound loops until it is stopped.
        MyUtils.vibrator.vibrate(1000);

        // The string passed here becomes the text of the dialog's receipt_id view.
        showDialog("Accept");

        // dismiss the dialog and cancel the request if it is not accepted in time
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Timeout path, run 20 seconds after the dialog appears unless the accept click
                // removed it. Media, dialog and timer are cleaned up only when all three MyUtils
                // objects still exist. stopSelf and cancelRiderRequest run in every case.
                if (MyUtils.dialog != null) {
                    if (MyUtils.mp != null && MyUtils.vibrator != null) {
                        try {
                            MyUtils.mp.stop();
                            MyUtils.mp.reset();
                            MyUtils.mp.release();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                        MyUtils.vibrator.cancel();

                        if (MyUtils.dialog != null && MyUtils.dialog.isShowing()) {
                            try {
                                MyUtils.dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                MyUtils.dialog = null;
                            }
                        }
                        if (mTimer != null) {
                            mTimer.cancel();
                        }
                    }
                }
                stopSelf();
                cancelRiderRequest();
            }
        };

        pdCanceller = new Handler();
        // 20000 ms gives the driver 20 seconds to accept before the request is cancelled.
        pdCanceller.postDelayed(progressRunnable, 20000);
    }

    /**
     * Starts pickup-distance tracking for an accepted ride. It restarts the displacement location
     * service, sets "pickupdistance", clears the accepted-location table and resets the running
     * total to 0.00 before inserting the current position.
     */
    private void saveAcceptLocationIntoDataBase(){
        MyUtils.stopLocationService_displacement(getApplicationContext());
        MyUtils.startLocationService_displacement(getApplicationContext());/*********** start location service for distance **************/
        MyUtils.set_boolean_shared_preference(getApplicationContext(), true, "pickupdistance");

        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        db.deleteLocationTable_Accepted();/******* table to calculate gps location ***********/
        DistanceCalculation.getInstance().totalDistance = 0.00;/***** reset data when service runs ******/
        // The row is stored with the request id kept under "customer_id", which
        // saveCustomerLatAndLon wrote when the request arrived.
        MyUtils.updateLocationTable_Accepted(1, getApplicationContext(), LocationDataTest.getInstance().getLatitude(getApplicationContext()),
                LocationDataTest.getInstance().getLongitude(getApplicationContext()),
                MyUtils.get_Long_sharedPreference_value(getApplicationContext(), "customer_id", 0));/********* insert into database accepted latitude and longitude *********/
    }

    public void showDialog(String message) {
        // Set before the dialog is built so the polling task skips its calls while the dialog is
        // up.
        MyUtils.set_boolean_shared_preference(getApplicationContext(), true, "dialogopen");
        // TYPE_SYSTEM_ALERT lets a dialog built on the application context, with no activity, draw
        // above other apps.
        MyUtils.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        MyUtils.dialog.setContentView(R.layout.acceptdialog);
        MyUtils.dialog.getWindow().setLayout(500,
                WindowManager.LayoutParams.WRAP_CONTENT);

        TextView receipt_id = (TextView) MyUtils.dialog.findViewById(R.id.receipt_id);


        receipt_id.setText(message);
        MyUtils.dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                saveAcceptLocationIntoDataBase();

                // Removing the timeout first stops it from firing later and cancelling a request
                // the driver has just accepted.
                pdCanceller.removeCallbacks(progressRunnable);

                try {
                    MyUtils.mp.stop();
                    MyUtils.mp.reset();
                    MyUtils.mp.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                MyUtils.vibrator.cancel();

                if (MyUtils.dialog != null && MyUtils.dialog.isShowing()) {
                    try {
                        MyUtils.dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        MyUtils.dialog = null;
                    }
                }
                // Cancelling the timer and stopping the service end polling for this instance once
                // a request is accepted.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                stopSelf();

                // Resets "dialogopen_checkifcancel" and keeps "dialogopen" true, so the poller
                // stays idle while the ride is in progress.
                MyUtils.set_boolean_shared_preference(getApplicationContext(), false, "dialogopen_checkifcancel");

                MyUtils.set_boolean_shared_preference(getApplicationContext(), true, "dialogopen");
                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                // Reads the top activity of the front task to decide whether the app itself is in
                // the foreground.
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                ComponentName componentInfo = taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity;
                if (componentInfo != null && componentInfo.getPackageName().equalsIgnoreCase("com.calvoro.driver.iambob")) {
                    Intent intent = new Intent(GcmMessage.this, NewRequestMapsActivity.class);
                    // NEW_TASK is required to start an activity from a service; CLEAR_TASK drops
                    // the existing task so the map screen becomes its only activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    // start new activity
                    MyUtils.set_boolean_shared_preference(getApplicationContext(), true, "backgroundgcmmessage_request");
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.calvoro.driver.iambob");
                    if (launchIntent != null) {
                        launchIntent.putExtra("appclose", true);
                        startActivity(launchIntent);
                    } else {
                        Toast.makeText(getApplicationContext(), "Application does not exist", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        MyUtils.dialog.setTitle("CalvoRo");
        // Not cancelable, so the back key cannot close it; only the OK button or the timeout
        // removes it.
        MyUtils.dialog.setCancelable(false);
        MyUtils.dialog.show();

    }

    /**
     * function to poll the server for a new ride request
     **/
    private void getNewRequestStatusRequest() {
        // The request carries the driver id, phone, the stored request id and the current
        // position. Before any request has been saved, the id read here is the default 0.
        String phone = MyUtils.get_String_sharedPreference_value(this, "driver_phone_number", "");
        long driver_id = MyUtils.get_Long_sharedPreference_value(this, "driver_id", 0);
        long req_id = MyUtils.get_Long_sharedPreference_value(this, "customer_id", 0);
        // These three flags are read now, before the call, so the response handler compares
        // against their values at the time of the request.
        String new_req_maped = MyUtils.get_String_sharedPreference_value(this, "new_request_map", "");
        String req_arrived = MyUtils.get_String_sharedPreference_value(this, "new_req_arrived", "");
        String on_ride = MyUtils.get_String_sharedPreference_value(this, "on_ride_map", "");
        String url = url_check_new_request + "?" + "driver_id=" + driver_id + "&" + "phone=" + phone + "&" + "req_id=" + req_id + "&" + "lat=" + LocationDataTest.getInstance().getLatitude(this) + "&" + "lon=" + LocationDataTest.getInstance().getLongitude(this);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response != null) {
                        int success = response.getInt(TAG_SUCCESS);
                        System.out.println("///// success  " + response);
                        // Check for success tag

                        if (success == 1) {
                            // A success of 1 is ignored only when all three flags are "1"; if any
                            // one differs, the response is treated as a new request.
                            if (req_arrived.equals("1") && new_req_maped.equals("1") && on_ride.equals("1")) {

                                // Do nothing

                            } else {

                                String name = response.getString("name");
                                String phone = response.getString("phone");
                                long req_id = response.getLong("req_id");
                                String lat = response.getString("lat");
                                String drop_address = response.getString("drop_address");
                                // drop_address is expected as "lat,lon". For example "12.5,77.6"
                                // gives parts 12.5 and 77.6, which are geocoded below.
                                String dropaddress[] = drop_address.split(",");


                                String lon = response.getString("lon");
                                String notes = response.getString("notes");
                                String bobcoins = response.getString("bobcoins");
                                // Both geocoder lookups block the main thread, because Volley
                                // delivers this callback there.
                                String addresst = getCompleteAddressString(Double.parseDouble(lat), Double.parseDouble(lon));
                                String dAddress = getCompleteAddressString(Double.parseDouble(dropaddress[0]), Double.parseDouble(dropaddress[1]));

                                // Stores the rider's details, then stops this poller and starts
                                // CheckIfCancelldeService to watch for the rider cancelling.
                                saveCustomerLatAndLon(lat, lon, req_id, bobcoins, name, phone, addresst, notes, dAddress);
                                stopSelf();

                                Intent i = new Intent(GcmMessage.this, CheckIfCancelldeService.class);
                                startService(i);

                                // Closes any dialog shown from MyUtils.cdialog before the accept
                                // alert appears.
                                if (MyUtils.cdialog != null && MyUtils.cdialog.isShowing()) {
                                    try {
                                        MyUtils.cdialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        MyUtils.cdialog = null;
                                    }
                                }
                                // If another path has already opened a dialog, no second alert
                                // starts. Otherwise the cdialog sound and vibration stop first so
                                // the two alerts don't overlap.
                                if (MyUtils.get_boolean_sharedPreference_value(getApplicationContext(), "dialogopen")) {

                                } else {
                                    if (MyUtils.cmp != null) {
                                        try {
                                            MyUtils.cmp.stop();
                                            MyUtils.cmp.reset();
                                            MyUtils.cmp.release();
                                        } catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                    if (MyUtils.cvibrator != null) {
                                        MyUtils.cvibrator.cancel();
                                    }

                                    MyUtils.set_boolean_shared_preference(getApplicationContext(), true, "dialogopen");

                                    startDialog();
                                }

                            }

                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Server is busy",
                                Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A missing or mistyped field ends the handler here after logging, and the
                    // next timer tick polls again.
                    ExceptionLog.logWrite();

                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the next 5-second tick retries by itself.
                ExceptionLog.logWrite();
            }
        });

        // Adding request to request queue
        RetryPolicy policy = new DefaultRetryPolicy(UrlConfig.SOCKET_TIME_OUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // Uses UrlConfig.SOCKET_TIME_OUT as the per-try timeout with Volley's default retry count
        // and backoff.
        jsonObjReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Builds one string from the first geocoder result, with each address line followed by a
     * newline. For example lines "A" and "B" give "A\nB\n". Any exception, including an empty
     * result list, leaves the return value as "".
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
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


    private void saveCustomerLatAndLon(String lat, String lon, long req_id, String bobcoins, String name, String phone, String address, String notes, String dropaddress) {

        // These keys are read elsewhere in the app. "customer_id" holds the request id that later
        // polls, the accept location row and the cancel request all send.
        MyUtils.set_String_sharedPreference_value(this, "customer_lat", lat);
        MyUtils.set_String_sharedPreference_value(this, "customer_lon", lon);
        MyUtils.set_Long_sharedPreference_value(this, "customer_id", req_id);
        MyUtils.set_String_sharedPreference_value(this, "customer_bob_coin", bobcoins);
        MyUtils.set_String_sharedPreference_value(this, "customer_nmae", name);
        MyUtils.set_String_sharedPreference_value(this, "customer_phone", phone);
        // Setting "new_req_arrived" to "1" is one of the three flags the poller checks before
        // treating a response as new.
        MyUtils.set_String_sharedPreference_value(this, "new_req_arrived", "1");
        MyUtils.set_String_sharedPreference_value(this, "address", address);
        MyUtils.set_String_sharedPreference_value(this, "drop_address", dropaddress);
        MyUtils.set_String_sharedPreference_value(this, "notes", notes);

    }

    /**
     * Runs on the Timer's background thread, so it only posts work to mHandler; the preference
     * check and the Volley call then run on the main thread.
     */
    class TimeDisplayTimerTask extends TimerTask {

        @Override
        public void run() {

            // run on the main thread
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (MyUtils.get_boolean_sharedPreference_value(getApplicationContext(), "dialogopen")) {

                    } else {
                        // A latitude and longitude of exactly 0.0 is treated as having no fix yet,
                        // so no poll is sent.
                        if (LocationDataTest.getInstance().getLatitude(GcmMessage.this) != 0.0 && LocationDataTest.getInstance().getLongitude(GcmMessage.this) != 0.0) {
                            getNewRequestStatusRequest();
                        }
                    }
                }
            });
        }
    }

    // cancel the rider request when the accept dialog times out
    private void cancelRiderRequest() {
        // Sends the stored driver status, phone, request id and driver id so the server can
        // release the request this driver did not accept.
        long driver_id = MyUtils.get_Long_sharedPreference_value(this, "driver_id", 0);
        String driverStatus = MyUtils.get_String_sharedPreference_value(this, "background_request_check", "");
        String phoneNumber = MyUtils.get_String_sharedPreference_value(this, "driver_phone_number", "");
        long req_id = MyUtils.get_Long_sharedPreference_value(this, "customer_id", 0);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                UrlConfig.URL_CANCEL_RIDER_REQUEST + "?driver_status=" + driverStatus + "&phone=" + phoneNumber + "&req_id=" + req_id + "&driver_id=" + driver_id, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response != null) {
                        // Restarts this service on any non-null response. Its polling stays idle
                        // while "dialogopen" is true, and only a success of 4 clears that flag.
                        startService(new Intent(GcmMessage.this, GcmMessage.class));
                        Log.d("Driver Info : ::: ", response.toString());

                        int success = response.getInt(TAG_SUCCESS);
                        System.out.println("///// success  " + success);
                        if (success == 4) {
                            MyUtils.set_boolean_shared_preference(getApplicationContext(), false, "dialogopen");
                            startService(new Intent(GcmMessage.this, GcmMessage.class));
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), "server is busy please try after some time", Toast.LENGTH_LONG).show();
                    }

                } catch(JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    ExceptionLog.logWrite();
                    System.out.println("Error: 1 " + e.getMessage());
                }
                Utilities.hideProgressDialog();

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getApplicationContext(), "Can't connect to internet, please check connectivity and try again.", Toast.LENGTH_LONG).show();
                ExceptionLog.logWrite();
                try{
                    // A TimeoutError shows a second toast in addition to the connectivity message
                    // above.
                    if (volleyError.getClass().equals(TimeoutError.class)) {
                        Toast.makeText(GcmMessage.this, "Oops. Timeout !", Toast.LENGTH_LONG).show();
                    }
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
                Utilities.hideProgressDialog();
            }
        });
        // Unlike the polling request, the retry count here comes from UrlConfig.RETRY.
        RetryPolicy policy = new DefaultRetryPolicy(UrlConfig.SOCKET_TIME_OUT,
                UrlConfig.RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the Timer so no more polls are scheduled after stopSelf or a system shutdown of
        // the service.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }
}
