/*
 * A background service polls the server every five seconds to learn whether the driver's current
 * ride request has been cancelled, and if so alerts the driver. onCreate starts a Timer whose task
 * hops onto the main thread and, unless the "dialogopen_checkifcancel" preference is true, sends a
 * GET with the stored customer_id and driver_id. A response with success 1 clears the new-request
 * state, stops any new-request sound and dialog, and calls startDialog. startDialog plays a
 * looping jingle, vibrates and shows a system alert. The alert closes either when the driver taps
 * OK or after 20 seconds, and both paths tear down the sound, vibration, dialog and timer. The
 * player, vibrator and dialog live in static MyUtils fields, so any code that reads those fields
 * sees the same objects.
 */
package com.calvoro.driver.iambob.services;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.app.AppController;
import com.calvoro.driver.iambob.app.UrlConfig;
import com.calvoro.driver.iambob.exceptions.ExceptionLog;
import com.calvoro.driver.iambob.request.DriverStatusAndWaitingForRequestActivity;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckIfCancelldeService extends Service {
    private static String url_check_new_request = UrlConfig.URL_CHECK_NEW_REQUEST;

    /**
     * JSON key whose integer value decides whether the cancellation alert is raised.
     */
    private static final String TAG_SUCCESS = "success";
    /**
     * Created with no Looper argument, so it binds to the thread that constructs the service,
     * which is the main thread; timer ticks are posted here so that dialogs and requests start on
     * that thread.
     */
    private Handler mHandler = new Handler();
    private Timer mTimer = null;

    /**
     * Polling period in milliseconds: 5 × 1000 = 5000 ms.
     */
    public static final long NOTIFY_INTERVAL = 5 * 1000;

    long req_id;

    private Timer closeDialog = null;

    /**
     * Kept as fields so the OK click listener can cancel the pending 20-second auto-close posted
     * in startDialog.
     */
    Handler pdCanceller;
    Runnable progressRunnable;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Resets the flag so the first poll is not skipped because of a value left over from an
        // earlier run.
        MyUtils.set_boolean_shared_preference(getApplicationContext(), false,"dialogopen_checkifcancel");

        if (mTimer != null) {
            mTimer.cancel();
        } else {
            mTimer = new Timer();
        }

        // A delay of 0 makes the first status check run at once; later checks follow every
        // NOTIFY_INTERVAL.
        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, NOTIFY_INTERVAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then restarts polling.
        return START_STICKY;
    }

    public void startDialog(){

        // Releases any player, vibration and dialog left from an earlier alert before new ones are
        // made, so only one looping jingle plays; this cleanup runs only when all three static
        // fields are non-null.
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
                }finally {
                    MyUtils.cdialog = null;
                }
            }
        }

        // MediaPlayer.create returns an already prepared player, which is why start can be called
        // without prepare.
        MyUtils.cmp = MediaPlayer.create(getApplicationContext(), R.raw.jingle);
        // The dialog is built on the application context rather than an activity, so showDialog
        // must give its window a system alert type.
        MyUtils.cdialog = new Dialog(getApplicationContext());
        MyUtils.cmp.setLooping(true);
        MyUtils.cmp.start();

        MyUtils.cvibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A single 1000 ms vibration; only the jingle loops.
        MyUtils.cvibrator.vibrate(1000);

        showDialog("Sorry .. Request has been cancelled....!");

        // Closes the dialog automatically if the driver does not respond
        progressRunnable = new Runnable() {
            @Override
            public void run() {

                // Repeats the same teardown as the OK button, and also cancels the timer so
                // polling stops for good.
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
                        }finally {
                            MyUtils.cdialog = null;
                        }
                    }

                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                }

                CheckIfCancelldeService.this.stopSelf();
                // The flag is cleared after stopSelf, so a later service instance starts polling
                // again.
                MyUtils.set_boolean_shared_preference(getApplicationContext(), false,"dialogopen_checkifcancel");

                Intent intent = new Intent(CheckIfCancelldeService.this, DriverStatusAndWaitingForRequestActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service;
                // CLEAR_TASK replaces whatever screens the app had open.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        };

        pdCanceller = new Handler();
        // The auto-close fires 20000 ms, that is 20 seconds, after the alert appears unless OK
        // removes it first.
        pdCanceller.postDelayed(progressRunnable, 20000);
    }

    /**
     * Precondition: MyUtils.cdialog must already be created, because every step here dereferences
     * it; startDialog sets it just before calling.
     */
    public void showDialog(String message) {
        // The system alert window type lets a dialog owned by a service appear over other apps.
        MyUtils.cdialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // requestWindowFeature has to be called before setContentView, or Android throws.
        MyUtils.cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        MyUtils.cdialog.setContentView(R.layout.dialog_demo);
        // Fixed width of 500 pixels; the height follows the content.
        MyUtils.cdialog.getWindow().setLayout(500, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView error = (TextView) MyUtils.cdialog.findViewById(R.id.receipt_id);
        error.setText(message);

        Button btnOk = (Button) MyUtils.cdialog.findViewById(R.id.ok);
        btnOk.setText("OK");
        MyUtils.cdialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Removing the pending runnable stops the 20-second timeout from tearing things
                // down a second time and relaunching the activity after the driver has already
                // answered.
                pdCanceller.removeCallbacks(progressRunnable);
                MyUtils.set_boolean_shared_preference(getApplicationContext(), false,"dialogopen_checkifcancel");
                try {
                    if(MyUtils.cmp!=null){
                        MyUtils.cmp.stop();
                        MyUtils.cmp.reset();
                        MyUtils.cmp.release();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                // cvibrator is not checked for null here, because startDialog always assigns it
                // before the dialog can be shown.
                MyUtils.cvibrator.cancel();

                if (MyUtils.cdialog != null && MyUtils.cdialog.isShowing()) {
                    try {
                        MyUtils.cdialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        MyUtils.cdialog = null;
                    }
                }

                // Cancelling the timer ends polling on both branches below, although only the
                // first branch stops the service.
                if (mTimer != null) {
                    mTimer.cancel();
                }

                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                // getRunningTasks(1) returns at most the top task, which is used to check whether
                // this app is in the foreground.
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

                if (!taskInfo.isEmpty() && taskInfo.get(0).topActivity.getPackageName().equalsIgnoreCase("com.calvoro.driver.iambob")) {
                    Intent intent = new Intent(CheckIfCancelldeService.this, DriverStatusAndWaitingForRequestActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                    CheckIfCancelldeService.this.stopSelf();
                }else {

                    // When another app is on top, the app's own launcher intent brings it forward
                    // with an "appclose" extra; the service is left running but no longer polls.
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

        // The flag is set before show(), so the polls and any responses still in flight skip their
        // work while the alert is up.
        MyUtils.set_boolean_shared_preference(getApplicationContext(), true,"dialogopen_checkifcancel");
        MyUtils.cdialog.setTitle("CalvoRo");
        MyUtils.cdialog.setCancelable(false);
        MyUtils.cdialog.show();
    }

    /**
     * Writes the customer's position, request id, coin value, name, phone and address, and marks a
     * new request as arrived with "1".
     */
    private void saveCustomerLatAndLon(String customer_lat, String customer_lon, long req_id, String customer_bob_coin, String customer_nmae, String customer_phone, String address) {
        MyUtils.set_String_sharedPreference_value(this, "customer_lat", customer_lat);
        MyUtils.set_String_sharedPreference_value(this, "customer_lon", customer_lon);
        MyUtils.set_Long_sharedPreference_value(this, "customer_id", req_id);
        MyUtils.set_String_sharedPreference_value(this, "customer_bob_coin", customer_bob_coin);
        MyUtils.set_String_sharedPreference_value(this, "customer_nmae", customer_nmae);
        MyUtils.set_String_sharedPreference_value(this, "customer_phone", customer_phone);
        MyUtils.set_String_sharedPreference_value(this, "new_req_arrived", "1");
        MyUtils.set_String_sharedPreference_value(this, "address", address);
    }

    private void checkIfCancelServiceRequest() {

        // Both ids default to 0 when not stored, and 0 is then sent in the query string as it is.
        long driver_id = MyUtils.get_Long_sharedPreference_value(this, "driver_id", 0);
        long req_id = MyUtils.get_Long_sharedPreference_value(this, "customer_id", 0);

        // Example URL suffix: with req_id 42 and driver_id 7 this becomes "?req_id=42&driver_id=7"
        // appended to URL_CHECK_REQ_STATUS.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, UrlConfig.URL_CHECK_REQ_STATUS + "?req_id=" + req_id+"&driver_id="+driver_id,null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response != null) {

                        Log.d("All Test New req : ::: ", response.toString());

                        int success = response.getInt(TAG_SUCCESS);

                        System.out.println("///// success  " + success);

                        // Only success 1 raises the alert; any other value changes nothing, and
                        // polling goes on.
                        if (success == 1) {

                            saveAlarmStatus("1");

                            // Closes the new-request dialog held in the separate MyUtils.dialog
                            // field, so it does not stay on screen behind the cancellation alert.
                            if (MyUtils.dialog != null && MyUtils.dialog.isShowing()) {
                                try {
                                      MyUtils.dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }finally {
                                    MyUtils.dialog = null;
                                }
                            }

                            // With a 30-second timeout and a 5-second interval, several requests
                            // can be in flight at once; this check stops a later response from
                            // opening a second alert.
                            if(!MyUtils.get_boolean_sharedPreference_value(getApplicationContext(), "dialogopen_checkifcancel")){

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
                                startDialog();
                            }
                        }
                    }else {
                        Toast.makeText(getApplicationContext(),
                                "getRideDetailsRequest", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    ExceptionLog.logWrite();
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Error: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ExceptionLog.logWrite();
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Each attempt waits up to 30000 ms, with Volley's default retry count and backoff
        // multiplier.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Stores the given status under "background_request_check" and sets both "new_req_arrived" and
     * "new_request_map" to "0".
     */
    private void saveAlarmStatus(String driverStatus) {
        System.out.println("n Cancel Request Activity");
        MyUtils.set_String_sharedPreference_value(this, "background_request_check", driverStatus);
        MyUtils.set_String_sharedPreference_value(this, "new_req_arrived", "0");
        MyUtils.set_String_sharedPreference_value(this, "new_request_map", "0");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops any further scheduled polls once the service is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Runs on the Timer's own background thread, so it only posts work to mHandler instead of
     * touching the UI or preferences itself.
     */
    class TimeDisplayTimerTask extends TimerTask {

        @Override
        public void run() {

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Polls are skipped while the cancellation alert is open; they resume once the
                    // flag is cleared.
                    if(!MyUtils.get_boolean_sharedPreference_value(getApplicationContext(), "dialogopen_checkifcancel")){
                        checkIfCancelServiceRequest();
                    }
                }
            });
        }
    }
}
