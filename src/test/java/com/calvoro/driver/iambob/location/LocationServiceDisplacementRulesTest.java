/*
 * Creates LocationServiceDisplacement with a last fix and a kept timer-service pair in shared
 * preferences, without sending it a start command. It then feeds fixes through TestPhone and reads
 * the rows back from the database as "lat,lon,req_id" strings joined by spaces. The service is
 * destroyed after each test.
 */
package com.calvoro.driver.iambob.location;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.DatabaseUtils;

import com.calvoro.driver.iambob.TestPhone;
import com.calvoro.driver.iambob.db.DatabaseHelper;
import com.calvoro.driver.iambob.utility.MyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rule a path point of LocationServiceDisplacement rests on: which fix it takes, or the timer
 * service's values instead.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceDisplacementRulesTest {

    private Application app;
    private ServiceController<LocationServiceDisplacement> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MyUtils.set_String_sharedPreference_value(app, "fusedlat", "12.9");
        MyUtils.set_String_sharedPreference_value(app, "fusedlon", "77.5");
        // What the timer service last kept.
        MyUtils.set_String_sharedPreference_value(app, "fusedlat_distance", "12.5");
        MyUtils.set_String_sharedPreference_value(app, "fusedlon_distance", "77.1");
        // The req_id of every saved point, 1001 here.
        MyUtils.set_Long_sharedPreference_value(app, "customer_id", 1001);
        controller = Robolectric.buildService(LocationServiceDisplacement.class).create();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private String points(String table) {
        return DatabaseUtils.stringForQuery(new DatabaseHelper(app).getReadableDatabase(),
                "select ifnull(group_concat(latitude || ',' || longitude || ',' || req_id, ' '), '') from " + table, null);
    }

    @Test
    public void aFixUnder20mIsTakenElseTheTimerServiceValues() {
        TestPhone.fix(12.9716, 77.5946, 5);
        TestPhone.fix(12.98, 77.60, 25);
        TestPhone.fix(0.0, 77.61, 5);
        // The accuracy-5 fix is kept as given. The accuracy-25 fix and the fix with latitude 0.0
        // are each replaced by the 12.5/77.1 pair, and all three rows carry req_id 1001.
        assertEquals("12.9716,77.5946,1001 12.5,77.1,1001 12.5,77.1,1001", points("locationtable"));
        // "pickupdistance" is never set in these tests, and no row goes to the accepted table.
        assertEquals("", points("locationtable_accepted"));
    }

    @Test
    public void beforeTheTimerServiceKeptAnyValuesAPoorFixSavesNoPoint() {
        // Removing the pair from the DriverAppSharedPrefs file leaves the service nothing to put
        // in place of the accuracy-25 fix.
        app.getSharedPreferences("DriverAppSharedPrefs", 0).edit().remove("fusedlat_distance").remove("fusedlon_distance").commit();
        TestPhone.fix(12.98, 77.60, 25);
        assertEquals("", points("locationtable"));
    }
}
