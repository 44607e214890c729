package com.calvoro.driver.iambob.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import backend.BackendServer;
import com.calvoro.driver.iambob.TestBackend;
import com.calvoro.driver.iambob.request.DriverStatusAndWaitingForRequestActivity;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.RunningTaskInfoBuilder;
import org.robolectric.shadows.ShadowLooper;

/** J7: the timer location service keeps good fixes and reports the position. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTimerTestTest {

    private static final String PHONE = "9876543210";
    private BackendServer server;
    private Application app;
    private ServiceController<LocationServiceTimerTest> controller;
    private long elapsedSeconds;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.signedIn(PHONE);
        app = RuntimeEnvironment.getApplication();
        ComponentName top = new ComponentName(app, DriverStatusAndWaitingForRequestActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(
                RunningTaskInfoBuilder.newBuilder().setTopActivity(top).setBaseActivity(top).build()));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
        controller = Robolectric.buildService(LocationServiceTimerTest.class).create();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** A fix as the phone gives it, 6 s after the last one. */
    private void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        elapsedSeconds += 6;
        location.setElapsedRealtimeNanos(elapsedSeconds * 1_000_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    private String pref(String key) {
        return MyUtils.get_String_sharedPreference_value(app, key, "");
    }

    @Test
    public void eachGoodFixIsSavedAndReportedWithTheDeviceStatus() throws Exception {
        MyUtils.set_boolean_shared_preference(app, true, "toggal_driver");
        fix(12.9716, 77.5946, 10);
        assertEquals("12.9716", pref("fusedlat"));
        assertEquals("77.5946", pref("fusedlon"));
        TestBackend.idleUntil(() -> "12.9716".equals(server.driver(PHONE).get("lat")));
        Map<String, String> report = server.driver(PHONE);
        assertEquals("77.5946", report.get("lon"));
        assertEquals("true", report.get("active_status"));
        assertEquals("true", report.get("gps_status"));
        assertEquals("80", report.get("battery_level"));
        assertEquals("true", report.get("google_service"));
        assertEquals("1", report.get("app_status"));
    }

    @Test
    public void fixesAreKeptByAccuracyAndNonZeroCoordinates() {
        fix(12.97, 77.59, 10);
        assertEquals("12.97", pref("fusedlat"));
        assertEquals("12.97", pref("fusedlat_distance"));

        // 50 m or worse: only the last-known fallback (under 60 m) takes it, not the "_distance" pair.
        fix(12.98, 77.60, 55);
        assertEquals("12.98", pref("fusedlat"));
        assertEquals("12.97", pref("fusedlat_distance"));

        fix(12.99, 77.61, 70);
        assertEquals("12.98", pref("fusedlat"));

        fix(0.0, 77.62, 5);
        assertEquals("12.98", pref("fusedlat"));
        assertEquals("77.6", pref("fusedlon"));
        assertEquals("12.97", pref("fusedlat_distance"));
    }
}
