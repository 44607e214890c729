package com.calvoro.driver.iambob.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.app.AppController;
import com.calvoro.driver.iambob.app.UrlConfig;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtains the GCM registration token in a background service, optionally sends it to the server
 * and subscribes to the GCM topics.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Every token is subscribed to /topics/global.
     */
    private static final String[] TOPICS = {"global"};

    SharedPreferences sharedPreferences;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Loaded on every intent, before anything that can call saveTokenSentStatus, which relies
        // on it being set.
        sharedPreferences = getSharedPreferences("DriverAppSharedPrefs", MODE_PRIVATE);
        try { // Initially this call goes out to the network to retrieve the token, subsequent calls are local.
            InstanceID instanceID = InstanceID.getInstance(this);
            // This call can block on the network; onHandleIntent runs on the IntentService worker
            // thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token received");

            // "sendToken" carries the boolean value indicating whether the app requires to
            // send the corresponding GCM token.
            // default value is false if noting is mentioned

            boolean sendToken = intent.getBooleanExtra("sendToken", false);
            // When getToken is called, sending registration to the server if sendToken is true

            if (sendToken) {
                String phone = intent.getStringExtra("phone");
                // This only queues the upload. The server's answer arrives after this method
                // returns, possibly after the broadcast below.
                sendTokenToServer(phone, token);
            }
            // A subscribe failure lands in the catch and stores false. The queued upload's
            // callback may later overwrite that value.
            subscribeTopics(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            saveTokenSentStatus(false);
        }

        // Sent on success and failure alike. Receivers learn the outcome from token_sent, which
        // may still change once the upload completes.
        Intent registrationComplete = new Intent("registration_complete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /*
    Sends the GCM token issued to the app, together with the phone number, to the server
     */

    private void sendTokenToServer(final String phoneNumber, final String token) {

        // phone and token are URL-encoded before being placed in the query string.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, UrlConfig.URL_UPDATE_GCM_TOKEN + "?phone=" + Uri.encode(phoneNumber) + "&gcmtoken=" + Uri.encode(token), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        try {

                            if (response != null) {

                                Log.d("GCM Response ::: ", response.toString());
                                int success = response.getInt("success");
                                System.out.println("///// success  " + success);
                                // Only success == 1 counts as sent. Any other value, a null
                                // response, a parse error or a network error stores false.
                                if (success == 1)
                                    saveTokenSentStatus(true);
                                else
                                    saveTokenSentStatus(false);

                            } else {
                                saveTokenSentStatus(false);
                            }
                        } catch (JSONException e) {
                            saveTokenSentStatus(false);
                            e.printStackTrace();
                            Log.e(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Null error message");
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                saveTokenSentStatus(false);
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        });
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);

    }


    /*
    Subscribes the GCM token to each of the topics in TOPICS
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    /**
     * Persist GCM token sent status.
     *
     * @param sentStatus boolean value for status of sending GCM token
     */

    private void saveTokenSentStatus(boolean sentStatus) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("token_sent", sentStatus);
        // commit() writes before returning, so the status is stored once this method ends.
        editor.commit();
    }
}
