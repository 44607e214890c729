/*
 * Plays a ride from an accepted request: the pickup screen, Start Trip, the trip screen, End Trip
 * and the billing screen, each against the test backend. setUp stores the customer and an accept
 * point at latitude 12.95 as the accept would leave them, and clears static singletons so that
 * each test rebuilds them. Helpers chain the screens: startTrip opens the trip screen from the
 * intent the pickup screen started, endTrip backdates the start time and returns the billing
 * intent, and yes confirms the latest dialog. Positions are set with at or drive, and at the
 * file's rate of 1.11 km per 0.01 degree of latitude the tests trace the expected distances and
 * fares.
 */
package com.calvoro.driver.iambob.ridemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import backend.BackendServer;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.TestBackend;
import com.calvoro.driver.iambob.TestPhone;
import com.calvoro.driver.iambob.db.DataLocations;
import com.calvoro.driver.iambob.db.DatabaseHelper;
import com.calvoro.driver.iambob.location.LocationDataTest;
import com.calvoro.driver.iambob.location.LocationServiceDisplacement;
import com.calvoro.driver.iambob.location.LocationServiceTimerTest;
import com.calvoro.driver.iambob.request.DriverStatusAndWaitingForRequestActivity;
import com.calvoro.driver.iambob.slab_price.DataOffer;
import com.calvoro.driver.iambob.slab_price.DataRateCards;
import com.calvoro.driver.iambob.slab_price.DataSlabs;
import com.calvoro.driver.iambob.slab_price.DistanceCalculationSlab;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Pickup, trip start, trip end, trip report and a whole ride, from an accepted request on. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {

    private BackendServer server;
    private Application app;
    /**
     * driverId is the id signedIn returns, checked in declined_by; reqId is the request created in
     * setUp.
     */
    private long driverId, reqId;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        // These static instances are cleared so that a test rebuilds them from its own data
        // instead of reading values left by an earlier test.
        DistanceCalculationSlab.distanceCalculation = null;
        DataRateCards.dataRateCards = null;
        LocationDataTest.locationData = null;
        app = RuntimeEnvironment.getApplication();
        driverId = TestBackend.signedIn("9876543210");
        // A request from 12.97,77.59 to 13.01,77.59; its last value, 50, reappears as the
        // customer's 50 coins in the fares.
        reqId = server.createRequest(12.97, 77.59, 13.01, 77.59, "Asha", "9123456789", "Gate 2", 50);
        // The request as the accept leaves it (GcmMessage): customer stored, accept point recorded.
        MyUtils.saveCustomerLatAndLon(app, "12.97", "77.59", reqId, "50", "Asha", "9123456789", "12.97,77.59");
        MyUtils.set_String_sharedPreference_value(app, "drop_address", "13.01,77.59");
        MyUtils.set_String_sharedPreference_value(app, "notes", "Gate 2");
        MyUtils.set_boolean_shared_preference(app, true, "pickupdistance");
        // The accept point at 12.95; with the driver later at 12.97 this gives a pick distance of
        // 0.02 degree, 2.22 km.
        MyUtils.updateLocationTable_Accepted(1, app, 12.95, 77.59, reqId);
    }

    /** The driver's position as the timer service keeps it (LocationServiceTimerTest). */
    private void at(double lat, double lon) {
        MyUtils.set_String_sharedPreference_value(app, "fusedlat", String.valueOf(lat));
        MyUtils.set_String_sharedPreference_value(app, "fusedlon", String.valueOf(lon));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the positive button of the newest dialog, then idles the main looper so that work the
     * click posts runs before the caller goes on.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickupScreenShowsTheCustomerCallsNavigatesAndCancels() throws Exception {
        NewRequestMapsActivity a = Robolectric.buildActivity(NewRequestMapsActivity.class).setup().get();
        // The name is shown after a leading newline.
        assertEquals("\nAsha", text(a, R.id.customerName));
        assertEquals("12.97,77.59", text(a, R.id.customerAddress));
        assertEquals("Gate 2", text(a, R.id.pickUpNote));

        a.findViewById(R.id.callBtn).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9123456789", call.getDataString());
        a.findViewById(R.id.navigate).performClick();
        assertEquals("google.navigation:q=12.97,77.59", shadowOf(a).getNextStartedActivity().getDataString());

        ListView drawer = (ListView) a.findViewById(R.id.list_slidermenu);
        // Item 3 of the side menu is the cancel entry; yes confirms it.
        shadowOf(drawer).performItemClick(3);
        yes();
        TestBackend.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(DriverStatusAndWaitingForRequestActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Cancelling puts the request back to WAITING and lists this driver in declined_by.
        assertEquals("WAITING", server.request(reqId).get("state"));
        assertEquals("[" + driverId + "]", server.request(reqId).get("declined_by"));
    }

    @Test
    public void startTripStoresTheRateCardAndTheStartPointAndOpensTheTripScreen() throws Exception {
        // Records an accept point at 12.97, and at() puts the driver there too.
        MyUtils.updateLocationTable_Accepted(1, app, 12.97, 77.59, reqId);
        at(12.97, 77.59);
        NewRequestMapsActivity a = Robolectric.buildActivity(NewRequestMapsActivity.class).setup().get();
        a.findViewById(R.id.startTripBtn).performClick();
        yes();
        TestBackend.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(OnTripMapsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("STARTED", server.request(reqId).get("state"));
        // 2.22 km is 0.02 degree, from the accept point at 12.95 to 12.97.
        assertEquals("2.22", server.request(reqId).get("pick_distance"));
        // Each get call loads a table into its singleton, which the lines below read.
        DatabaseHelper db = new DatabaseHelper(app);
        db.getSlabDetails();
        db.getOffers();
        db.getRateCards();
        db.getLocationDetails();
        // The tariff the backend sent is now stored locally: two slab rows, 15 and 12 per km, an
        // offer value of 1000 and a service tax of 5, the figures the fare comments below use.
        assertEquals("[1, 0]", DataSlabs.getInstance().isSlab.toString());
        assertEquals("[15.0, 12.0]", DataSlabs.getInstance().priceKM.toString());
        assertEquals("[1000.0]", DataOffer.getInstance().percentageOff.toString());
        assertEquals(5f, DataRateCards.getInstance().getServicetax(), 0);
        assertEquals("[12.97]", DataLocations.getInstance().latitude.toString());
        assertTrue(DistanceCalculationSlab.getInstance().perKmPrice);
        assertEquals("13.01", MyUtils.get_String_sharedPreference_value(app, "destination_lat", ""));
        // 19 characters is the length of a yyyy-MM-dd HH:mm:ss stamp, the format endTrip also
        // writes.
        assertEquals(19, MyUtils.get_String_sharedPreference_value(app, "start_time", "").length());
        assertEquals("1", MyUtils.get_String_sharedPreference_value(app, "on_ride_map", ""));
    }

    @Test
    public void startTripNeedsANetworkAndAPosition() throws Exception {
        NewRequestMapsActivity a = Robolectric.buildActivity(NewRequestMapsActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        // With no active network, Start Trip shows the No Internet dialog instead of the
        // confirmation.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.startTripBtn).performClick();
        assertEquals("No Internet  .. ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // With the network back, the confirmed start finds no stored position, because this test
        // never calls at, so the ride is refused.
        shadowOf(cm).setActiveNetworkInfo(up);
        a.findViewById(R.id.startTripBtn).performClick();
        yes();
        assertEquals("Ride not started location is 0", ShadowToast.getTextOfLatestToast());
        // The refusal starts the timer service, and the request stays WAITING with no screen
        // opened.
        assertEquals(LocationServiceTimerTest.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("WAITING", server.request(reqId).get("state"));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    /** Start Trip on the pickup screen; the trip screen that it opens. */
    private OnTripMapsActivity startTrip() throws Exception {
        NewRequestMapsActivity a = Robolectric.buildActivity(NewRequestMapsActivity.class).setup().get();
        a.findViewById(R.id.startTripBtn).performClick();
        yes();
        TestBackend.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The trip screen is built from the pickup screen's intent, so it gets whatever extras the
        // pickup screen passed.
        return Robolectric.buildActivity(OnTripMapsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    /** "End Trip", a trip that started the given minutes ago; the billing screen's intent. */
    private Intent endTrip(OnTripMapsActivity t, int minutes) throws Exception {
        // Backdates start_time by minutes * 60000 ms in the format the screen stores, so the fare
        // sees that many minutes; 10 gives a timetravell starting with 0:10:.
        MyUtils.set_String_sharedPreference_value(app, "start_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(new Date().getTime() - minutes * 60000L)));
        t.findViewById(R.id.endTrpBtn).performClick();
        yes();
        TestBackend.idleUntil(() -> shadowOf(t).peekNextStartedActivity() != null);
        Intent billing = shadowOf(t).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        return billing;
    }

    @Test
    public void endTripPricesTheTripAndOpensTheBillingScreen() throws Exception {
        at(12.97, 77.59);
        Intent billing = endTrip(startTrip(), 10);
        // no path: row 1 base 40; row 2 10 min * 1 + 1 km minimum * 12; offer -10; tax +5 = 57; 50 coins
        assertEquals("57.0", billing.getStringExtra("price"));
        // total is the price less the customer's 50 coins, 57 − 50 = 7, and no coins remain.
        assertEquals("7.0", billing.getStringExtra("total"));
        // Start and end are both at 12.97, so the distance is zero.
        assertEquals("0.0", billing.getStringExtra("distance"));
        assertTrue(billing.getStringExtra("timetravell").startsWith("0:10:"));
        assertEquals("" + reqId, billing.getStringExtra("req_id"));
        assertEquals(0f, MyUtils.get_Float_sharedPreference_value(app, "rem_bob_coin", -1), 0);
        assertEquals("12.97", MyUtils.get_String_sharedPreference_value(app, "billinglat", ""));
        DatabaseHelper db = new DatabaseHelper(app);
        db.getLocationDetails();
        // The trip table holds the start point and the end point, both at 12.97.
        assertEquals("[12.97, 12.97]", DataLocations.getInstance().latitude.toString());
    }

    @Test
    public void billingReportsTheTripAndNeedsARatingBeforeTheFeedback() throws Exception {
        at(12.97, 77.59);
        BillingActivity b = Robolectric.buildActivity(BillingActivity.class, endTrip(startTrip(), 10)).setup().get();
        // The billing screen reports the trip by itself when it comes up, so the test waits for
        // ENDED before checking.
        TestBackend.idleUntil(() -> "ENDED".equals(server.request(reqId).get("state")));
        // One accept point (the one from setUp) and two trip points (start and end), matching the
        // table above.
        assertEquals("1", server.request(reqId).get("accepted_points"));
        assertEquals("2", server.request(reqId).get("trip_points"));
        assertEquals("57.0", server.request(reqId).get("price"));
        assertEquals("0.00 Km", text(b, R.id.distanceTv));

        b.findViewById(R.id.sendBtn).performClick();
        // Sending with no rating is refused with a toast.
        assertEquals("Please Select rating ", ShadowToast.getTextOfLatestToast());
        ((RatingBar) b.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) b.findViewById(R.id.editTextFeedback)).setText(" good ride ");
        b.findViewById(R.id.sendBtn).performClick();
        TestBackend.idleUntil(() -> shadowOf(b).peekNextStartedActivity() != null);
        assertEquals(DriverStatusAndWaitingForRequestActivity.class.getName(),
                shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertEquals("4", server.request(reqId).get("rating"));
        // The feedback is stored trimmed.
        assertEquals("good ride", server.request(reqId).get("feedback"));
    }

    @Test
    public void aRefusedTripReportOffersTryAgain() throws Exception {
        // the backend never heard of this trip's start, so it refuses the report
        Robolectric.buildActivity(BillingActivity.class).setup();
        // The refusal dialog only comes after the backend reply, hence the wait.
        TestBackend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("End trip not completed, please try again", shadowOf(first).getMessage());
        Button tryAgain = first.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Try Again", tryAgain.getText());
        // Try Again sends the report again, and the next refusal shows as a new dialog, not the
        // first one.
        tryAgain.performClick();
        TestBackend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
    }

    @Test
    public void anUnreachableBackendOffersTryAgainAndSendsTheReportOnce() throws Exception {
        // With the backend stopped, every call fails.
        server.stop();
        java.util.List<String> calls = TestBackend.recordCalls();
        Robolectric.buildActivity(BillingActivity.class).setup();
        TestBackend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("End trip not completed, please try again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // After one more idle the recorded list holds exactly two entries, so the failed report
        // was not sent again by itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, calls.size());
    }

    @Test
    public void aFareThatCannotBeWorkedOutKeepsTheTripOpen() throws Exception {
        at(12.97, 77.59);
        OnTripMapsActivity t = startTrip();
        // An empty coin value leaves the fare impossible to work out.
        MyUtils.set_String_sharedPreference_value(app, "customer_bob_coin", "");
        t.findViewById(R.id.endTrpBtn).performClick();
        yes();
        TestBackend.idleUntil(() -> "Fare not calculated, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(t).getNextStartedActivity());
        // The trip screen stays open and starts no billing screen.
        assertEquals(false, t.isFinishing());
    }

    /** A fix on the road: the displacement service records it, the timer service keeps it as the position. */
    private void drive(double lat) {
        // The fix goes through TestPhone to the displacement service, and at() mirrors it as the
        // stored position.
        TestPhone.fix(lat, 77.59, 5);
        at(lat, 77.59);
    }

    @Test
    public void aWholeRideIsPricedByTheTariffThatTheBackendSent() throws Exception {
        // the displacement service, as the accept started it
        ServiceController<LocationServiceDisplacement> service =
                Robolectric.buildService(LocationServiceDisplacement.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Two steps of 0.01 degree from the 12.95 accept point to the pickup at 12.97 make the
        // 2.22 km pick distance.
        drive(12.96);
        drive(12.97);
        OnTripMapsActivity trip = startTrip();
        // Four steps from 12.97 to 13.01 make the 4.44 km trip.
        for (double lat : new double[] {12.98, 12.99, 13.00, 13.01}) {
            drive(lat);
        }
        // 25 minutes gives the 25 min * 1 term of the fare.
        BillingActivity b = Robolectric.buildActivity(BillingActivity.class, endTrip(trip, 25)).setup().get();
        // Stopped once the trip is billed and before the report is checked.
        service.destroy();
        TestBackend.idleUntil(() -> "ENDED".equals(server.request(reqId).get("state")));
        ((RatingBar) b.findViewById(R.id.ratingBar)).setRating(5);
        b.findViewById(R.id.sendBtn).performClick();
        TestBackend.idleUntil(() -> shadowOf(b).peekNextStartedActivity() != null);

        // 0.01 degree of latitude is 1.11 km: 2 steps to the pickup, 4 on the trip (4.44 km).
        // Row 1: the 0-2 km band 2 * 15 + base 40 = 70, leaving 2.44 km; row 2: 25 min * 1 +
        // 2.44 km * 12 = 54.28; offer 1000/100 = 10 off; surcharge 1, service tax 5: 119.28 -> 119.
        // The customer's 50 coins leave 69.
        Map<String, String> ride = server.request(reqId);
        assertEquals("2.22", ride.get("pick_distance"));
        assertEquals("4.44", ride.get("distance"));
        assertEquals("119.0", ride.get("price"));
        assertEquals("69.0", ride.get("total"));
        // All 50 coins are used, so none remain.
        assertEquals("0.0", ride.get("rembob"));
        // Three accept points: 12.95 from setUp and the drives to 12.96 and 12.97; six trip
        // points: the start, the four drives and the end.
        assertEquals("3", ride.get("accepted_points"));
        assertEquals("6", ride.get("trip_points"));
        assertEquals("5", ride.get("rating"));
        assertEquals("4.44 Km", text(b, R.id.distanceTv));
    }
}
