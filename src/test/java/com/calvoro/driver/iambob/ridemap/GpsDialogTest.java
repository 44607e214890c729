/*
 * Checks, for the pickup, trip and billing screens in turn, that switching GPS off while the
 * screen is up raises exactly one showing "GPS is off" alert. Each pass builds the screen with GPS
 * on, clears the recorded dialogs, and turns GPS off so that Robolectric sends the provider-change
 * broadcast. It then runs the main looper, counts the matching dialogs and tears the screen down
 * before the next pass.
 */
package com.calvoro.driver.iambob.ridemap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import com.calvoro.driver.iambob.TestBackend;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The GPS prompt on the pickup, trip and billing screens: GPS turned off while the screen is shown. */
@RunWith(RobolectricTestRunner.class)
public class GpsDialogTest {

    @Test
    public void gpsOffOnAProviderChangeShowsTheGpsDialog() throws Exception {
        // The screens need a signed-in driver and a stored position to come up.
        TestBackend.start();
        TestBackend.signedIn("9876543210");
        Application app = RuntimeEnvironment.getApplication();
        MyUtils.set_String_sharedPreference_value(app, "fusedlat", "12.9716");
        MyUtils.set_String_sharedPreference_value(app, "fusedlon", "77.5946");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        List<Class<? extends Activity>> screens =
                Arrays.asList(NewRequestMapsActivity.class, OnTripMapsActivity.class, BillingActivity.class);
        for (Class<? extends Activity> screen : screens) {
            // GPS is on during setup, so no dialog is raised at resume.
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            // Forgets the dialogs shown during setup, so the count below covers only the
            // broadcast.
            ShadowDialog.reset();
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false); // sends the broadcast
            ShadowLooper.idleMainLooper();
            long shown = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()
                    && "GPS is off".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
            // The screen's name is the failure message, so a failure names the screen.
            assertEquals(screen.getSimpleName(), 1, shown);
            // Torn down before the next screen is built.
            controller.pause().stop().destroy();
        }
    }
}
