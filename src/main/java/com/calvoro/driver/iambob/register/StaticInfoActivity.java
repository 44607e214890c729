/*
 * Shows a driver's approval status messages and lets them either check again or start working. On
 * create it reads the phone saved by the registration flow from "DriverAppSharedPrefs". When a
 * phone is saved, it requests the approval codes, renders the "status_message" list into one
 * TextView, and configures the single button from the reply. A successCode of 0 turns the button
 * into "Update", which reloads this screen. A successCode of 1 turns it into "Start your Rides",
 * which marks the driver registered and opens DriverStatusAndWaitingForRequestActivity.
 */
package com.calvoro.driver.iambob.register;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.calvoro.driver.iambob.request.DriverStatusAndWaitingForRequestActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaticInfoActivity extends AppCompatActivity {
    private static final String TAG_SUCCESS = "success";
    private static String url_check_approval = UrlConfig.URL_CHECK_APPROVAL_CODES;
    private static String TAG = StaticInfoActivity.class.getSimpleName();
    private SharedPreferences sharedPreferences;
    Button next;
    private LinearLayout messagesLayout;
    /**
     * Raw phone read from preferences. It is appended to the query unencoded, so it carries
     * whatever form saveDriverRegStatus stored.
     */
    String PHONE = "";


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_static_info);
        next = (Button) findViewById(R.id.button);
        messagesLayout = (LinearLayout)findViewById(R.id.textView);

        sharedPreferences = getSharedPreferences("DriverAppSharedPrefs", MODE_PRIVATE);


         PHONE = sharedPreferences.getString("driver_phone_number", "");

        // With no saved phone no request is made, and the button keeps its layout text with no
        // click listener.
        if(PHONE.length()>0){
            checkApprovalStatusRequest();
        }

    }

    private void checkApprovalStatusRequest() {
        // Only the context is set here. The dialog hidden in the listeners is not shown by this
        // method.
        Utilities.setApplicationContext(this);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url_check_approval+"?phone="+PHONE,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        try {
                            if(response != null) {

                                // check for success status
                                int success = response.getInt("successCode");

                                // Status 0 means approval is still pending. The button reloads
                                // this activity, which re-reads the phone and fetches fresh
                                // statuses.
                                if (success == 0) {

                                    next.setText("Update");
                                    String tempData ="";
                                    JSONArray jsonArray = response.getJSONArray("arrayStatus");
                                    TextView messageView = null;

                                    // Each pass creates a new TextView and sets it to the text
                                    // accumulated so far. Only the last one, which holds the full
                                    // list, is added after the loop. For statuses "A" and "B", the
                                    // added view shows "1. A\n\n2. B\n\n".
                                    for(int i = 0;i<jsonArray.length();i++){
                                         JSONObject c = jsonArray.getJSONObject(i);
                                        messageView = new TextView(getApplicationContext());
                                        messageView.setTextColor(getResources().getColor(R.color.button_material_dark));
                                         tempData += (i+1)+". "+c.getString("status_message")+"\n\n";
                                        messageView.setText(tempData);

                                    }
                                    // An empty "arrayStatus" leaves messageView null, so no view
                                    // is added and only the button text changes.
                                    if (messageView != null) {
                                        messagesLayout.addView(messageView);
                                    }

                                    next.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent i = new Intent(StaticInfoActivity.this, StaticInfoActivity.class);
                                            startActivity(i);
                                            finish();
                                        }
                                    });


                                } else if(success == 1) {
                                    next.setText("Start your Rides");
                                    String tempData ="";
                                    JSONArray jsonArray = response.getJSONArray("arrayStatus");
                                    TextView messageView = null;

                                    for(int i = 0;i<jsonArray.length();i++){
                                        JSONObject c = jsonArray.getJSONObject(i);
                                        messageView = new TextView(getApplicationContext());
                                        messageView.setTextColor(getResources().getColor(R.color.button_material_dark));
                                        tempData += (i+1)+". "+c.getString("status_message")+"\n\n";
                                        messageView.setText(tempData);

                                    }
                                    if (messageView != null) {
                                        messagesLayout.addView(messageView);
                                    }

                                    next.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Approval is final here, so the registered flag and
                                            // phone are saved before leaving. Later screens can
                                            // then read them from the same preferences.
                                            saveDriverRegStatus("registered",PHONE);
                                            Intent i = new Intent(StaticInfoActivity.this, DriverStatusAndWaitingForRequestActivity.class);
                                            startActivity(i);
                                            finish();
                                        }
                                    });
                                }
                                else{
                                    Toast.makeText(StaticInfoActivity.this, "Server is Busy.. Please try after Some time ", Toast.LENGTH_LONG).show();
                                }
                            }else {
                                Toast.makeText(getApplicationContext(),
                                        "server is busy please try after some time", Toast.LENGTH_LONG).show();
                            }


                        }
                        catch (JSONException e1) {
                            Toast.makeText(getApplicationContext(),
                                    "Error: " + e1.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }

                        Utilities.hideProgressDialog();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // A timeout has its own message; any other error says the server is busy.
                    if (error.getClass().equals(TimeoutError.class)) {
                        Toast.makeText(StaticInfoActivity.this, "Oops. Timeout !", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(StaticInfoActivity.this, "Server is Busy.. Please try after Some time ", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                Utilities.hideProgressDialog();
            }
        });

        // Both the timeout and the retry count come from UrlConfig, unlike the fixed values in the
        // registration screen.
        RetryPolicy policy = new DefaultRetryPolicy(UrlConfig.SOCKET_TIME_OUT, UrlConfig.RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * Same keys and commit behaviour as DriverRegisterActivity's method of the same name, so both
     * screens share the registration state.
     */
    private void saveDriverRegStatus(String status,String phone) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("driver_reg_status", status);
        editor.putString("driver_phone_number", phone);
        editor.commit();

    }
}
