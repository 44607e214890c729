/*
 * Drives the OTP screen against the test backend. Each test builds OtpActivity from an intent
 * carrying PHONE and TYPE extras, types a code, clicks, and then waits for the next started
 * activity or dialog. Most tests get their code through the resend helper: it rebuilds the screen
 * from the intent the resend click starts, and server.otpFor then gives the matching OTP. Where a
 * good code leads depends on TYPE and on three saved preference flags. The values verification
 * stores are read back through MyUtils.
 */
package com.calvoro.driver.iambob.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import backend.BackendServer;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.TestBackend;
import com.calvoro.driver.iambob.register.StaticInfoActivity;
import com.calvoro.driver.iambob.request.DriverStatusAndWaitingForRequestActivity;
import com.calvoro.driver.iambob.ridemap.BillingActivity;
import com.calvoro.driver.iambob.ridemap.NewRequestMapsActivity;
import com.calvoro.driver.iambob.ridemap.OnTripMapsActivity;
import com.calvoro.driver.iambob.utility.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Verify the OTP, resend it, and the routing by the saved flags. */
@RunWith(RobolectricTestRunner.class)
public class OtpActivityTest {

    /**
     * Shared by setUp, every helper and the preference checks, so the approved driver, the OTP
     * lookups and the stored phone all refer to the same number.
     */
    private static final String PHONE = "9876543210";
    private BackendServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh backend, and approvedDriver sets PHONE up as an approved driver
        // so a good code can reach the signed-in screens.
        server = TestBackend.start();
        TestBackend.approvedDriver(PHONE);
    }

    /**
     * Builds a screen the way sign-in or registration starts it; setup() runs the lifecycle
     * through resume so the views exist before any click.
     */
    private OtpActivity otpScreen(String type) {
        Intent intent = new Intent(context, OtpActivity.class).putExtra("PHONE", PHONE).putExtra("TYPE", type);
        return Robolectric.buildActivity(OtpActivity.class, intent).setup().get();
    }

    /** Resend: driver_login issues a new OTP and the OTP screen starts again with the same extras. */
    private OtpActivity resend(OtpActivity screen) throws Exception {
        screen.findViewById(R.id.resendOtp).performClick();
        // The resend reply arrives asynchronously, so the test idles until a start is queued; peek
        // leaves the intent queued for the get on the next line.
        TestBackend.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(OtpActivity.class.getName(), again.getComponent().getClassName());
        // The old screen finishes, so the returned screen is a new instance built from the
        // restarted intent, just as the app would show it.
        assertTrue(screen.isFinishing());
        return Robolectric.buildActivity(OtpActivity.class, again).setup().get();
    }

    /**
     * Returns the class name of the screen the app moves to after a verify click; it waits for
     * that start, so it only suits codes the server accepts.
     */
    private String verify(OtpActivity screen, String otp) throws Exception {
        ((EditText) screen.findViewById(R.id.editText)).setText(otp);
        screen.findViewById(R.id.verifyBtn).performClick();
        TestBackend.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signedInDriverVerifiesOtpAndReachesHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextPhoneNumber)).setText(PHONE);
        login.findViewById(R.id.loginButton).performClick();
        TestBackend.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        OtpActivity screen = Robolectric.buildActivity(OtpActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();

        // driver_id is stored as a long, so the server's string id is parsed before the
        // comparison.
        assertEquals(DriverStatusAndWaitingForRequestActivity.class.getName(), verify(screen, server.otpFor(PHONE)));
        assertEquals(PHONE, MyUtils.get_String_sharedPreference_value(context, "driver_phone_number", ""));
        assertEquals(Long.parseLong(server.driver(PHONE).get("id")),
                MyUtils.get_Long_sharedPreference_value(context, "driver_id", 0L));
        assertEquals("1", MyUtils.get_String_sharedPreference_value(context, "driver_login_status", ""));
    }

    @Test
    public void verifiedOtpRoutesByTypeAndSavedFlags() throws Exception {
        // TYPE reg sends a new registrant to the approval-status screen and marks registration,
        // but leaves the login status empty.
        OtpActivity reg = resend(otpScreen("reg"));
        assertEquals(StaticInfoActivity.class.getName(), verify(reg, server.otpFor(PHONE)));
        assertEquals("registered", MyUtils.get_String_sharedPreference_value(context, "driver_reg_status", ""));
        assertEquals(PHONE, MyUtils.get_String_sharedPreference_value(context, "driver_phone_number", ""));
        assertEquals("", MyUtils.get_String_sharedPreference_value(context, "driver_login_status", ""));

        // {feed_back, new_request_map, on_ride_map} -> screen; feedback comes first, then the accepted request
        Object[][] cases = {
                {"1", "1", "1", BillingActivity.class},
                {"0", "1", "1", NewRequestMapsActivity.class},
                {"0", "0", "1", OnTripMapsActivity.class},
        };
        // Every flag is rewritten and a fresh screen is resent before each verify, so no case
        // inherits the previous one's flags or OTP.
        for (Object[] c : cases) {
            MyUtils.set_String_sharedPreference_value(context, "feed_back", (String) c[0]);
            MyUtils.set_String_sharedPreference_value(context, "new_request_map", (String) c[1]);
            MyUtils.set_String_sharedPreference_value(context, "on_ride_map", (String) c[2]);
            OtpActivity screen = resend(otpScreen("login"));
            assertEquals(((Class<?>) c[3]).getName(), verify(screen, server.otpFor(PHONE)));
        }
    }

    @Test
    public void wrongOtpAndUnknownPhoneAreRefused() throws Exception {
        OtpActivity screen = resend(otpScreen("login"));
        String otp = server.otpFor(PHONE);
        ((EditText) screen.findViewById(R.id.editText)).setText(otp.equals("123456") ? "654321" : "123456");
        screen.findViewById(R.id.verifyBtn).performClick();
        // The progress dialog shown during the check stays the latest dialog until the reply
        // brings the error alert, so this waits for the reply itself.
        TestBackend.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The OTP is invalid  .Please try again ...!", shadowOf(dialog).getMessage().toString());
        // A refused code starts no screen and saves no login status.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("", MyUtils.get_String_sharedPreference_value(context, "driver_login_status", ""));

        // The backend has no driver for this phone, so its resend ends in a toast and starts no
        // new screen.
        Intent intent = new Intent(context, OtpActivity.class).putExtra("PHONE", "9000000009").putExtra("TYPE", "login");
        OtpActivity unknown = Robolectric.buildActivity(OtpActivity.class, intent).setup().get();
        unknown.findViewById(R.id.resendOtp).performClick();
        TestBackend.idleUntil(() -> "Otp not Generated..".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }

    @Test
    public void fieldChecksStopAtTheFirstBadField() {
        OtpActivity screen = otpScreen("login");
        EditText phone = (EditText) screen.findViewById(R.id.editPhone);
        EditText otp = (EditText) screen.findViewById(R.id.editText);
        assertEquals(PHONE, phone.getText().toString());

        // A phone of only a space is reported as missing, not as too short.
        phone.setText(" ");
        otp.setText("123456");
        screen.findViewById(R.id.verifyBtn).performClick();
        assertEquals("Enter Phone Number", String.valueOf(phone.getError()));

        // Nine digits passes the empty check but fails the length check, so the error text
        // changes.
        phone.setText("987654321");
        screen.findViewById(R.id.verifyBtn).performClick();
        assertEquals("Enter Valid Phone number", String.valueOf(phone.getError()));

        phone.setText(PHONE);
        // With a valid ten-digit phone the checks move on to the code, and five digits is one
        // short of the six an OTP has.
        otp.setText("12345");
        screen.findViewById(R.id.verifyBtn).performClick();
        assertEquals("Enter Valid OTP number", String.valueOf(otp.getError()));

        // No progress dialog was shown, so none of the refused clicks reached the request step.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
    }
}
