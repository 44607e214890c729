package com.calvoro.driver.iambob;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.calvoro.driver.iambob.request.DriverStatusAndWaitingForRequestActivity;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.RunningTaskInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The phone's part in the tests: what the device does, not the app. */
public final class TestPhone {

    private static long elapsedSeconds;

    private TestPhone() {
    }

    /**
     * A fix from the GPS, 61 s after the last one (the location services ask for one every 5 s
     * and every minute), handed to the listeners.
     */
    public static void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        elapsedSeconds += 61;
        location.setElapsedRealtimeNanos(elapsedSeconds * 1_000_000_000L);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /** The home screen is the running task, as ActivityManager reports it to the services. */
    public static void homeScreenOnTop() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName top = new ComponentName(app, DriverStatusAndWaitingForRequestActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(
                RunningTaskInfoBuilder.newBuilder().setTopActivity(top).setBaseActivity(top).build()));
    }

    /** No task of the app is listed, as ActivityManager reports it once the app's screens are closed. */
    public static void noTaskOfTheAppListed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
    }

    /** The services the app asked the phone to start since the last call, by class name. */
    public static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /** No alert of an earlier test is left over, and the jingle can be played. */
    public static void alertsReady() {
        MyUtils.dialog = MyUtils.cdialog = null;
        MyUtils.mp = MyUtils.cmp = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }
}
