/*
 * Tests the watch that asks the backend whether the held request, stored as customer_id, was
 * cancelled. On a cancel, the service shows the shared dialog in MyUtils.cdialog with the jingle
 * in MyUtils.cmp, and OK or a 20-second wait closes it and opens the home screen. Tests either
 * create the service and let it run, or build it uncreated and run its timer task by hand to
 * control each check. tearDown destroys any service a test built.
 */
package com.calvoro.driver.iambob.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendServer;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.TestBackend;
import com.calvoro.driver.iambob.TestPhone;
import com.calvoro.driver.iambob.request.DriverStatusAndWaitingForRequestActivity;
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

/** The cancellation watch on the request the driver holds. */
@RunWith(RobolectricTestRunner.class)
public class CheckIfCancelldeServiceTest {

    private static final String PHONE = "9876543210";
    private BackendServer server;
    private Application app;
    private long reqId;
    /**
     * Set only by the tests that build the service; tearDown destroys it when it is set.
     */
    private ServiceController<CheckIfCancelldeService> controller;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.signedIn(PHONE);
        app = RuntimeEnvironment.getApplication();
        TestPhone.alertsReady();
        TestPhone.homeScreenOnTop();
        // The request the driver holds, as polling, a push or a code lookup leaves it.
        reqId = server.createRequest(12.98, 77.6, 13.1, 77.7, "Asha", "9123456780", "", 5);
        // The service reads the held request id from customer_id.
        MyUtils.set_Long_sharedPreference_value(app, "customer_id", reqId);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The cancel alert, raised by this service or by a "cancel" push: jingle, text, and OK opens the home screen. */
    static void cancelAlertShownAndOkGoesHome(Application app) throws Exception {
        // Waits until the dialog exists and is showing; the jingle must be playing at that point.
        TestBackend.idleUntil(() -> MyUtils.cdialog != null && MyUtils.cdialog.isShowing());
        assertTrue(MyUtils.cmp.isPlaying());
        assertEquals("Sorry .. Request has been cancelled....!",
                ((TextView) MyUtils.cdialog.findViewById(R.id.receipt_id)).getText().toString());
        // OK opens the home screen and clears the shared dialog reference.
        MyUtils.cdialog.findViewById(R.id.ok).performClick();
        assertEquals(DriverStatusAndWaitingForRequestActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(MyUtils.cdialog);
    }

    @Test
    public void cancelledRequestShowsTheDialogAndOkGoesHome() throws Exception {
        server.cancelRequest(reqId);
        // The request is cancelled before the service is created, so the first check finds it.
        controller = Robolectric.buildService(CheckIfCancelldeService.class).create();
        cancelAlertShownAndOkGoesHome(app);
        // OK also resets new_req_arrived to "0".
        assertEquals("0", MyUtils.get_String_sharedPreference_value(app, "new_req_arrived", ""));
    }

    @Test
    public void okWithNoTaskOfTheAppListedLaunchesTheApp() throws Exception {
        TestPhone.noTaskOfTheAppListed();
        server.cancelRequest(reqId);
        controller = Robolectric.buildService(CheckIfCancelldeService.class).create();
        TestBackend.idleUntil(() -> MyUtils.cdialog != null && MyUtils.cdialog.isShowing());
        MyUtils.cdialog.findViewById(R.id.ok).performClick();
        // With no task of the app listed, the home screen is launched with appclose set to true.
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("appclose", false));
    }

    @Test
    public void replyZeroChangesNothingAndTheDialogGoesHomeAfter20s() throws Exception {
        // Built but not created, so nothing runs by itself; each check is a TimeDisplayTimerTask
        // run by hand.
        controller = Robolectric.buildService(CheckIfCancelldeService.class);
        CheckIfCancelldeService service = controller.get();
        List<String> calls = TestBackend.recordCalls();
        service.new TimeDisplayTimerTask().run();
        // Waits for the finished call about this request; a request that is not cancelled shows no
        // dialog.
        TestBackend.idleUntil(() -> calls.stream().anyMatch(c -> c.startsWith("done ") && c.contains("req_id=" + reqId)));
        assertNull(MyUtils.cdialog);

        server.cancelRequest(reqId);
        service.new TimeDisplayTimerTask().run();
        TestBackend.idleUntil(() -> MyUtils.cdialog != null && MyUtils.cdialog.isShowing());
        // While the dialog is open the watch does not ask again.
        calls.clear();
        service.new TimeDisplayTimerTask().run();
        ShadowLooper.idleMainLooper();
        assertTrue(calls.isEmpty());

        // Twenty seconds with no OK close the dialog by themselves, clear the
        // dialogopen_checkifcancel flag and open the home screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(MyUtils.cdialog);
        assertFalse(MyUtils.get_boolean_sharedPreference_value(app, "dialogopen_checkifcancel"));
        assertEquals(DriverStatusAndWaitingForRequestActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
