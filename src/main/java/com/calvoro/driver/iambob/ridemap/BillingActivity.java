/*
 * Shows the driver's end-of-trip summary, reports the finished trip to the server and collects a
 * rating and optional feedback about the customer. Each onStart stops the displacement location
 * service and sends a GET built from shared-preference values and two recorded point lists. A
 * network error, a null response or a success of 0 opens a dialog that cannot be cancelled, and
 * its button repeats that GET. The send button checks the rating and connectivity, then sends the
 * feedback; a success of 1 opens the waiting-for-request screen in a cleared task. While the
 * activity is resumed, a receiver prompts when GPS is off, and the back key is consumed.
 */
package com.calvoro.driver.iambob.ridemap;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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
import com.calvoro.driver.iambob.db.DataLocations;
import com.calvoro.driver.iambob.db.DataLocationsAccepted;
import com.calvoro.driver.iambob.db.DatabaseHelper;
import com.calvoro.driver.iambob.exceptions.ExceptionLog;
import com.calvoro.driver.iambob.request.DriverStatusAndWaitingForRequestActivity;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingActivity extends AppCompatActivity {
    TextView bobcoin, distanceTv, tvTimeValue, totalAmountTv, amountTv, bobCoins;
    Button sendBtn;
    RatingBar ratingBar;
    EditText etFeedback;
    LinearLayout billing;
    /**
     * Read from the "customer_id" preference just before the feedback request is built, and sent
     * as its req_id.
     */
    private long C_REQ_ID;
    private static final String TAG_SUCCESS = "success";
    DatabaseHelper databaseHelper;
    /**
     * Both strings are filled by inputFieldValidation; feedback is only overwritten when the box
     * has non-blank text, so a blank box keeps the earlier value, which starts out empty.
     */
    String ratingValue = "";
    String feedback="";
    private static String url_driver_feedback_customer = UrlConfig.URL_DRIVER_FEEDBACK_CUSTOMER;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        databaseHelper = new DatabaseHelper(this);
        sendBtn = (Button) findViewById(R.id.sendBtn);
        TextView heading = (TextView) findViewById(R.id.textViewh);
        tvTimeValue = (TextView) findViewById(R.id.tvTimeValue);
        TextView timeText = (TextView) findViewById(R.id.tvTime);
        TextView distanceLabel = (TextView) findViewById(R.id.Tvd);
        billing = (LinearLayout) findViewById(R.id.billing);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        distanceTv = (TextView) findViewById(R.id.distanceTv);
        etFeedback = (EditText) findViewById(R.id.editTextFeedback);
        setActionBar();
        // Distance and duration are read as stored strings and the two prices as floats, each
        // defaulting to zero when the preference is missing.
        updateScreen(
                MyUtils.get_String_sharedPreference_value(this, "distance_show", "0"),
                String.valueOf(MyUtils.get_Float_sharedPreference_value(this, "price", (long) 0)),
                String.valueOf(MyUtils.get_Float_sharedPreference_value(this, "total_price", (long) 0)),
                MyUtils.get_String_sharedPreference_value(this, "total_time_travell", "0")
        );

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rating above zero is required before anything is sent; with no connection only
                // the alert is shown and no request is queued.
                if (inputFieldValidation()) {
                    if (MyUtils.isConnectingToInternet(BillingActivity.this)) {
                        sendFeedbackRequest();
                    } else {
                        MyUtils.internetErrorAlertDialog(BillingActivity.this, getString(R.string.NO_INTERNET_CONNECTION));
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because this runs on every start, coming back to the screen sends the trip update again,
        // not only the first time.
        MyUtils.stopLocationService_displacement(this);
        updateDistanceStatusRequest();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the GPS receiver listens only while the
        // activity is in the foreground.
        unregisterReceiver(receiverCheckGPS);
    }
    private void updateScreen(String dist, String pric, String total_pric, String dura) {
        // Example: a stored distance "4.2" and duration "0.5" show as "4.2 Km" and "0.5 hr".
        distanceTv.setText(dist + " Km");
        tvTimeValue.setText(dura + " hr");
        float remainingBobCoins = MyUtils.get_Float_sharedPreference_value(this, "rem_bob_coin", (long) 0.0f);
        if (remainingBobCoins < 0) {
            remainingBobCoins = 0;
        }
        String.valueOf(Float.parseFloat(MyUtils.get_String_sharedPreference_value(this, "customer_bob_coin", "0")) - MyUtils.get_Float_sharedPreference_value(this, "rem_bob_coin", (long) 0.0f));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PROVIDERS_CHANGED fires when any location provider is switched, so the receiver queries
        // the GPS provider itself rather than trusting the broadcast.
        IntentFilter filter = new IntentFilter(
                "android.location.PROVIDERS_CHANGED");
        registerReceiver(receiverCheckGPS, filter);
    }

    private final BroadcastReceiver receiverCheckGPS = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(action)) {

                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Only the GPS provider is checked, so network location being on does not stop the
                // dialog.
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (!gpsEnabled) {
                    MyUtils.gpsDialog(BillingActivity.this);
                }
            }
        }
    };


    /**
     * Sends the finished trip to the server, taking the fare, time and coordinate values from
     * shared preferences and the point lists from the DataLocationsAccepted and DataLocations
     * singletons. On success it clears one preference; other failures lead to the retry dialog,
     * which calls this method again.
     */
    private void updateDistanceStatusRequest() {

        JSONArray acceptedToStart=new JSONArray();
        JSONArray startToEnd=new JSONArray();
        JSONObject locationPoint ;
        try {
            // The latitude vector sets the loop length and longitude is read at the same index, so
            // each longitude vector must be at least as long as its latitude vector or elementAt
            // throws. Each point becomes {"lat":…, "lon":…}; empty vectors give "[]".
            for(int i=0;i<DataLocationsAccepted.getInstance().latitude.size();i++){
                locationPoint = new JSONObject();
                locationPoint.put("lat", DataLocationsAccepted.getInstance().latitude.elementAt(i));
                locationPoint.put("lon", DataLocationsAccepted.getInstance().longitude.elementAt(i));
                acceptedToStart.put(locationPoint);
            }
            for(int i=0;i<DataLocations.getInstance().latitude.size();i++){
                locationPoint = new JSONObject();
                locationPoint.put("lat", DataLocations.getInstance().latitude.elementAt(i));
                locationPoint.put("lon", DataLocations.getInstance().longitude.elementAt(i));
                startToEnd.put(locationPoint);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shown before queuing; each response path and the error listener hide it again.
        Utilities.showProgressDialog("", "Please wait", false);
        System.out.println("updateDistanceStatusRequest  //////////   " + MyUtils.isConnectingToInternet(this));
        String customer_id = String.valueOf(MyUtils.get_Long_sharedPreference_value(this, "customer_id", (long) 0));
        String disrance = String.valueOf(MyUtils.get_Float_sharedPreference_value(this, "distance", (long) 0));
        String lat = MyUtils.get_String_sharedPreference_value(this, "billinglat", "0");
        // Longitude is stored under "bilinglon" and latitude under "billinglat"; code that writes
        // these values must use exactly these keys.
        String lang = MyUtils.get_String_sharedPreference_value(this, "bilinglon", "0");
        String min_dis = MyUtils.get_String_sharedPreference_value(this, "bilingmin_distance", "0");
        String km_dis = MyUtils.get_String_sharedPreference_value(this, "bilingmin_km_distance", "0");
        String price = String.valueOf(MyUtils.get_Float_sharedPreference_value(this, "price", (long) 0));
        String duration = String.valueOf(MyUtils.get_String_sharedPreference_value(this, "total_time_travell", "0"));
        String start_time = MyUtils.get_String_sharedPreference_value(this, "start_time", "");
        String end_time = MyUtils.get_String_sharedPreference_value(this, "end_time", "");
        String bobcoins = MyUtils.get_String_sharedPreference_value(this, "customer_bob_coin", "0");
        String total = String.valueOf(MyUtils.get_Float_sharedPreference_value(this, "total_price", (long) 0));
        String rembob = String.valueOf(MyUtils.get_Float_sharedPreference_value(this,"rem_bob_coin",(long) 0));

        // The arrays go into the query as URL-encoded JSONArray.toString() text. In the times,
        // only spaces are escaped, so "10:15 AM" becomes "10:15%20AM". req_id carries the value
        // stored under "customer_id".
        String url = UrlConfig.URL_UPDATE_REQUEST_INFO + "?req_id=" + customer_id
                + "&distance=" + disrance + "&lat=" + lat
                + "&min_distance=" + min_dis + "&km_distance=" + km_dis
                + "&price=" + price + "&duration=" + duration + "&start_time=" + start_time.replaceAll(" ", "%20") + "&end_time=" + end_time.replaceAll(" ", "%20")
                + "&bobcoins=" + bobcoins + "&total=" + total + "&rembob=" + rembob + "&lon=" + lang
                + "&accepted_to_start=" + Uri.encode(acceptedToStart.toString()) + "&start_to_end=" + Uri.encode(startToEnd.toString());
        System.out.println("URL_UPDATE_REQUEST_INFO  " + url);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int success;
                        try {
                            if (response != null) {

                                // A missing "success" key throws JSONException, which the catch
                                // below turns into the retry dialog.
                                success = response.getInt(TAG_SUCCESS);
                                System.out.println("///// success  " + response);
                                if (success == 1) {
                                    // Success only clears this preference; the screen stays open
                                    // so the driver can still rate the customer.
                                    MyUtils.set_Long_sharedPreference_value(BillingActivity.this, "customer_id_checknewRequest", (long) 0);

                                } else if (success == 0) {
                                    showDialog_Connection_Error();
                                } else if (success == 3) {
                                    if (response.has("distance") && response.has("price") && response.has("total_price") && response.has("duration")) {

                                    }
                                }
                            } else {
                                showDialog_Connection_Error();
                            }

                        } catch (JSONException e) {
                            showDialog_Connection_Error();
                            ExceptionLog.logWrite();
                            e.printStackTrace();
                        }
                        // Reached after every path through the try, including the JSONException
                        // catch, so the progress dialog never stays up after a response.
                        Utilities.hideProgressDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utilities.hideProgressDialog();
                // Volley calls this only after the retry policy is used up, so the dialog appears
                // once per failed request, not once per attempt.
                showDialog_Connection_Error();
            }
        });
        // Timeout and retry count come from UrlConfig; Volley increases each retry's timeout by
        // the current timeout times DEFAULT_BACKOFF_MULT, so with a multiplier of 1 a 10 s timeout
        // becomes 20 s, then 40 s.
        RetryPolicy policy = new DefaultRetryPolicy(UrlConfig.SOCKET_TIME_OUT,
                UrlConfig.RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsonObjReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }


    /**
     * The dialog cannot be cancelled, so the driver must press Try Again, which sends the update
     * again and can lead to another dialog if it fails again.
     */
    public void showDialog_Connection_Error() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("HEY BOB");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("End trip not completed, please try again");
        alertDialog.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                updateDistanceStatusRequest();
                dialog.dismiss();
            }
        });
        AlertDialog tryAgainDialog = alertDialog.create();
        Window window = tryAgainDialog.getWindow();
        WindowManager.LayoutParams wl = tryAgainDialog.getWindow().getAttributes();
        // Bottom gravity makes wl.y an offset from the bottom edge, lifting the dialog 100 px
        // above it.
        wl.gravity = Gravity.BOTTOM;
        wl.x = 100;
        wl.y = 100;
        window.setAttributes(wl);
        tryAgainDialog.show();
    }

    private void setActionBar() {

        // Relies on the theme supplying a support action bar; getSupportActionBar returns null
        // otherwise and these calls would throw.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.action_bar_title, null);

        //assign the view to the actionbar
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // The inflated title view is centred with wrap-content width and full action-bar height.
        getSupportActionBar().setCustomView(v, params);
    }

    private boolean inputFieldValidation() {
        boolean isValid = true;
        float rating = ratingBar.getRating();
        // A rating of zero or less shows a toast and returns false, leaving ratingValue and
        // feedback unchanged.
        if (!(rating > 0)) {
            Toast.makeText(this, "Please Select rating ", Toast.LENGTH_LONG).show();
            isValid = false;
        } else {
            if (etFeedback.getText().toString().trim().length() > 0) {
                feedback = etFeedback.getText().toString().trim();
            }
            // Example: 3.5 stars becomes "3.5" and 4 stars becomes "4.0".
            ratingValue = "" + rating;

        }
        return isValid;
    }

    /**
     * Called only after the feedback request returns success 1, just before this activity is
     * finished.
     */
    private void saveFeedbackStatus() {
        System.out.println("n Cancel Request Activity");

        MyUtils.set_String_sharedPreference_value(this, "background_request_check", "1");
        MyUtils.set_String_sharedPreference_value(this, "feed_back", "0");
        MyUtils.set_String_sharedPreference_value(this, "net_work_status", "1");

    }

    /**
     * Sends the rating and feedback as query parameters; only a success of 1 updates preferences
     * and moves on, while other values just hide the progress dialog.
     */
    private void sendFeedbackRequest(){
        Utilities.setApplicationContext(this);
        Utilities.showProgressDialog("", "Please wait", false);
        String encodedFeedback = "";
        try {
            // URLEncoder turns spaces into "+" and escapes other reserved characters, so "on
            // time!" becomes "on+time%21"; if encoding throws, an empty feedback is sent.
            encodedFeedback = URLEncoder.encode(feedback, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        C_REQ_ID = MyUtils.get_Long_sharedPreference_value(this,"customer_id", (long) 0);
        long driver_id =MyUtils.get_Long_sharedPreference_value(this, "driver_id", (long) 0);
        // Though sent as POST, every value travels in the query string and the request has no JSON
        // body.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url_driver_feedback_customer + "?req_id="+C_REQ_ID+"&driver_id="+driver_id+"&rating="+ratingValue+
                        "&feedback="+encodedFeedback, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        int success;
                        try {
                            if (response != null) {
                                success = response.getInt(TAG_SUCCESS);
                                System.out.println("///// success  " + response);
                                if (success == 1) {

                                    // Cleared before leaving so the next screen starts with the
                                    // "dialogopen" flag false.
                                    MyUtils.set_boolean_shared_preference(BillingActivity.this, false, "dialogopen");
                                    saveFeedbackStatus();

                                    Intent i = new Intent(BillingActivity.this, DriverStatusAndWaitingForRequestActivity.class);
                                    // NEW_TASK together with CLEAR_TASK removes this activity and
                                    // everything under it from the task, so back cannot return to
                                    // billing.
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    finish();

                                }

                            } else {
                                // A null response shows this toast and leaves the driver here to
                                // press send again.
                                Toast.makeText(getApplicationContext(), "Server is busy", Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {

                            ExceptionLog.logWrite();
                            e.printStackTrace();
                        }
                        Utilities.hideProgressDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ExceptionLog.logWrite();
                Utilities.hideProgressDialog();
                try {
                    // The exact class is compared, so only a plain TimeoutError shows the timeout
                    // toast; other errors close the progress dialog without a message.
                    if (error.getClass().equals(TimeoutError.class)) {
                        Toast.makeText(BillingActivity.this, "Oops. Timeout !", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Utilities.hideProgressDialog();
            }
        });
        RetryPolicy policy = new DefaultRetryPolicy(UrlConfig.SOCKET_TIME_OUT,
                UrlConfig.RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsonObjReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The braces around the case add no scope effect; the back key shows the toast and falls
        // through to the return below.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                Toast.makeText(getApplicationContext(), "Please give feedback", Toast.LENGTH_LONG).show();
            }
        }
        // Returning true for back consumes it, so the activity can only be left through a
        // successful feedback; other keys go to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
