/*
 * Drives the driver home screen under Robolectric against a test backend, signed in with one phone
 * number and with a stored position in the fusedlat and fusedlon preferences. Each test builds the
 * screen through home() or an activity controller and acts on a view. It then waits with
 * TestBackend.idleUntil for the backend reply before checking preferences, backend records,
 * started or stopped services, toasts, dialogs and started activities. Preferences written through
 * MyUtils are the state the test and the screen share, so a test sets them before the step that
 * reads them.
 */
package com.calvoro.driver.iambob.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;

import backend.BackendServer;
import bralaza.GcmMessage;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.TestBackend;
import com.calvoro.driver.iambob.TestPhone;
import com.calvoro.driver.iambob.location.LocationServiceTimerTest;
import com.calvoro.driver.iambob.ridemap.NewRequestMapsActivity;
import com.calvoro.driver.iambob.services.CheckIfCancelldeService;
import com.calvoro.driver.iambob.utility.MyUtils;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The home screen: duty switch, own position, code lookup, GPS prompt. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * The phone number used to sign in; server.driver looks the driver up by it.
     */
    private static final String PHONE = "9876543210";
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.signedIn(PHONE);
        app = RuntimeEnvironment.getApplication();
        // Gives every test a stored position; the map test overwrites it after the screen is up.
        MyUtils.set_String_sharedPreference_value(app, "fusedlat", "12.9716");
        MyUtils.set_String_sharedPreference_value(app, "fusedlon", "77.5946");
    }

    /**
     * Runs the full create, start and resume sequence and returns the live activity; each call
     * builds a new screen.
     */
    private DriverStatusAndWaitingForRequestActivity home() {
        return Robolectric.buildActivity(DriverStatusAndWaitingForRequestActivity.class).setup().get();
    }

    @Test
    public void switchTakesTheDriverOnAndOffDuty() throws Exception {
        Switch duty = (Switch) home().findViewById(R.id.mySwitch);
        // Read once and its result dropped before the click; only the read after the click is
        // asserted on.
        TestPhone.startedServices();
        duty.performClick();
        // Waits for the backend reply, which the screen records by saving the toggle preference as
        // true.
        TestBackend.idleUntil(() -> MyUtils.get_boolean_sharedPreference_value(app, "toggal_driver"));
        assertEquals("Active", server.driver(PHONE).get("status"));
        // background_request_check is "1" while on duty; the second test checks that it falls back
        // to "0".
        assertEquals("1", MyUtils.get_String_sharedPreference_value(app, "background_request_check", ""));
        List<String> services = TestPhone.startedServices();
        assertTrue(services.contains(LocationServiceTimerTest.class.getName()));
        assertTrue(services.contains(GcmMessage.class.getName()));

        duty.performClick();
        TestBackend.idleUntil(() -> !MyUtils.get_boolean_sharedPreference_value(app, "toggal_driver"));
        assertEquals("In-Active", server.driver(PHONE).get("status"));
        List<String> stopped = new ArrayList<>();
        // Drains the stopped-service intents Robolectric recorded, until the call returns null,
        // into a list of class names.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.contains(GcmMessage.class.getName()));
        assertTrue(stopped.contains(LocationServiceTimerTest.class.getName()));
    }

    @Test
    public void savedToggleIsRestoredSilentlyAndOnlyReplyOneSavesItOn() throws Exception {
        // A saved toggle, set before the screen exists so that onCreate reads it.
        MyUtils.set_boolean_shared_preference(app, true, "toggal_driver");
        List<String> calls = TestBackend.recordCalls();
        Switch duty = (Switch) home().findViewById(R.id.mySwitch);
        assertTrue(duty.isChecked());
        assertTrue(TestPhone.startedServices().contains(GcmMessage.class.getName()));
        // Lets posted work run, so the absence of update_driver_status shows that restoring the
        // switch sent no status call.
        ShadowLooper.idleMainLooper();
        assertFalse(calls.toString().contains("update_driver_status"));

        // The backend knows no driver with this phone: reply 0 saves the toggle off.
        MyUtils.set_String_sharedPreference_value(app, "driver_phone_number", "9000000001");
        // A second screen over the same preferences, now with a phone number the backend does not
        // know.
        DriverStatusAndWaitingForRequestActivity other = home();
        Switch otherDuty = (Switch) other.findViewById(R.id.mySwitch);
        otherDuty.performClick();
        otherDuty.performClick();
        // Two clicks in a row; the wait ends when exactly one finished call carried
        // driver_status=Active, and then the saved toggle must be off and the background flag "0".
        TestBackend.idleUntil(() -> calls.stream().filter(c -> c.startsWith("done ")
                && c.contains("driver_status=Active")).count() == 1);
        assertFalse(MyUtils.get_boolean_sharedPreference_value(app, "toggal_driver"));
        assertEquals("0", MyUtils.get_String_sharedPreference_value(app, "background_request_check", ""));
    }

    @Test
    public void mapShowsOneRedMarkerAtTheStoredPositionEveryFiveSeconds() {
        DriverStatusAndWaitingForRequestActivity home = home();
        MyUtils.set_String_sharedPreference_value(app, "fusedlat", "13.01");
        MyUtils.set_String_sharedPreference_value(app, "fusedlon", "77.61");
        // Advancing the clock five seconds runs the map refresh, which must read the coordinates
        // written after the screen was built (13.01, 77.61), not the ones from setUp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        List<Marker> markers = ((MapFragment) home.getFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers();
        assertEquals(1, markers.size());
        assertEquals(13.01, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(77.61, markers.get(0).getPosition().longitude, 1e-9);
        // Hue 0 is the red marker hue in the Maps API.
        assertEquals(0f, markers.get(0).getIcon().getHue(), 0f);
    }

    @Test
    public void aScreenFinishedForADriverNotSignedInLeavesNoMapRefreshBehind() {
        // A driver_id of 0 marks the driver as not signed in, so onCreate finishes the screen.
        MyUtils.set_Long_sharedPreference_value(app, "driver_id", 0);
        ActivityController<DriverStatusAndWaitingForRequestActivity> screen =
                Robolectric.buildActivity(DriverStatusAndWaitingForRequestActivity.class).create();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        // After destroy, ten seconds of clock pass; a next task time of zero means nothing is left
        // queued on the main looper, so no refresh outlived the finished screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aCodeLookedUpDuringARideOrWithoutTheBackendOpensNothing() throws Exception {
        DriverStatusAndWaitingForRequestActivity home = home();
        long reqId = server.createRequest(12.98, 77.6, 13.1, 77.7, "Asha", "9123456780", "Gate 2", 5);
        ((EditText) home.findViewById(R.id.passengerCode)).setText(String.valueOf(reqId));
        // on_ride_map "1" marks a ride in progress, so even a valid code must open nothing.
        MyUtils.set_String_sharedPreference_value(app, "on_ride_map", "1");
        List<String> calls = TestBackend.recordCalls();
        home.findViewById(R.id.passengercodebuttton).performClick();
        // Waits for any finished backend call, so the check for a started activity runs after the
        // lookup reply.
        TestBackend.idleUntil(() -> calls.stream().anyMatch(c -> c.startsWith("done ")));
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        // With the backend stopped the same click can only fail, and the screen reports it with a
        // toast instead of opening a screen.
        server.stop();
        home.findViewById(R.id.passengercodebuttton).performClick();
        TestBackend.idleUntil(() -> "The request could not be checked, please try again".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void requestCodeOpensThePickupScreen() throws Exception {
        DriverStatusAndWaitingForRequestActivity home = home();
        // Checked right after the click with no waiting, so the empty field is refused on the
        // spot.
        home.findViewById(R.id.passengercodebuttton).performClick();
        assertEquals("Enter the number", ShadowToast.getTextOfLatestToast());

        long reqId = server.createRequest(12.98, 77.6, 13.1, 77.7, "Asha", "9123456780", "Gate 2", 5);
        ((EditText) home.findViewById(R.id.passengerCode)).setText(String.valueOf(reqId));
        TestPhone.startedServices();
        home.findViewById(R.id.passengercodebuttton).performClick();
        // peek leaves the intent in the queue for the getNext call below.
        TestBackend.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(NewRequestMapsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Opening the pickup screen also starts the cancellation watch, and the request id and the
        // customer name are saved for the screens that follow.
        assertTrue(TestPhone.startedServices().contains(CheckIfCancelldeService.class.getName()));
        assertEquals(reqId, MyUtils.get_Long_sharedPreference_value(app, "customer_id", 0));
        assertEquals("Asha", MyUtils.get_String_sharedPreference_value(app, "customer_nmae", ""));
    }

    @Test
    public void gpsOffOnResumeOrOnAProviderChangeShowsTheGpsDialog() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off before the screen is built, so the resume check itself raises the dialog.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        home();
        AlertDialog onResume = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(onResume.isShowing());
        assertEquals("GPS is off", shadowOf(onResume).getTitle().toString());
        onResume.dismiss();

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A second screen, built with GPS on, so it shows no dialog at resume.
        home();
        // Robolectric sends the provider-change broadcast.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        AlertDialog onChange = ShadowAlertDialog.getLatestAlertDialog();
        // It must be a new dialog, not the dismissed resume one, so the provider-change receiver
        // raised it.
        assertTrue(onChange != onResume && onChange.isShowing());
    }
}
