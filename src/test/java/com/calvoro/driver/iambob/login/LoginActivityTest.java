/*
 * Signs in through LoginActivity against a fresh backend started before each test and checks which
 * screen the login button leads to. signIn types the phone, clicks the button and runs the main
 * looper until an activity start is recorded, and it requires the login screen to be finishing by
 * then. Before signing in, the backend is given an approved driver, a driver who is only
 * registered, or no driver.
 */
package com.calvoro.driver.iambob.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import backend.BackendServer;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.TestBackend;
import com.calvoro.driver.iambob.register.DriverRegisterActivity;
import com.calvoro.driver.iambob.register.StaticInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign in from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
    }

    /**
     * Returns the intent that was started. idleUntil fails after 10 s if the click never starts an
     * activity.
     */
    private Intent signIn(String phone) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextPhoneNumber)).setText(phone);
        login.findViewById(R.id.loginButton).performClick();
        TestBackend.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(login.isFinishing());
        // getNextStartedActivity takes the intent that peekNextStartedActivity only looked at.
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void approvedDriverReachesOtpScreen() throws Exception {
        TestBackend.approvedDriver("9876543210");

        Intent next = signIn("9876543210");

        assertEquals(OtpActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9876543210", next.getStringExtra("PHONE"));
        assertEquals("login", next.getStringExtra("TYPE"));
        // By the time the OTP screen was started, the backend had issued a six-digit code for this
        // phone.
        assertTrue(server.otpFor("9876543210").matches("\\d{6}"));
    }

    @Test
    public void unknownPhoneRegistersAndUnapprovedSeesStatus() throws Exception {
        Intent register = signIn("9123456780");
        assertEquals(DriverRegisterActivity.class.getName(), register.getComponent().getClassName());
        // The register screen is built from the same intent LoginActivity sent, so its phone field
        // shows the number typed at login.
        DriverRegisterActivity screen = Robolectric.buildActivity(DriverRegisterActivity.class, register).setup().get();
        assertEquals("9123456780",
                ((EditText) screen.findViewById(R.id.editTextPhoneNumber)).getText().toString());

        TestBackend.registeredDriver("9000000001");
        // A driver who is registered but not approved goes to StaticInfoActivity instead of the
        // OTP screen.
        assertEquals(StaticInfoActivity.class.getName(), signIn("9000000001").getComponent().getClassName());
    }

    @Test
    public void badPhoneShowsFieldErrorAndSendsNothing() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = (EditText) login.findViewById(R.id.editTextPhoneNumber);

        // Blanks alone count as no number.
        phone.setText("   ");
        login.findViewById(R.id.loginButton).performClick();
        // getError returns a CharSequence, or null when no error is set; String.valueOf makes it
        // comparable and turns null into "null" instead of throwing.
        assertEquals("Enter Phone Number", String.valueOf(phone.getError()));

        // Nine digits: a number is there, but it is not valid.
        phone.setText("987654321");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Enter Valid Phone Number", String.valueOf(phone.getError()));

        // After both clicks no ProgressDialog has appeared, no screen has been started and the
        // login screen stays open.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }
}
