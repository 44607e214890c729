package com.calvoro.driver.iambob.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import backend.BackendServer;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.TestBackend;
import com.calvoro.driver.iambob.request.DriverStatusAndWaitingForRequestActivity;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push registration, started by the home screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @Test
    public void homeScreenRegistersThePushTokenWithTheBackend() throws Exception {
        BackendServer server = TestBackend.start();
        TestBackend.signedIn("9876543210");
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(DriverStatusAndWaitingForRequestActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("registration_complete"));

        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        TestBackend.idleUntil(() -> app.getSharedPreferences("DriverAppSharedPrefs", 0).getBoolean("token_sent", false));
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertEquals(token, server.driver("9876543210").get("gcmtoken"));
        assertTrue(GcmPubSub.getInstance(app).isSubscribed(token, "/topics/global"));
        assertEquals(List.of("registration_complete"), broadcasts);
    }
}
