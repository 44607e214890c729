/*
 * Drives the GcmMessage service under Robolectric against a test backend, with a signed-in,
 * on-duty driver and a stored location fix. requestShown creates a request, creates the service,
 * and waits until the alert dialog shows, then checks what was stored. Each test then either
 * clicks OK, advances the main looper by 20 s to reach the decline on timeout, or runs the polling
 * task by hand. tearDown destroys the service whenever a test built one.
 */
package bralaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.os.Looper;

import backend.BackendServer;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.TestBackend;
import com.calvoro.driver.iambob.TestPhone;
import com.calvoro.driver.iambob.db.DatabaseHelper;
import com.calvoro.driver.iambob.location.LocationDataTest;
import com.calvoro.driver.iambob.ridemap.NewRequestMapsActivity;
import com.calvoro.driver.iambob.services.CheckIfCancelldeService;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** A new request found by polling, accepted with OK or declined by the 20 s timeout. */
@RunWith(RobolectricTestRunner.class)
public class GcmMessageTest {

    private static final String PHONE = "9876543210";
    private BackendServer server;
    private Application app;
    private long driverId;
    private ServiceController<GcmMessage> controller;

    @Before
    public void setUp() throws Exception {
        // A fresh backend for each test; driverId is matched later in the decline and polling
        // URLs.
        server = TestBackend.start();
        driverId = TestBackend.signedIn(PHONE);
        TestBackend.onDuty(PHONE);
        app = RuntimeEnvironment.getApplication();
        TestPhone.alertsReady();
        LocationDataTest.locationData = null;
        // The polling test shows that a fusedlat of "0.0" stops a poll, so a non-zero fix is
        // needed here.
        MyUtils.set_String_sharedPreference_value(app, "fusedlat", "12.9716");
        MyUtils.set_String_sharedPreference_value(app, "fusedlon", "77.5946");
        TestPhone.homeScreenOnTop();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private long requestShown() throws Exception {
        // Its id is what the stored customer_id must then equal.
        long reqId = server.createRequest(12.98, 77.6, 13.1, 77.7, "Asha", "9123456780", "Gate 2", 5);
        // create() runs the service's onCreate, unlike the polling test, which only builds the
        // service.
        controller = Robolectric.buildService(GcmMessage.class).create();
        TestBackend.idleUntil(() -> MyUtils.dialog != null && MyUtils.dialog.isShowing());
        assertTrue(MyUtils.mp.isPlaying());
        // The customer details must be stored, and the cancel check started, before any answer is
        // given.
        assertEquals(reqId, MyUtils.get_Long_sharedPreference_value(app, "customer_id", 0));
        assertEquals("Asha", MyUtils.get_String_sharedPreference_value(app, "customer_nmae", ""));
        assertEquals("Gate 2", MyUtils.get_String_sharedPreference_value(app, "notes", ""));
        assertTrue(TestPhone.startedServices().contains(CheckIfCancelldeService.class.getName()));
        return reqId;
    }

    @Test
    public void okAcceptsTheRequestAndOpensThePickupScreen() throws Exception {
        long reqId = requestShown();
        // OK must start the pickup screen, set pickupdistance, and record one accepted-path row at
        // the stored fix.
        MyUtils.dialog.findViewById(R.id.ok).performClick();
        assertEquals(NewRequestMapsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MyUtils.get_boolean_sharedPreference_value(app, "pickupdistance"));
        assertEquals(1, DatabaseUtils.longForQuery(new DatabaseHelper(app).getReadableDatabase(),
                "select count(*) from locationtable_accepted where req_id = ? and latitude = '12.9716'",
                new String[]{String.valueOf(reqId)}));
        // No decline follows once accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // A decline would have put the request back to WAITING, as the timeout test shows.
        assertEquals("OFFERED", server.request(reqId).get("state"));
    }

    @Test
    public void okWithNoTaskOfTheAppListedLaunchesTheApp() throws Exception {
        requestShown();
        TestPhone.noTaskOfTheAppListed();
        MyUtils.dialog.findViewById(R.id.ok).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("appclose", false));
    }

    @Test
    public void noAnswerIn20sDeclinesTheRequestAndPollingResumes() throws Exception {
        long reqId = requestShown();
        // Recording starts after the dialog is up, so calls.get(0) is the first call after it: the
        // decline.
        List<String> calls = TestBackend.recordCalls();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(MyUtils.dialog != null && MyUtils.dialog.isShowing());
        // The decline completes asynchronously, and clearing dialogopen is what lets polling go
        // on.
        TestBackend.idleUntil(() -> !MyUtils.get_boolean_sharedPreference_value(app, "dialogopen"));
        // The id sits between "&req_id=" and "&", so a longer id that merely starts with it does
        // not match.
        assertTrue(calls.toString(), calls.get(0).contains("cancel_request_rider.php?") && calls.get(0).contains("&req_id=" + reqId + "&"));
        assertEquals("WAITING", server.request(reqId).get("state"));
        // This driver alone has declined, e.g. "[42]" for driverId 42.
        assertEquals("[" + driverId + "]", server.request(reqId).get("declined_by"));
        assertTrue(TestPhone.startedServices().contains(GcmMessage.class.getName()));
    }

    @Test
    public void declineAnsweredOtherThan4KeepsPollingPaused() throws Exception {
        long reqId = requestShown();
        // Cancelled on the server, so the decline is answered with something other than 4.
        server.cancelRequest(reqId);
        List<String> calls = TestBackend.recordCalls();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Waits for the decline's response, recorded as "done ...", and not only for its sending.
        TestBackend.idleUntil(() -> calls.stream().anyMatch(c -> c.startsWith("done ") && c.contains("cancel_request_rider")));
        assertTrue(MyUtils.get_boolean_sharedPreference_value(app, "dialogopen"));
    }

    @Test
    public void pollingIsSkippedWhileADialogIsOpenOrBeforeAFix() throws Exception {
        // Built without create(), so every poll below is run by hand.
        controller = Robolectric.buildService(GcmMessage.class);
        GcmMessage service = controller.get();
        List<String> calls = TestBackend.recordCalls();

        MyUtils.set_boolean_shared_preference(app, true, "dialogopen");
        service.new TimeDisplayTimerTask().run();
        // Runs any queued request, so a poll that was sent would show in calls.
        ShadowLooper.idleMainLooper();
        assertTrue(calls.isEmpty());

        MyUtils.set_boolean_shared_preference(app, false, "dialogopen");
        MyUtils.set_String_sharedPreference_value(app, "fusedlat", "0.0");
        service.new TimeDisplayTimerTask().run();
        ShadowLooper.idleMainLooper();
        assertTrue(calls.isEmpty());

        MyUtils.set_String_sharedPreference_value(app, "fusedlat", "12.9716");
        service.new TimeDisplayTimerTask().run();
        ShadowLooper.idleMainLooper();
        assertTrue(calls.toString(), calls.size() == 1 && calls.get(0).contains("check_new_request.php?driver_id=" + driverId));
    }
}
