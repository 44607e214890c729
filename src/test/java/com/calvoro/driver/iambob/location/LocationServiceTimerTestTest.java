/*
 * Drives LocationServiceTimerTest for a signed-in driver on a fresh backend. Fixes from TestPhone
 * land in shared preferences and, in the first test, in the driver's record on the backend, which
 * server.driver returns. setUp fixes what a report carries besides the position: the signed-in
 * phone, the task list and the battery level. The report reaches the backend asynchronously, so
 * the tests wait with idleUntil until the stored latitude matches before they read the other
 * fields.
 */
package com.calvoro.driver.iambob.location;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import backend.BackendServer;
import com.calvoro.driver.iambob.TestBackend;
import com.calvoro.driver.iambob.TestPhone;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The timer location service keeps good fixes and reports the position. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTimerTestTest {

    private static final String PHONE = "9876543210";
    private BackendServer server;
    private Application app;
    private ServiceController<LocationServiceTimerTest> controller;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        // Puts the phone, driver id and login status into the preferences; the reports are then
        // looked up on the backend by PHONE.
        TestBackend.signedIn(PHONE);
        app = RuntimeEnvironment.getApplication();
        TestPhone.homeScreenOnTop();
        // A sticky broadcast stays available to receivers registered later; its level 80 is what
        // the report's battery_level carries.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
        controller = Robolectric.buildService(LocationServiceTimerTest.class).create();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private String pref(String key) {
        return MyUtils.get_String_sharedPreference_value(app, key, "");
    }

    @Test
    public void eachGoodFixIsSavedAndReportedWithTheDeviceStatus() throws Exception {
        // Set before the fix; the report's active_status below reads "true".
        MyUtils.set_boolean_shared_preference(app, true, "toggal_driver");
        TestPhone.fix(12.9716, 77.5946, 10);
        assertEquals("12.9716", pref("fusedlat"));
        assertEquals("77.5946", pref("fusedlon"));
        TestBackend.idleUntil(() -> "12.9716".equals(server.driver(PHONE).get("lat")));
        Map<String, String> report = server.driver(PHONE);
        assertEquals("77.5946", report.get("lon"));
        assertEquals("true", report.get("active_status"));
        assertEquals("true", report.get("gps_status"));
        assertEquals("80", report.get("battery_level"));
        assertEquals("true", report.get("google_service"));
        // app_status is 1 with the home screen as the top task, as set in setUp.
        assertEquals("1", report.get("app_status"));

        // The app's screens closed: no task of it is listed.
        TestPhone.noTaskOfTheAppListed();
        TestPhone.fix(12.98, 77.60, 10);
        TestBackend.idleUntil(() -> "12.98".equals(server.driver(PHONE).get("lat")));
        // After the task list is emptied, the next report still carries app_status 1.
        assertEquals("1", server.driver(PHONE).get("app_status"));
    }

    @Test
    public void fixesAreKeptByAccuracyAndNonZeroCoordinates() {
        TestPhone.fix(12.97, 77.59, 10);
        assertEquals("12.97", pref("fusedlat"));
        // Accuracy 10 fills both pairs, the plain one and the "_distance" one.
        assertEquals("12.97", pref("fusedlat_distance"));

        // 50 m or worse: only the last-known fallback (under 60 m) takes it, not the "_distance" pair.
        TestPhone.fix(12.98, 77.60, 55);
        assertEquals("12.98", pref("fusedlat"));
        assertEquals("12.97", pref("fusedlat_distance"));

        // Accuracy 70 changes neither pair, so fusedlat stays 12.98.
        TestPhone.fix(12.99, 77.61, 70);
        assertEquals("12.98", pref("fusedlat"));

        TestPhone.fix(0.0, 77.62, 5);
        assertEquals("12.98", pref("fusedlat"));
        // A fix with latitude 0.0 is dropped whole, so fusedlon keeps the 77.60 of the accuracy-55
        // fix, which Double.toString writes as "77.6".
        assertEquals("77.6", pref("fusedlon"));
        assertEquals("12.97", pref("fusedlat_distance"));
    }
}
