/*
 * Runs one LocationServiceDisplacement through a pickup leg and a trip leg. The "pickupdistance"
 * preference chooses which table each fix goes to, a poor fix is replaced by the kept "_distance"
 * pair, and a fix after destroy adds nothing. The rows are then loaded into DataLocationsAccepted
 * and DataLocations and compared by latitude.
 */
package com.calvoro.driver.iambob.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calvoro.driver.iambob.TestPhone;
import com.calvoro.driver.iambob.db.DataLocations;
import com.calvoro.driver.iambob.db.DataLocationsAccepted;
import com.calvoro.driver.iambob.db.DatabaseHelper;
import com.calvoro.driver.iambob.utility.MyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Each fix of the displacement service is a row of the way to the pickup or of the trip. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceDisplacementTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachFixIsARowOfTheAcceptedPathBeforePickupAndOfTheTripAfter() {
        LocationDataTest.locationData = null;
        MyUtils.set_Long_sharedPreference_value(app, "customer_id", 1001);
        // While this is true, a fix becomes a row of the accepted path; setting it false below
        // sends the next fixes to the trip table.
        MyUtils.set_boolean_shared_preference(app, true, "pickupdistance");
        ServiceController<LocationServiceDisplacement> service =
                Robolectric.buildService(LocationServiceDisplacement.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        TestPhone.fix(12.96, 77.59, 5);
        MyUtils.set_boolean_shared_preference(app, false, "pickupdistance");
        TestPhone.fix(12.97, 77.59, 5);
        // a poor fix: the position the timer service kept last is recorded instead
        MyUtils.set_String_sharedPreference_value(app, "fusedlat_distance", "12.975");
        MyUtils.set_String_sharedPreference_value(app, "fusedlon_distance", "77.59");
        // Accuracy 40 is a poor fix, so 12.975 is recorded instead of 12.98.
        TestPhone.fix(12.98, 77.59, 40);
        service.destroy();
        // This fix comes after destroy and records nothing: the trip list ends at 12.975, not
        // 12.99.
        TestPhone.fix(12.99, 77.59, 5);

        DatabaseHelper db = new DatabaseHelper(app);
        db.getLocationDetailsAccepted();
        db.getLocationDetails();
        assertEquals("[12.96]", DataLocationsAccepted.getInstance().latitude.toString());
        assertEquals("[12.97, 12.975]", DataLocations.getInstance().latitude.toString());
        // The preference holds the substituted 12.975, the last point recorded, and not the later
        // 12.99.
        assertEquals("12.975", MyUtils.get_String_sharedPreference_value(app, "fusedlat_displacement", ""));
    }
}
