/*
 * Registers a new driver and then starts phone verification. The driver types a first name, an
 * email and a phone number, which can be prefilled from a "PHONE" intent extra. The click listener
 * is attached in onResume, so regBtn is wired only after onCreate has bound the views. A valid
 * form sends a registration GET request. On a new-driver reply it chains into a login GET request
 * that opens OtpActivity. On an already-exists reply it stores the registered status and phone in
 * the shared preferences and moves to LoginActivity.
 */
package com.calvoro.driver.iambob.register;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.app.AppController;
import com.calvoro.driver.iambob.app.UrlConfig;
import com.calvoro.driver.iambob.app.Utilities;
import com.calvoro.driver.iambob.exceptions.ExceptionLog;
import com.calvoro.driver.iambob.exceptions.UnCaughtException;
import com.calvoro.driver.iambob.login.LoginActivity;
import com.calvoro.driver.iambob.login.OtpActivity;
import com.calvoro.driver.iambob.utility.Validation;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverRegisterActivity extends AppCompatActivity implements View.OnClickListener{

    private static final String TAG_SUCCESS = "success";
    private static String url_reg = UrlConfig.URL_RIDER_REG;
    private static String TAG = DriverRegisterActivity.class.getSimpleName();
    private static String url_login = UrlConfig.URL_LOGIN;
    private Button regBtn;
    private EditText etFname,etEmail, etPhoneNum;
    private Button doneBtn;
    Intent intent;
    String phoneNumber = "";
    private SharedPreferences sharedPreferences;
    /**
     * URL-encoded phone from the latest registration attempt, kept so the response listener can
     * pass it on to loginRiderRequest and saveDriverRegStatus.
     */
    private String PHONE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
        setContentView(R.layout.activity_driver_side_main);

        sharedPreferences = getSharedPreferences("DriverAppSharedPrefs", MODE_PRIVATE);
        intent = getIntent();
        // Set when this activity is restarted by loginRiderRequest's success == 0 branch, or when
        // a caller passes "PHONE"; it is null when the extra is absent.
        phoneNumber = intent.getStringExtra("PHONE");


        regBtn = (Button) findViewById(R.id.regButton);

        etFname = (EditText) findViewById(R.id.editTextFname);


        etEmail = (EditText) findViewById(R.id.editTextEmail);
        etPhoneNum = (EditText) findViewById(R.id.editTextPhoneNumber);


        // Prefill the field only when a non-empty number arrived, so a direct launch leaves the
        // field blank.
        if(phoneNumber != null && phoneNumber.length()>0){
            etPhoneNum.setText(phoneNumber);
        }

    }

    @Override
    public void onClick(View v){
        switch(v.getId()) {
            // button for registration request
            case R.id.regButton:
                // A request is sent only when every field passes; otherwise the failing field
                // shows its error and nothing goes to the network.
                if(inputFieldValidation())
                    regRiderRequest();
                break;

            default:
                break;
        }
    }

    /**
     * Checks fields in order (name, email, phone) and stops at the first failure, so at most one
     * field gets an error per click. The phone must be exactly 10 characters after trimming:
     * "98765 4321" (10 characters) passes, while "987654321" fails with both a Toast and a field
     * error.
     */
    private boolean inputFieldValidation() {
        boolean isValid = false;

        if(etFname.getText().toString().trim().length() <= 0) {
            etFname.setError("Enter First name");
        } else if(etEmail.getText().toString().trim().length() <= 0) {
            etEmail.setError("Enter Email id");
        } else {
            // If email id is not valid then it will show error
            if (Validation.isEmailAddress(etEmail, true)) {

                if(etPhoneNum.getText().toString().trim().length() <= 0) {
                    etPhoneNum.setError("Enter Phone Number");
                } else if(etPhoneNum.getText().toString().trim().length() != 10) {
                    Toast.makeText(this, "Please Enter Valid Phone Number", Toast.LENGTH_LONG).show();
                    etPhoneNum.setError("Enter Valid Phone Number");
                } else {
                    isValid = true;
                }
            }
        }
        return isValid;
    }

    private void regRiderRequest() {

        // The progress dialog needs this activity as its context. Every path through the listeners
        // below hides it again.
        Utilities.setApplicationContext(this);
        Utilities.showProgressDialog("", "Please wait", false);
        String fname = etFname.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String phone = etPhoneNum.getText().toString().trim();




        // URL-encode the query parameters
        try {
            // Encoding makes characters such as '@', '+' or spaces safe to place in the query
            // string. If encoding throws, the raw trimmed values are used and PHONE keeps its
            // earlier value.
            fname = URLEncoder.encode(fname, "utf-8");
            email = URLEncoder.encode(email, "utf-8");
            phone = URLEncoder.encode(phone, "utf-8");
            PHONE = phone;

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The email is sent as the "lname" query parameter. The "success" field of the JSON reply
        // picks the next step: 1 means a new driver, 0 means already registered, and anything else
        // shows a busy message.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Method.GET,
                url_reg+"?fname="+fname+"&lname="+email+"&phone="+phone,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        try {
                            if(response != null) {

                                Log.d("Driver Info : ::: ",response.toString());

                                // check for success status
                                int success = response.getInt(TAG_SUCCESS);

                                System.out.println("///// success  "+success);

                                // A new registration goes straight into the login request with the
                                // encoded phone; the OTP screen opens only if that second call
                                // also returns success 1.
                                if (success == 1) {
                                    loginRiderRequest(PHONE); //// this will take to sms Verification page.

                                } else if(success == 0) {
                                    Toast.makeText(DriverRegisterActivity.this," Already exists..  ", Toast.LENGTH_LONG).show();
                                    // commit() writes synchronously, so the preference read a few
                                    // lines below sees the "registered" value just stored, as long
                                    // as the commit itself succeeded.
                                    saveDriverRegStatus("registered",PHONE);
                                    etFname.setText("");
                                    etEmail.setText("");
                                    etPhoneNum.setText("");


                                    if(sharedPreferences.getString("driver_reg_status", "").equals("registered")){
                                        Intent i = new Intent(DriverRegisterActivity.this, LoginActivity.class);
                                        startActivity(i);
                                        finish();
                                    }
                                }
                                else{
                                    Toast.makeText(DriverRegisterActivity.this, "Server is Busy.. Please try after Some time ", Toast.LENGTH_LONG).show();
                                }
                            }else {
                                Toast.makeText(getApplicationContext(),
                                        "server is busy please try after some time", Toast.LENGTH_LONG).show();
                            }


                        }
                        catch (JSONException e1) {
                            e1.printStackTrace();
                            Toast.makeText(getApplicationContext(),
                                    "Error: " + e1.getMessage(),
                                    Toast.LENGTH_LONG).show();
                            // A missing "success" key lands here. The dialog is still hidden after
                            // the catch, so the screen does not stay blocked.
                            ExceptionLog.logWrite();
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
                Utilities.hideProgressDialog();
            }
        });

        // Allows one retry with a 60 second socket timeout, using Volley's default backoff
        // multiplier.
        int socketTimeout = 60000; // 60 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }




    /**
     * Asks the login endpoint about phoneNum. On success 1 it opens OtpActivity with "PHONE" and
     * "TYPE"="reg". On success 0 it relaunches this activity, passing the number so onCreate
     * prefills it. Either way this instance finishes and leaves the back stack.
     */
    private void loginRiderRequest(final String phoneNum) {

        // The field value is stored here, but the request itself uses the phoneNum argument.
        phoneNumber = etPhoneNum.getText().toString().trim();
        Utilities.setApplicationContext(this);
        Utilities.showProgressDialog("", "Please wait", false);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Method.GET,
                url_login+"?phone="+phoneNum,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        try {
                            if(response != null) {

                                Log.d("Driver Info : ::: ",response.toString());

                                // check for success status
                                int success = response.getInt(TAG_SUCCESS);

                                System.out.println("///// success  "+success);

                                if (success == 1) {
                                    Intent intent = new Intent(DriverRegisterActivity.this, OtpActivity.class);
                                    intent.putExtra("PHONE",phoneNum);
                                    intent.putExtra("TYPE","reg");
                                    startActivity(intent);
                                    finish();

                                } else if(success == 0) {

                                    Intent i = new Intent(DriverRegisterActivity.this, DriverRegisterActivity.class);
                                    i.putExtra("PHONE",phoneNum);
                                    startActivity(i);
                                    finish();
                                }
                                else{
                                    Toast.makeText(DriverRegisterActivity.this, "Server is Busy.. Please try after Some time ", Toast.LENGTH_LONG).show();
                                }
                            }else {
                                Toast.makeText(getApplicationContext(),
                                        "server is busy please try after some time", Toast.LENGTH_LONG).show();
                            }


                        }
                        catch (JSONException e1) {
                            e1.printStackTrace();
                            Toast.makeText(getApplicationContext(),
                                    "Error: " + e1.getMessage(),
                                    Toast.LENGTH_LONG).show();
                            ExceptionLog.logWrite();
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
                Utilities.hideProgressDialog();
            }
        });

        // Same single-retry policy as registration, but the timeout comes from
        // UrlConfig.SOCKET_TIME_OUT.
        RetryPolicy policy = new DefaultRetryPolicy(UrlConfig.SOCKET_TIME_OUT, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }


    /**
     * Stores the status and phone under the keys that StaticInfoActivity reads; the two values are
     * committed together in one edit.
     */
    private void saveDriverRegStatus(String status,String phone) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("driver_reg_status", status);
        editor.putString("driver_phone_number", phone);
        editor.commit();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancelled child, closes this screen.
        if (resultCode != RESULT_OK) {
            finish();
        }
    }




    @Override
    protected void onResume() {
        // Attaching the listener here rather than in onCreate re-registers it every time the
        // activity returns to the foreground.
        regBtn.setOnClickListener(this);
        super.onResume();
    }

}
