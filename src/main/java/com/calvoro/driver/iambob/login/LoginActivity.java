/*
 * Collects a driver's phone number, checks that the trimmed text is exactly ten characters, and
 * sends it with the device id as a GET query to the login URL through the app-wide Volley queue. A
 * success code of 1 starts a second GET for approval status, which opens the OTP screen in "login"
 * mode when approved and the static info screen when not, while a code of 0 sends the number on to
 * driver registration. Both requests use the same retry settings and progress dialog. The number
 * is kept in a field so that the approval request and the next screens get the same encoded value.
 */
package com.calvoro.driver.iambob.login;

import android.content.Intent;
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
import com.calvoro.driver.iambob.register.DriverRegisterActivity;
import com.calvoro.driver.iambob.register.StaticInfoActivity;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private static String TAG = LoginActivity.class.getSimpleName();
    EditText etPhoneNum;

    private static final String TAG_SUCCESS = "success";
    /**
     * Holds the trimmed number after URL encoding, so the approval request and the PHONE extras
     * carry the encoded form; plain digits pass through encoding unchanged.
     */
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //action Bar hide
        getSupportActionBar().hide();


        etPhoneNum = (EditText) findViewById(R.id.editTextPhoneNumber);
        Button login = (Button) findViewById(R.id.loginButton);

        // Button onClick Process
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed check leaves the field errors set by the validation method in place
                // before this branch runs.
                if (inputFieldValidation()) {
                    loginRiderRequest();
                } else {
                    MyUtils.internetErrorAlertDialog(LoginActivity.this, "No Internet connection . Please connect to internet. ...!");
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Only the length of the trimmed text is checked, not whether it is all digits: " 0123456789 "
     * trims to ten characters and passes, "" gets "Enter Phone Number", and nine or eleven
     * characters get "Enter Valid Phone Number".
     */
    private boolean inputFieldValidation() {
        boolean isValid = false;
        if (etPhoneNum.getText().toString().trim().length() <= 0) {
            etPhoneNum.setError("Enter Phone Number");
        } else if (etPhoneNum.getText().toString().trim().length() != 10) {
            etPhoneNum.setError("Enter Valid Phone Number");
        } else {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Login
     */
    private void loginRiderRequest() {

        phoneNumber = etPhoneNum.getText().toString().trim();

        try {
            // If encoding throws, the field keeps the raw trimmed text and the request is still
            // sent with it.
            phoneNumber = URLEncoder.encode(phoneNumber, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();

        }
        // The context must be set before the dialog is shown, because the shared helper builds the
        // dialog from it; the false argument makes the dialog non-cancelable until a listener
        // hides it.
        Utilities.setApplicationContext(LoginActivity.this);
        Utilities.showProgressDialog("", "Please wait", false);

        // The device id is appended to the query without URL encoding, unlike the phone number.
        String deviceID = MyUtils.getDeviceNumber(LoginActivity.this);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                UrlConfig.URL_LOGIN + "?phone=" + phoneNumber + "&device_id=" + deviceID, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        try {
                            if (response != null) {
                                // The dialog is hidden as soon as a response arrives, before the
                                // success code is read, so a missing "success" key still leaves
                                // the screen usable.
                                Utilities.hideProgressDialog();
                                Log.d("Driver Info : ::: ", response.toString());
                                // getInt throws JSONException when the key is absent or not
                                // numeric, which lands in the catch below and only logs.
                                int success = response.getInt(TAG_SUCCESS);
                                System.out.println("///// success  " + success);
                                if ( success ==  1) {
                                    // The approval request runs without showing a new dialog; it
                                    // reuses the already encoded number.
                                    checkApprovalStatusRequest(phoneNumber);
                                }else if(success == 0){
                                    Intent i = new Intent(LoginActivity.this, DriverRegisterActivity.class);
                                    i.putExtra("PHONE", phoneNumber);
                                    startActivity(i);
                                    finish();
                                } else{
                                    Toast.makeText(LoginActivity.this,
                                            "Server is Busy.. Please try after Some time ",
                                            Toast.LENGTH_LONG).show();
                                }

                            } else {
                                Toast.makeText(getApplicationContext(),
                                        "server is busy please try after some time", Toast.LENGTH_LONG)
                                        .show();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ExceptionLog.logWrite();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley failure shows its message first; a timeout adds a second, longer
                // toast, and the dialog is hidden last in all cases.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_SHORT).show();
                ExceptionLog.logWrite();
                try {
                    if (error.getClass().equals(TimeoutError.class)) {
                        Toast.makeText(LoginActivity.this,
                                "Oops. Timeout !", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Utilities.hideProgressDialog();
            }
        });

        // DefaultRetryPolicy takes the initial timeout in milliseconds, the number of retries, and
        // a multiplier that grows the timeout on each retry, so a slow server can hold the dialog
        // open across several attempts.
        RetryPolicy policy = new DefaultRetryPolicy(UrlConfig.SOCKET_TIME_OUT, UrlConfig.RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * Check driver in approved or not
     */
    private void checkApprovalStatusRequest(final String phoneNumber) {
        Utilities.setApplicationContext(LoginActivity.this);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                UrlConfig.URL_CHECK_APPROVAL_CODES + "?phone=" + phoneNumber, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        try {
                            if (response != null) {
                                Log.d("Driver Info : ::: ", response.toString());
                                int success = response.getInt("successCode");
                                System.out.println("///// success  " + success);
                                if ( success ==  1) {
                                    // The "login" TYPE tells the OTP screen to resume the driver's
                                    // saved state after verification instead of continuing
                                    // registration.
                                    Intent intent = new Intent(LoginActivity.this, OtpActivity.class);
                                    intent.putExtra("PHONE", phoneNumber);
                                    intent.putExtra("TYPE", "login");
                                    startActivity(intent);
                                    finish();
                                }else if(success == 0){
                                    // An unapproved driver goes to the static info screen, and no
                                    // phone number is passed along.
                                    Intent i = new Intent(LoginActivity.this, StaticInfoActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                                else{
                                    Toast.makeText(LoginActivity.this,
                                            "Server is Busy.. Please try after Some time ",
                                            Toast.LENGTH_LONG).show();
                                }

                            } else {
                                Toast.makeText(getApplicationContext(),
                                        "server is busy please try after some time", Toast.LENGTH_LONG)
                                        .show();
                            }
                        } catch (JSONException e) {
                            // A malformed reply shows the parse message and is logged, then the
                            // hide call below still runs.
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),
                                    "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            ExceptionLog.logWrite();
                        }
                        // Runs after every outcome of the response handler, including the
                        // parse-error path.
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
                        Toast.makeText(LoginActivity.this,
                                "Oops. Timeout !", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Utilities.hideProgressDialog();
            }
        });

        RetryPolicy policy = new DefaultRetryPolicy(UrlConfig.SOCKET_TIME_OUT, UrlConfig.RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(jsonObjReq);

    }

}
