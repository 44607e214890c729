/*
 * Tests the per-day ride summary screen against the test backend. Rides are first finished through
 * the same endpoints the ride screens call, then MyStatus is opened, dates are chosen through
 * MyCustomeDatePicker, and the find button reloads the list. Each date pick runs the picker as its
 * own activity, and the test hands its result back by hand. Day rows are read through the
 * adapter's group and child views. Opening a day's detail starts MyRidesActivity, whose table is
 * reached by walking the view tree. Some tests feed JSON straight into the screen to check parsing
 * and totals without the network.
 */
package com.calvoro.driver.iambob.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.TextView;

import backend.BackendServer;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.TestBackend;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.io.InputStream;
import java.net.URL;
import java.lang.reflect.Method;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyStatusTest {

    private BackendServer server;
    private long driverId;
    /**
     * Read once per test instance; every ride day and expected date is derived from it, so they
     * agree with what the screen treats as today.
     */
    private final LocalDate today = LocalDate.now();

    @Before
    public void setUp() throws Exception {
        // Aligns Robolectric's controllable clock with the real one, so the date the screen
        // computes for today matches the today field.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock: today
        server = TestBackend.start();
        // signedIn returns the driver id that the ride start call needs.
        driverId = TestBackend.signedIn("9876543210");
    }

    /** A ride started and reported as NewRequestMapsActivity and BillingActivity send them. */
    private void finishRide(LocalDate day, String time, String distance, String price, String coins, String rembob)
            throws Exception {
        // The coins count goes into the request as an int, so coins must be a whole-number string.
        long req = server.createRequest(12.97, 77.59, 12.99, 77.61, "Asha", "9000000001", "", Integer.parseInt(coins));
        // The ride is started before it is updated, the order in which the app's ride screens send
        // these two calls.
        call("start_ride_x.php?req_id=" + req + "&pick_distance=0.4&lat=12.97&driver_id=" + driverId + "&lon=77.59");
        // Start and end are the same moment, the day joined to the time by an encoded space (%20);
        // distance is sent as both distance and km_distance, and price also serves as the total.
        call("update_request_info_new_z.php?req_id=" + req + "&distance=" + distance + "&lat=12.99&min_distance=0"
                + "&km_distance=" + distance + "&price=" + price + "&duration=20&start_time=" + day + "%20" + time
                + "&end_time=" + day + "%20" + time + "&bobcoins=" + coins + "&total=" + price + "&rembob=" + rembob
                + "&lon=77.61&accepted_to_start=[]&start_to_end=[]");
    }

    private void call(String endpoint) throws Exception {
        // The body is read in full so the call has been answered before the test moves on;
        // try-with-resources closes the stream either way.
        try (InputStream in = new URL(server.baseUrl() + endpoint).openStream()) {
            in.readAllBytes();
        }
    }

    /**
     * Zero-padded day-month-year, the form the picker writes back: 5 March of year Y gives
     * 05-03-Y.
     */
    private static String dmy(LocalDate d) {
        return String.format("%02d-%02d-%d", d.getDayOfMonth(), d.getMonthValue(), d.getYear());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private MyStatus open() throws Exception {
        MyStatus status = Robolectric.buildActivity(MyStatus.class).setup().get();
        // The adapter is set when the first load's reply arrives, so its appearance marks the
        // initial list as ready.
        TestBackend.idleUntil(() -> status.myExpandableListAdapter != null);
        return status;
    }

    /** Taps a date field, sets the picker to the day and presses Done (or Cancel when day is null). */
    private void pick(MyStatus status, int field, LocalDate day) {
        status.findViewById(field).performClick();
        ShadowActivity shadow = shadowOf(status);
        // The tap starts the picker for a result; that intent is kept so the picker is built from
        // it and its result is returned against the same request.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        ActivityController<MyCustomeDatePicker> c = Robolectric.buildActivity(MyCustomeDatePicker.class, started.intent).setup();
        MyCustomeDatePicker picker = c.get();
        // A null day stands for Cancel; otherwise the DatePicker is set with a zero-based month
        // (getMonthValue() - 1) before Done is clicked.
        if (day == null) {
            picker.findViewById(R.id.cancel).performClick();
        } else {
            ((DatePicker) picker.findViewById(R.id.DatePicker01)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
            picker.findViewById(R.id.done).performClick();
        }
        // Robolectric does not carry results between activities that were built separately, so the
        // picker's result code and data are delivered to MyStatus here.
        shadow.receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** MyRidesActivity's table: layout > ScrollView > HorizontalScrollView > TableLayout. */
    private static ViewGroup table(MyRidesActivity rides) {
        // Each getChildAt(0) goes down one level of the nesting given in the Javadoc; if that
        // nesting changes, every table lookup breaks.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) rides.findViewById(R.id.layout))
                .getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    private void openDay(MyStatus status, int group) {
        ExpandableListView list = status.expandableList;
        // A child has a flat list position only while its group is expanded, so the group is
        // expanded before the click on child 0 opens the day's detail.
        list.expandGroup(group);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
    }

    // Rides finished through the backend, listed by day with the totals; a day's detail opens its rides.
    @Test
    public void findListsTheRidesByDayWithTotalsAndADayOpensItsRides() throws Exception {
        // Three rides over two days, one three days back and two today, so the list should show
        // two groups in date order.
        LocalDate earlier = today.minusDays(3);
        finishRide(earlier, "10:00:00", "5.5", "120", "10", "4");
        finishRide(today, "09:00:00", "3", "80", "0", "0");
        finishRide(today, "11:00:00", "2.5", "61", "5", "0");
        MyStatus status = open();

        // Both picks go through the picker and the result path, so the fields hold what the screen
        // writes back, zero-padded.
        pick(status, R.id.startdate, earlier);
        pick(status, R.id.enddate, today);
        assertEquals(dmy(earlier), status.startDate.getText().toString());
        status.findViewById(R.id.find).performClick();
        // The find reply is asynchronous; two groups is the first state that reflects the new
        // range.
        TestBackend.idleUntil(() -> status.myExpandableListAdapter.getGroupCount() == 2);

        MyExpandableListAdapter days = status.myExpandableListAdapter;
        ViewGroup list = status.expandableList;
        View first = days.getGroupView(0, false, null, list);
        assertEquals(earlier.toString(), text(first, R.id.dateVale));
        assertEquals("1", text(first, R.id.rideValue));
        View second = days.getGroupView(1, false, null, list);
        assertEquals(today.toString(), text(second, R.id.dateVale));
        assertEquals("2", text(second, R.id.rideValue));
        // Today's detail sums its two rides: distance 3 + 2.5 = 5.5, amount 80 + 61 = 141, coins 0
        // + 5 = 5.
        View detail = days.getChildView(1, 0, true, null, list);
        assertEquals("5.5", text(detail, R.id.distanceValue));
        assertEquals("141", text(detail, R.id.totalAmountValue));
        assertEquals("40", text(detail, R.id.incentiveValue));
        assertEquals("5", text(detail, R.id.bobcoinValue));
        assertEquals(View.VISIBLE, status.findViewById(R.id.totalLayout).getVisibility());
        // Range totals cover all three rides: 1 + 2 = 3 rides, distance 5.5 + 3 + 2.5 = 11, amount
        // 120 + 80 + 61 = 261.
        assertEquals("3", text(status.getWindow().getDecorView(), R.id.totalridesvalue));
        assertEquals("11", text(status.getWindow().getDecorView(), R.id.totaldistance));
        assertEquals("261", text(status.getWindow().getDecorView(), R.id.totalamountvalue));
        assertEquals("11", text(status.getWindow().getDecorView(), R.id.totalbobcoinvalue));
        assertEquals("71", text(status.getWindow().getDecorView(), R.id.salaryDueValue));

        // Group 1 is today, and the click on its detail starts MyRidesActivity for that day's
        // rides.
        openDay(status, 1);
        Intent next = shadowOf(status).getNextStartedActivity();
        assertEquals(MyRidesActivity.class.getName(), next.getComponent().getClassName());
        MyRidesActivity rides = Robolectric.buildActivity(MyRidesActivity.class, next).setup().get();
        ViewGroup table = table(rides);
        assertEquals(4, table.getChildCount()); // line, heading, two rides
        // Row 3 is the later of today's rides, read in column order: its position 2, the start
        // time, distance, amount and coins.
        String[] want = {"2", today + " 11:00:00", "2.5", "61", "5"};
        ViewGroup row = (ViewGroup) table.getChildAt(3);
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i], ((TextView) row.getChildAt(i)).getText().toString());
        }

        // A rides reply for the day shows its summary and replaces the table, not adds a second.
        new MyRidesActivity.RidesResponseListener(rides).onResponse(new JSONObject().put("success", 1)
                .put("myrides", rides.myRidesJsonArray).put("count_rides", "2").put("sum_distance", "5.5")
                .put("sum_amount", "141").put("sum_bob_coins_used", "5").put("hours", "2").put("avg_rating", "4"));
        // The reply reuses the screen's own myRidesJsonArray, so the rows it draws are the same
        // ones already shown.
        assertEquals("2", text(rides.getWindow().getDecorView(), R.id.txRides));
        assertEquals("Avg. Rating: 4", text(rides.getWindow().getDecorView(), R.id.txRating));
        assertEquals(1, ((ViewGroup) rides.findViewById(R.id.layout)).getChildCount());
        assertEquals(4, table(rides).getChildCount());
    }

    // The start defaults to this week's Sunday (d-M-yyyy), the end to today (dd-MM-yyyy); the first load uses them.
    @Test
    public void defaultDatesRunFromSundayToTodayAndTheFirstLoadUsesThem() throws Exception {
        // previousOrSame keeps today when today is a Sunday, giving a week that starts on Sunday.
        LocalDate sunday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        // The Saturday before that Sunday lies outside the default range, so only the Sunday ride
        // should load.
        finishRide(sunday.minusDays(1), "23:00:00", "4", "90", "0", "0");
        finishRide(sunday, "08:00:00", "2", "50", "0", "0");
        MyStatus status = open();

        assertEquals(sunday.getDayOfMonth() + "-" + sunday.getMonthValue() + "-" + sunday.getYear(),
                status.startDate.getText().toString());
        assertEquals(dmy(today), status.endDate.getText().toString());
        // One group shows that the first automatic load already used the default range and left
        // out the earlier ride.
        assertEquals(1, status.myExpandableListAdapter.getGroupCount());
        assertEquals(sunday.toString(), text(status.myExpandableListAdapter.getGroupView(0, false, null, status.expandableList), R.id.dateVale));
    }

    // A picked date comes back as dd-MM-yyyy, is sent as yyyy-MM-dd, and bounds the end picker from below.
    @Test
    public void pickedDatesAreConvertedForTheBackendAndBoundTheEndPicker() throws Exception {
        finishRide(today, "09:00:00", "3", "80", "0", "0");
        MyStatus status = open();
        // A day in the previous year stays earlier than today, and its single-digit day and month
        // show the zero padding.
        LocalDate march5 = LocalDate.of(today.getYear() - 1, 3, 5);
        pick(status, R.id.startdate, march5);
        assertEquals("05-03-" + march5.getYear(), status.startDate.getText().toString());
        // dateConvert accepts both the padded field text and the unpadded form, and gives
        // yyyy-MM-dd either way.
        assertEquals(march5.toString(), MyUtils.dateConvert(status.startDate.getText().toString()));
        assertEquals(march5.toString(), MyUtils.dateConvert("5-3-" + march5.getYear()));

        status.findViewById(R.id.enddate).performClick();
        Intent started = shadowOf(status).getNextStartedActivityForResult().intent;
        MyCustomeDatePicker picker = Robolectric.buildActivity(MyCustomeDatePicker.class, started).setup().get();
        // The end picker's minimum is local midnight of the start date in milliseconds, so days
        // before the chosen start cannot be picked.
        long midnight = march5.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(midnight, ((DatePicker) picker.findViewById(R.id.DatePicker01)).getMinDate());
    }

    // Cancelling either picker leaves both dates as they were.
    @Test
    public void aCancelledPickLeavesTheDatesAlone() throws Exception {
        finishRide(today, "09:00:00", "3", "80", "0", "0");
        MyStatus status = open();
        // Both fields are captured after the first load, so any change made by the cancelled picks
        // would show.
        String start = status.startDate.getText().toString(), end = status.endDate.getText().toString();
        pick(status, R.id.startdate, null);
        pick(status, R.id.enddate, null);
        assertEquals(start, status.startDate.getText().toString());
        assertEquals(end, status.endDate.getText().toString());
    }

    // A day that fails to parse is left out of both the rows and the ride arrays, so each detail
    // opens its own day; a day without rides opens nothing.
    @Test
    public void aBadDayIsSkippedInBothListsAndEachDetailOpensItsOwnDay() throws Exception {
        finishRide(today, "09:00:00", "3", "80", "0", "0");
        MyStatus status = open();
        // The three days share the same summary fields; only the second and third carry a bonus,
        // and only the second has a ride.
        String ride = "{\"date\":\"2026-01-02 10:00:00\",\"distance\":\"7\",\"amount\":\"150\",\"bob_coins_used\":\"2\"}";
        String day = "\"hours\":\"1\",\"count_rides\":\"1\",\"sum_distance\":\"7\",\"sum_amount\":\"150\","
                + "\"sum_bob_coins_used\":\"2\",\"avg_rating\":\"0\"";
        JSONArray days = new JSONArray("[{\"date\":\"2026-01-01\"," + day + ",\"myrides\":[]},"
                + "{\"date\":\"2026-01-02\"," + day + ",\"bonus\":\"20\",\"myrides\":[" + ride + "]},"
                + "{\"date\":\"2026-01-03\"," + day + ",\"bonus\":\"0\",\"myrides\":[]}]");
        // storeData is private, so it is called by reflection on the open screen, bypassing the
        // network.
        Method store = MyStatus.class.getDeclaredMethod("storeData", JSONArray.class);
        store.setAccessible(true);
        store.invoke(status, days);

        // The first day, the only one with no bonus field, is the one left out, so the second day
        // becomes group 0 and the third becomes group 1.
        assertEquals(2, status.myExpandableListAdapter.getGroupCount());
        assertEquals("2026-01-02", text(status.myExpandableListAdapter.getGroupView(0, false, null, status.expandableList), R.id.dateVale));
        openDay(status, 0);
        Intent next = shadowOf(status).getNextStartedActivity();
        MyRidesActivity rides = Robolectric.buildActivity(MyRidesActivity.class, next).setup().get();
        // Row 2 is the first ride after the line and heading rows, and column 3 is its amount, so
        // 150 shows that group 0 opened the second day's rides.
        assertEquals("150", ((TextView) ((ViewGroup) table(rides).getChildAt(2)).getChildAt(3)).getText().toString());
        openDay(status, 1);
        // The third day has an empty ride list, so its detail click starts nothing.
        assertNull(shadowOf(status).getNextStartedActivity());
    }

    // Totals: a range without rides hides them with a toast; an element that is no object is skipped.
    @Test
    public void theTotalsRow() throws Exception {
        finishRide(today, "09:00:00", "3", "80", "0", "0");
        MyStatus status = open();
        assertEquals(View.VISIBLE, status.findViewById(R.id.totalLayout).getVisibility());
        // No ride in this test falls twenty days back, so the find returns none.
        LocalDate empty = today.minusDays(20);
        pick(status, R.id.startdate, empty);
        pick(status, R.id.enddate, empty);
        status.findViewById(R.id.find).performClick();
        TestBackend.idleUntil(() -> "No Rides Available".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, status.findViewById(R.id.totalLayout).getVisibility());

        // The second element is a plain string, not an object, and the values from the first
        // element still show.
        status.setTotalValue(new JSONArray("[{\"hours\":\"2.00\",\"count_rides\":\"4\",\"sum_distance\":\"9\","
                + "\"sum_amount\":\"300\",\"sum_bob_coins_used\":\"6\",\"avg_rating\":\"4.5\",\"pay_due\":\"86\"},"
                + "\"no totals\"]"));
        View root = status.getWindow().getDecorView();
        assertEquals("2.00", text(root, R.id.totalloginhours));
        assertEquals("4.5", text(root, R.id.totalratingvalue));
        assertEquals("86", text(root, R.id.salaryDueValue));
    }
}
