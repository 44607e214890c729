/*
 * Handles push messages for a driver on two paths that share static alert state in MyUtils. A
 * "request" push triggers a server status check; on a success value of 0 the customer details are
 * stored in shared preferences, the location is reverse-geocoded, and an accept alert with a
 * looping jingle and vibration is shown. A "cancel" push resets the request flags, tears down any
 * accept alert and shows a cancel alert. The request path uses dialog, mp and vibrator, the cancel
 * path uses cdialog, cmp and cvibrator, and each path stops the other's sound and dialog before
 * building its own. Pressing OK opens an in-app screen if the app's package is on top, otherwise
 * it sets a preference flag and relaunches the app.
 */
package com.calvoro.driver.iambob.services;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.gcm.GcmListenerService;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.app.AppController;
import com.calvoro.driver.iambob.app.UrlConfig;
import com.calvoro.driver.iambob.db.DatabaseHelper;
import com.calvoro.driver.iambob.exceptions.ExceptionLog;
import com.calvoro.driver.iambob.request.DriverStatusAndWaitingForRequestActivity;
import com.calvoro.driver.iambob.ridemap.NewRequestMapsActivity;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG_SUCCESS = "success";
    private static final String TAG = "MyGcmListenerService";
    /**
     * Payload of the most recent push, replaced on every message, which is why
     * checkIfCancelServiceRequest copies it into a local before its asynchronous request.
     */
    JSONObject jsonObject;
    long req_id;
    private DatabaseHelper databaseHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        databaseHandler = new DatabaseHelper(this);
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Log.d(TAG, "Message: " + message);
        try {
            // The payload must be a JSON object with a "type" field; a parse failure or a missing
            // "type" throws JSONException, which is printed and the push is dropped.
            jsonObject = new JSONObject(message);
            if (jsonObject.getString("type").equals("request")) {
                req_id = Long.parseLong(jsonObject.getString("req_id")) ;
                // The accept alert is not shown here; whether it appears depends on the server
                // reply handled in checkIfCancelServiceRequest.
                checkIfCancelServiceRequest(req_id) ;
            } else if (jsonObject.getString("type").equals("cancel")) {
                // Type values other than "request" and "cancel" are ignored.
                dialog_cancel_request();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dialog_cancel_request() {

        // The request flags are reset before any UI work, so new_req_arrived and new_request_map
        // read "0" even if the teardown below throws.
        saveAlarmStatus("1");
        // The dialog reference is cleared in finally, so a failed dismiss still leaves no dialog
        // for later null checks to find.
        if (MyUtils.dialog != null && MyUtils.dialog.isShowing()) {
            try {
                MyUtils.dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                MyUtils.dialog = null;
            }
        }

        // The player is released but the static reference is kept; stopping a player that was
        // already released throws IllegalStateException, which is caught here.
        if (MyUtils.mp != null) {
            try {
                MyUtils.mp.stop();
                MyUtils.mp.reset();
                MyUtils.mp.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }


        if (MyUtils.vibrator != null) {
            MyUtils.vibrator.cancel();
        }


        // The dialog and its MediaPlayer are built on the main looper, since a Dialog needs a
        // looper thread and the push callback does not run on it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                startDialog_cancel();


            }
        });


    }


    private void startDialog_cancel() {


        // A previous cancel alert is torn down only when all three of cdialog, cmp and cvibrator
        // exist, the case of a second cancel arriving while the first is still showing.
        if (MyUtils.cdialog != null && MyUtils.cmp != null && MyUtils.cvibrator != null) {
            try {
                MyUtils.cmp.stop();
                MyUtils.cmp.reset();
                MyUtils.cmp.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            MyUtils.cvibrator.cancel();

            if (MyUtils.cdialog != null && MyUtils.cdialog.isShowing()) {
                try {
                    MyUtils.cdialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    MyUtils.cdialog = null;
                }
            }

        }

        // MediaPlayer.create returns a prepared player, so start can follow at once; looping keeps
        // the jingle playing until OK is pressed.
        MyUtils.cmp = MediaPlayer.create(getApplicationContext(), R.raw.jingle);
        // The dialog uses the application context, not an activity, which is why showDialog_cancel
        // sets a system alert window type before showing it.
        MyUtils.cdialog = new Dialog(getApplicationContext());
        MyUtils.cmp.setLooping(true);
        MyUtils.cmp.start();

        MyUtils.cvibrator = ((Vibrator) getSystemService(VIBRATOR_SERVICE));

        // Vibrates once for 1000 ms, while the sound keeps looping.
        MyUtils.cvibrator.vibrate(1000);

        showDialog_cancel("Sorry .. Request has been cancelled....!");

    }


    private void showDialog_cancel(String message) {

        // The window type must be set before show, since a dialog without an activity token cannot
        // be shown as a normal application window.
        MyUtils.cdialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        MyUtils.cdialog.setContentView(R.layout.acceptdialog);
        // Width is fixed at 500 pixels; height wraps the content.
        MyUtils.cdialog.getWindow().setLayout(500, WindowManager.LayoutParams.WRAP_CONTENT);

        ((TextView) MyUtils.cdialog.findViewById(R.id.receipt_id)).setText(message);

        ((Button) MyUtils.cdialog.findViewById(R.id.ok)).setText("OK");
        MyUtils.cdialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (MyUtils.cmp != null) {
                        MyUtils.cmp.stop();
                        MyUtils.cmp.reset();
                        MyUtils.cmp.release();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }


                // cvibrator is assigned in startDialog_cancel before this dialog is shown, so it
                // is set when OK can be pressed.
                MyUtils.cvibrator.cancel();


                if (MyUtils.cdialog != null && MyUtils.cdialog.isShowing()) {
                    try {
                        MyUtils.cdialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        MyUtils.cdialog = null;
                    }
                }


                // getRunningTasks(1) returns at most the front task; an empty list yields "",
                // which takes the relaunch branch.
                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                String topPackageName = tasks.isEmpty() ? "" : tasks.get(0).topActivity.getPackageName();
                if (topPackageName.equalsIgnoreCase("com.calvoro.driver.iambob")) {

                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service;
                    // CLEAR_TASK removes the existing back stack, so the driver lands on a fresh
                    // waiting screen.
                    Intent intent = new Intent(MyGcmListenerService.this, DriverStatusAndWaitingForRequestActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {

                    // The flag is stored before the launch intent fires, so it is already in
                    // preferences when the relaunched app starts.
                    MyUtils.set_boolean_shared_preference(getApplicationContext(), true, "backgroundgcmmessage");

                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.calvoro.driver.iambob");
                    if (intent != null) {
                        intent.putExtra("appclose", true);
                        startActivity(intent);
                    } else {
                        // Reached only when the package manager has no launch intent for the
                        // package name.
                        Toast.makeText(getApplicationContext(), "Application does not exist", Toast.LENGTH_SHORT).show();
                    }


                }
            }
        });
        MyUtils.cdialog.setTitle("CalvoRo");
        MyUtils.cdialog.setCancelable(false);

        MyUtils.cdialog.show();


    }

    /**
     * driverStatus goes under background_request_check; the two other keys are always reset to
     * "0", undoing the "1" that saveCustomerLatAndLon writes to new_req_arrived.
     */
    private void saveAlarmStatus(String driverStatus) {
        System.out.println("n Cancel Request Activity");
        MyUtils.set_String_sharedPreference_value(this, "background_request_check", driverStatus);
        MyUtils.set_String_sharedPreference_value(this, "new_req_arrived", "0");
        MyUtils.set_String_sharedPreference_value(this, "new_request_map", "0");

    }


    /**
     * Same teardown as dialog_cancel_request, with the paths reversed, but it leaves the request
     * flags untouched because saveCustomerLatAndLon has just set them.
     */
    private void dialog_accept_request() {


        if (MyUtils.cdialog != null && MyUtils.cdialog.isShowing()) {
            try {
                MyUtils.cdialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                MyUtils.cdialog = null;
            }
        }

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


        // Called from a plain worker thread, so the dialog must be posted to the main looper to be
        // created.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                startDialog();


            }
        });

    }


    public void startDialog() {


        // A previous accept alert is torn down only when dialog, mp and vibrator all exist, for
        // example when a second valid request arrives before OK was pressed.
        if (MyUtils.dialog != null && MyUtils.mp != null && MyUtils.vibrator != null) {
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

        // A new player, dialog and vibrator are created for every alert, replacing whatever the
        // statics held.
        MyUtils.mp = MediaPlayer.create(getApplicationContext(), R.raw.jingle);
        MyUtils.dialog = new Dialog(getApplicationContext());
        MyUtils.mp.setLooping(true);
        MyUtils.mp.start();

        MyUtils.vibrator = ((Vibrator) getSystemService(VIBRATOR_SERVICE));

        MyUtils.vibrator.vibrate(1000);

        showDialog("Accept");

    }

    public void showDialog(String message) {

        // Set before show for the same reason as in showDialog_cancel.
        MyUtils.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        MyUtils.dialog.setContentView(R.layout.acceptdialog);
        MyUtils.dialog.getWindow().setLayout(500, WindowManager.LayoutParams.WRAP_CONTENT);
        ((TextView) MyUtils.dialog.findViewById(R.id.receipt_id)).setText(message);
        MyUtils.dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MyUtils.mp.stop();
                    MyUtils.mp.reset();

                    MyUtils.mp.release();

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                // vibrator is assigned in startDialog before the dialog shows.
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

                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                String topPackageName = tasks.isEmpty() ? "" : tasks.get(0).topActivity.getPackageName();
                if (topPackageName.equalsIgnoreCase("com.calvoro.driver.iambob")) {

                    // With the app in front, the driver goes straight to the new-request map, with
                    // the back stack cleared.
                    Intent intent = new Intent(MyGcmListenerService.this, NewRequestMapsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {

                    // Uses a different key from the cancel path, so a later launch can tell a
                    // pending request from a cancellation.
                    MyUtils.set_boolean_shared_preference(getApplicationContext(), true, "backgroundgcmmessage_request");

                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.calvoro.driver.iambob");
                    if (intent != null) {
                        intent.putExtra("appclose", true);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), "Application does not exist", Toast.LENGTH_SHORT).show();
                    }


                }
            }
        });
        MyUtils.dialog.setTitle("CalvoRo");
        MyUtils.dialog.setCancelable(false);

        MyUtils.dialog.show();


    }

    /**
     * Returns every address line of the first result, each followed by a newline, e.g. lines "A"
     * and "B" give "A\nB\n"; with no address lines, or on any exception, it returns "".
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        // Geocoder lookups may block on the network, which is why the caller runs this on a worker
        // thread.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                // An empty result list makes get(0) throw, which the catch below turns into an
                // empty address.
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
     * Writes every customer field under fixed keys, with the request id stored as customer_id, and
     * sets new_req_arrived to "1" to mark a pending request.
     */
    private void saveCustomerLatAndLon(String lat, String lon, long req_id, String bobcoins, String name, String phone,String address) {

        MyUtils.set_String_sharedPreference_value(this, "customer_lat", lat);
        MyUtils.set_String_sharedPreference_value(this, "customer_lon", lon);
        MyUtils.set_Long_sharedPreference_value(this, "customer_id", req_id);
        MyUtils.set_String_sharedPreference_value(this, "customer_bob_coin", bobcoins);
        MyUtils.set_String_sharedPreference_value(this, "customer_nmae", name);
        MyUtils.set_String_sharedPreference_value(this, "customer_phone", phone);
        MyUtils.set_String_sharedPreference_value(this, "new_req_arrived", "1");
        MyUtils.set_String_sharedPreference_value(this, "address", address);
    }


    /**
     * This method validates whether new request is valid or it has been
     * cancelled if valid then corresponding pop ups are shown accordingly
     */
    private void checkIfCancelServiceRequest(long req_id) {
        // Defaults to 0 when no driver id has been stored yet, and 0 is sent to the server as is.
        long driver_id = MyUtils.get_Long_sharedPreference_value(this, "driver_id", 0);
        // The payload of this push, kept for its reply: a later push replaces the field.
        final JSONObject jsonObject = this.jsonObject;
        Log.d("MyGcmListenerService","All Test New req : ::: " + req_id + driver_id);
        // Volley delivers both callbacks on the main thread, which is why the Toasts below can be
        // shown directly.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, UrlConfig.URL_CHECK_REQ_STATUS + "?req_id=" + req_id + "&driver_id=" + driver_id, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response != null) {

                                Log.d("All Test New req : ::: ", response.toString());
                                int success = response.getInt(TAG_SUCCESS);
                                System.out.println("///// success  " + success);
                                // Only a success value of 0 leads to the alert; any other value
                                // ends here with nothing stored and nothing shown.
                                if (success == 0) {

                                    if (jsonObject.has("type") && jsonObject.getString("type").equals("request")) {
                                        // Defaults for absent keys: a push without lat and lon is
                                        // geocoded at (0.0, 0.0), and a missing req_id is stored
                                        // as 0.
                                        String lat = "0.0";
                                        String lon = "0.0";
                                        long req_id = 0;
                                        String name = "";
                                        String bobcoins = "0";
                                        String phone = "";
                                        if (jsonObject.has("req_id"))
                                            req_id = Long.parseLong(jsonObject.getString("req_id"));

                                        if (jsonObject.has("bobcoins"))
                                            bobcoins = jsonObject.getString("bobcoins");

                                        if (jsonObject.has("name"))
                                            name = jsonObject.getString("name");

                                        if (jsonObject.has("lat"))
                                            lat = jsonObject.getString("lat");
                                        if (jsonObject.has("lon"))
                                            lon = jsonObject.getString("lon");
                                        
                                        if (jsonObject.has("phone"))
                                            phone = jsonObject.getString("phone");

                                        // lat and lon are parsed as doubles here. A non-numeric
                                        // value throws NumberFormatException, which is not caught
                                        // by the JSONException handler. The geocoder may wait on
                                        // the network, so this runs off the main thread, as a
                                        // push does.
                                        final String flat = lat, flon = lon, fbobcoins = bobcoins, fname = name, fphone = phone;
                                        final long freq_id = req_id;
                                        // Runs geocoding, saving, then dialog_accept_request in
                                        // that order, so the customer fields and the address are
                                        // in preferences before the alert appears.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String myaddressString=getCompleteAddressString( Double.parseDouble(flat),Double.parseDouble(flon));
                                                saveCustomerLatAndLon(flat, flon, freq_id, fbobcoins, fname, fphone,myaddressString);
                                                dialog_accept_request();
                                            }
                                        }).start();
                                        // Logs the same values that were copied into the final
                                        // locals for the worker thread.
                                        Log.d("MyGcmListenerService", "Values from notification_request : req_id " + req_id + "bobcoins " + bobcoins + "name " + name + "lat " + lat + "lon " + lon + "phone " + phone);


                                    }

                                }


                            } else {
                                // A null reply shows a toast, and neither the customer details nor
                                // the alert are produced.
                                Toast.makeText(getApplicationContext(), "getRideDetailsRequest", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A reply missing "success" or a payload field read with getString
                            // lands here; the error is logged and shown, and no alert appears.
                            ExceptionLog.logWrite();
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Called after Volley's retries are used up or on an error reply; no state is
                // saved and no alert is shown.
                ExceptionLog.logWrite();
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // Each attempt waits up to 30000 ms, with Volley's default retry count and backoff
        // multiplier applied between attempts.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }


}
