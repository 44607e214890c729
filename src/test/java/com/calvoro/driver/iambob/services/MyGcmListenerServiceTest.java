package com.calvoro.driver.iambob.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import backend.BackendServer;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.TestBackend;
import com.calvoro.driver.iambob.TestPhone;
import com.calvoro.driver.iambob.ridemap.NewRequestMapsActivity;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A "request" or a "cancel" push. */
@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    private static final String PHONE = "9876543210";
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.signedIn(PHONE);
        app = RuntimeEnvironment.getApplication();
        TestPhone.alertsReady();
        TestPhone.homeScreenOnTop();
    }

    /** The push as the phone delivers it: to the service the manifest names for the push action. */
    private ServiceController<MyGcmListenerService> push(String message) throws Exception {
        return Robolectric.buildService(MyGcmListenerService.class, pushIntent(message)).create().startCommand(0, 1);
    }

    private Intent pushIntent(String message) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        String service = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        assertEquals(MyGcmListenerService.class.getName(), service);
        return intent.putExtra("from", "000000000000").putExtra("message", message);
    }

    @Test
    public void requestPushShowsTheAcceptDialogAndOkOpensThePickupScreen() throws Exception {
        long reqId = server.createRequest(12.98, 77.6, 13.1, 77.7, "Asha", "9123456780", "Gate 2", 5);
        push(server.pushMessage(reqId));
        TestBackend.idleUntil(() -> MyUtils.dialog != null && MyUtils.dialog.isShowing());
        assertTrue(MyUtils.mp.isPlaying());
        assertEquals(reqId, MyUtils.get_Long_sharedPreference_value(app, "customer_id", 0));
        assertEquals("Asha", MyUtils.get_String_sharedPreference_value(app, "customer_nmae", ""));
        MyUtils.dialog.findViewById(R.id.ok).performClick();
        assertEquals(NewRequestMapsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachRequestPushIsCheckedAndSavedWithItsOwnPayload() throws Exception {
        long open = server.createRequest(12.98, 77.6, 13.1, 77.7, "Asha", "9123456780", "", 5);
        long cancelled = server.createRequest(12.99, 77.6, 13.1, 77.7, "Ravi", "9123456781", "", 5);
        server.cancelRequest(cancelled);
        List<String> calls = TestBackend.recordCalls();
        push(server.pushMessage(open)).withIntent(pushIntent(server.pushMessage(cancelled))).startCommand(0, 2);
        TestBackend.idleUntil(() -> calls.stream().filter(c -> c.startsWith("done ")).count() == 2);
        TestBackend.idleUntil(() -> MyUtils.dialog != null && MyUtils.dialog.isShowing());
        assertEquals(open, MyUtils.get_Long_sharedPreference_value(app, "customer_id", 0));
        assertEquals("Asha", MyUtils.get_String_sharedPreference_value(app, "customer_nmae", ""));
    }

    @Test
    public void okOnEitherAlertWithNoTaskOfTheAppListedLaunchesTheApp() throws Exception {
        TestPhone.noTaskOfTheAppListed();
        push(server.pushMessage(server.createRequest(12.98, 77.6, 13.1, 77.7, "Asha", "9123456780", "", 5)));
        TestBackend.idleUntil(() -> MyUtils.dialog != null && MyUtils.dialog.isShowing());
        MyUtils.dialog.findViewById(R.id.ok).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("appclose", false));
        push("{\"type\":\"cancel\"}");
        TestBackend.idleUntil(() -> MyUtils.cdialog != null && MyUtils.cdialog.isShowing());
        MyUtils.cdialog.findViewById(R.id.ok).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("appclose", false));
    }

    @Test
    public void cancelPushShowsTheCancelDialogAndOkGoesHome() throws Exception {
        push("{\"type\":\"cancel\"}");
        CheckIfCancelldeServiceTest.cancelAlertShownAndOkGoesHome(app);
    }

    @Test
    public void requestPushForACancelledRequestShowsNothing() throws Exception {
        long reqId = server.createRequest(12.98, 77.6, 13.1, 77.7, "Asha", "9123456780", "", 5);
        server.cancelRequest(reqId);
        List<String> calls = TestBackend.recordCalls();
        push(server.pushMessage(reqId));
        TestBackend.idleUntil(() -> calls.stream().anyMatch(c -> c.startsWith("done ") && c.contains("check_if_cancelled")));
        assertNull(MyUtils.dialog);
        assertEquals(0, MyUtils.get_Long_sharedPreference_value(app, "customer_id", 0));
    }
}
