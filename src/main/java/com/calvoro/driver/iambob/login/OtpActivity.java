/*
 * Shows the phone number passed in the PHONE extra and lets the driver enter a six-character OTP,
 * which is sent with the phone to the OTP validation URL. On a success code of 1 the driver id and
 * phone are stored in the "DriverAppSharedPrefs" preferences, and the TYPE extra decides the next
 * screen: "reg" continues registration, any other type resumes from the trip flags that onCreate
 * read earlier. The resend button calls the login URL again and, on success, restarts this
 * activity with the same extras. Because the flags are read only in onCreate, values written
 * elsewhere later are not seen until the activity is created again.
 */
package com.calvoro.driver.iambob.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.app.AppController;
import com.calvoro.driver.iambob.app.UrlConfig;
import com.calvoro.driver.iambob.app.Utilities;
import com.calvoro.driver.iambob.exceptions.ExceptionLog;
import com.calvoro.driver.iambob.register.StaticInfoActivity;
import com.calvoro.driver.iambob.request.DriverStatusAndWaitingForRequestActivity;
import com.calvoro.driver.iambob.ridemap.BillingActivity;
import com.calvoro.driver.iambob.ridemap.NewRequestMapsActivity;
import com.calvoro.driver.iambob.ridemap.OnTripMapsActivity;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept so the PHONE and TYPE extras can be read in onCreate.
     */
    Intent intent;
    private static String TAG = OtpActivity.class.getSimpleName();
    ProgressDialog pDialog;
    Button verifyBtn, resendOtpBtn, changenumBtn;
    EditText etOtp, etPhoneNum;
    /**
     * PHONE starts as the extra and is replaced by the edit text value on each verify attempt, so
     * later saves and resends use the last typed number.
     */
    String OTP, PHONE, type, loginStatus, acceptRequestStatus, requestRideStatus, feedbackStatus;

    private static String url_verify_opt_request = UrlConfig.URL_OTP_VALIDATE;
    /**
     * Resending reuses the login endpoint, which answers with success 1 for a known number and
     * sends only the phone, without a device id.
     */
    private static String url_getnew_opt_request = UrlConfig.URL_LOGIN;

    private static final String TAG_SUCCESS = "success";
    private SharedPreferences sharedPreferences;
    private Location mCurrentLocation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        verifyBtn = (Button) findViewById(R.id.verifyBtn);
        resendOtpBtn = (Button) findViewById(R.id.resendOtp);
        etOtp = (EditText) findViewById(R.id.editText);
        etPhoneNum = (EditText) findViewById(R.id.editPhone);
        // The three trip flags are read here once; each defaults to "" when absent, which matches
        // no branch and leads to the waiting screen after login.
        sharedPreferences = getSharedPreferences("DriverAppSharedPrefs", MODE_PRIVATE);
        loginStatus = sharedPreferences.getString("driver_login_status", "");
        acceptRequestStatus = sharedPreferences.getString("new_request_map", "");
        requestRideStatus = sharedPreferences.getString("on_ride_map", "");
        feedbackStatus = sharedPreferences.getString("feed_back", "");

        intent = this.getIntent();

        // TYPE is "login" when coming from LoginActivity; "reg" selects the registration path
        // after verification.
        PHONE = intent.getStringExtra("PHONE");
        type = intent.getStringExtra("TYPE");
        //set number to edittext
        etPhoneNum.setText(PHONE);

        //button click events
        verifyBtn.setOnClickListener(this);
        resendOtpBtn.setOnClickListener(this);

    }

    /**
     * Input validation
     *
     * @return
     */
    private boolean validation() {
        boolean isValid = false;
        if (etPhoneNum.getText().toString().trim().length() <= 0) {
            etPhoneNum.setError("Enter Phone Number");
        } else if (etPhoneNum.getText().toString().trim().length() < 10) {
            etPhoneNum.setError("Enter Valid Phone number");
        } else if (etOtp.getText().toString().trim().length() != 6) {
            etOtp.setError("Enter Valid OTP number");
        } else {
            isValid = true;
        }
        return isValid;
    }

    // Does nothing; no location service is started here
    private void startLocationService() {
    }



    /**
     * Verify Otp
     *
     * @param otp
     * @param phone
     */
    private void verifyOtpRequest(final String otp, final String phone) {
        Utilities.setApplicationContext(OtpActivity.this);
        Utilities.showProgressDialog("", "Please wait", false);
        // If encoding throws, these empty defaults are what gets sent in the query.
        String encodedOtp = "";
        String encodedPhone = "";
        try {
            encodedPhone = URLEncoder.encode(phone, "utf-8");
            encodedOtp = URLEncoder.encode(otp, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();

        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url_verify_opt_request + "?otp=" + encodedOtp + "&phone=" + encodedPhone, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing or non-numeric "success", "id" or "driver_name" throws
                            // JSONException and ends in the toast below, with no screen change.
                            int success = response.getInt(TAG_SUCCESS);
                            System.out.println("///// success  " + response);
                            if (success == 1) {
                                long id = response.getLong("id");
                                String name = response.getString("driver_name");

                                // Registration stores the "registered" status and moves on to
                                // static info; the trip flags are ignored on this path.
                                if (type.equals("reg")) {
                                    saveDriverStatus(PHONE, id, name, "registered");
                                    Intent i = new Intent(OtpActivity.this, StaticInfoActivity.class);
                                    startActivity(i);
                                    finish();
                                } else {
                                    // Flags are tested in a fixed order, billing, then new
                                    // request, then on trip: with feed_back "0" and
                                    // new_request_map "1" the new request map opens even if
                                    // on_ride_map is also "1".
                                    saveDriverPhoneNumber(PHONE, id, name, "login");
                                    if (feedbackStatus.equals("1")) {
                                        startLocationService();
                                        Intent i = new Intent(OtpActivity.this, BillingActivity.class);
                                        startActivity(i);
                                        finish();

                                    } else if (acceptRequestStatus.equals("1")) {
                                        startLocationService();
                                        Intent i = new Intent(OtpActivity.this, NewRequestMapsActivity.class);
                                        startActivity(i);
                                        finish();

                                    } else if (requestRideStatus.equals("1")) {
                                        startLocationService();
                                        Intent i = new Intent(OtpActivity.this, OnTripMapsActivity.class);
                                        startActivity(i);
                                        finish();


                                    } else {
                                        Intent i = new Intent(OtpActivity.this, DriverStatusAndWaitingForRequestActivity.class);
                                        startActivity(i);
                                        finish();
                                    }
                                }
                            } else if (success == 0) {
                                invalidOtpAlertDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),
                                    "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        // Hidden after every response path, including the JSON error path.
                        Utilities.hideProgressDialog();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley failure shows its message; a timeout adds a second, longer toast,
                // and the dialog is hidden in all cases.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_SHORT).show();
                ExceptionLog.logWrite();
                try {
                    if (error.getClass().equals(TimeoutError.class)) {
                        Toast toast =
                                Toast.makeText(OtpActivity.this,
                                        "Oops. Timeout !", Toast.LENGTH_LONG);
                        toast.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Utilities.hideProgressDialog();
            }
        });

        // Same retry settings as the login screen: the initial timeout in milliseconds, the retry
        // count, and Volley's default multiplier for growing the timeout between attempts.
        RetryPolicy policy = new DefaultRetryPolicy(UrlConfig.SOCKET_TIME_OUT, UrlConfig.RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * Shows that the entered OTP is invalid
     */
    public void invalidOtpAlertDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(OtpActivity.this);
        dialog.setTitle("OTP Verification..");
        dialog.setMessage("The OTP is invalid  .Please try again ...!");

        dialog.setCancelable(false);
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }


    /**
     * if Otp message does't get then user can get new OTP code
     */
    private void getNewOtpRequest() {
        Utilities.setApplicationContext(OtpActivity.this);
        Utilities.showProgressDialog("", "Please wait", false);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url_getnew_opt_request + "?phone=" + Uri.encode(PHONE), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        try {
                            int success = response.getInt(TAG_SUCCESS);
                            System.out.println("///// success  " + response);
                            if (success == 1) {
                                Toast.makeText(getApplicationContext(),
                                        " Otp Generated..", Toast.LENGTH_LONG).show();
                                // Starting a fresh instance and finishing this one clears the OTP
                                // field and reads the preference flags again, while keeping the
                                // same phone and type.
                                Intent intent = new Intent(OtpActivity.this, OtpActivity.class);
                                intent.putExtra("PHONE", PHONE);
                                intent.putExtra("TYPE", type);
                                startActivity(intent);
                                finish();
                            } else if (success == 0) {
                                Toast.makeText(getApplicationContext(),
                                        "Otp not Generated..", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),
                                    "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        Utilities.hideProgressDialog();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_SHORT).show();
                ExceptionLog.logWrite();
                try {
                    if (error.getClass().equals(TimeoutError.class)) {
                        Toast toast =
                                Toast.makeText(OtpActivity.this,
                                        "Oops. Timeout !", Toast.LENGTH_LONG);
                        toast.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Utilities.hideProgressDialog();
            }
        });

        RetryPolicy policy = new DefaultRetryPolicy(UrlConfig.SOCKET_TIME_OUT, UrlConfig.RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * Save Registration status on SharedPref
     */
    private void saveDriverStatus(String phone, long driver_id, String name, String driverStatus) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("driver_phone_number", phone);
        editor.putLong("driver_id", driver_id);
        editor.putString("driver_reg_status", driverStatus);
        editor.commit();
    }

    /**
     * Save Driver Status to login status in SharedPref
     *
     * @param phone
     * @param driver_id
     * @param name
     * @param driverStatus
     */
    private void saveDriverPhoneNumber(String phone, long driver_id, String name, String driverStatus) {
        // The driverStatus and name arguments are not stored; this always writes "1" to
        // driver_login_status together with the phone and id.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("driver_phone_number", phone);
        editor.putLong("driver_id", driver_id);
        editor.putString("driver_login_status", "1");
        editor.commit();
    }

    /**
     * Button click events
     * Implement OnClickListener
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Only the verify and resend buttons have this listener set, so other ids reach the
        // default branch only if more views are wired later.
        switch (v.getId()) {
            case R.id.verifyBtn:
                // No request is sent unless both fields pass validation; the field errors explain
                // why.
                if (validation()) {
                    // Trimmed values are stored in the fields so the response handler saves the
                    // exact phone that was verified.
                    OTP = etOtp.getText().toString().trim();
                    PHONE = etPhoneNum.getText().toString().trim();
                    verifyOtpRequest(OTP, PHONE);
                }
                break;
            case R.id.resendOtp:
                //to get new otp code
                getNewOtpRequest();
                break;
            default:
                break;
        }
    }
}
