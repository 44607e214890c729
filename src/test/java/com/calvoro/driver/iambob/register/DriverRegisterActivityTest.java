/*
 * Tests registration against the test backend, with the screen started for a phone the way sign-in
 * starts it. A valid submit either creates the driver and moves on to the OTP screen with TYPE
 * reg, or, for a phone that is already registered, saves the registration preferences and returns
 * to sign-in. In both cases the register screen finishes. Invalid input is checked field by field:
 * each click should flag only the first bad field and send nothing.
 */
package com.calvoro.driver.iambob.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import backend.BackendServer;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.TestBackend;
import com.calvoro.driver.iambob.login.LoginActivity;
import com.calvoro.driver.iambob.login.OtpActivity;
import com.calvoro.driver.iambob.utility.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, started as the sign-in screen starts it for an unknown phone. */
@RunWith(RobolectricTestRunner.class)
public class DriverRegisterActivityTest {

    private BackendServer server;
    /**
     * Rebuilt in setUp for each test; the field-check test replaces it with a screen started
     * without extras.
     */
    private DriverRegisterActivity screen;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DriverRegisterActivity.class)
                .putExtra("PHONE", "9123456780");
        screen = Robolectric.buildActivity(DriverRegisterActivity.class, intent).setup().get();
    }

    private EditText field(int id) {
        return (EditText) screen.findViewById(id);
    }

    private Intent register(String name, String email) throws Exception {
        field(R.id.editTextFname).setText(name);
        field(R.id.editTextEmail).setText(email);
        screen.findViewById(R.id.regButton).performClick();
        // The submit reply is asynchronous, so the test waits for the next start before checking
        // that the screen has finished.
        TestBackend.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void newDriverReachesOtpScreen() throws Exception {
        Intent next = register("Asha", "asha@example.com");

        assertEquals(OtpActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9123456780", next.getStringExtra("PHONE"));
        assertEquals("reg", next.getStringExtra("TYPE"));
        assertEquals("Asha", server.driver("9123456780").get("name"));
        assertEquals("asha@example.com", server.driver("9123456780").get("email"));
        // The server issued a six-digit OTP for the new phone, the code the OTP screen will later
        // verify.
        assertTrue(server.otpFor("9123456780").matches("\\d{6}"));
    }

    @Test
    public void knownPhoneSavesStatusAndGoesToSignIn() throws Exception {
        // The phone is registered before the submit, so the backend reports it as existing.
        TestBackend.registeredDriver("9123456780");

        Intent next = register("Asha", "asha@example.com");

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(" Already exists..  ", ShadowToast.getTextOfLatestToast());
        assertEquals("registered", MyUtils.get_String_sharedPreference_value(screen, "driver_reg_status", ""));
        assertEquals("9123456780", MyUtils.get_String_sharedPreference_value(screen, "driver_phone_number", ""));
        // The phone field is cleared after the existing-phone reply, and the backend keeps the
        // earlier record's name rather than the one submitted.
        assertEquals("", field(R.id.editTextPhoneNumber).getText().toString());
        assertEquals("Ravi", server.driver("9123456780").get("name"));
    }

    @Test
    public void fieldChecksStopAtTheFirstBadField() {
        // Opened without a phone, the screen starts with the phone field empty.
        screen = Robolectric.buildActivity(DriverRegisterActivity.class).setup().get();
        assertEquals("", field(R.id.editTextPhoneNumber).getText().toString());
        // Each case gives valid values to the fields checked before the bad one, so the expected
        // error belongs to the first failing check, in name, email, phone order.
        Object[][] cases = {
                {" ", "a@b.com", "9123456780", R.id.editTextFname, "Enter First name"},
                {"Asha", " ", "9123456780", R.id.editTextEmail, "Enter Email id"},
                {"Asha", "asha@example", "9123456780", R.id.editTextEmail, "Invalid Email Address"},
                {"Asha", "a@b.com", "", R.id.editTextPhoneNumber, "Enter Phone Number"},
                {"Asha", "a@b.com", "912345678", R.id.editTextPhoneNumber, "Enter Valid Phone Number"},
        };
        for (Object[] c : cases) {
            // Errors left from the previous case are cleared, so the assertion sees only what this
            // click set.
            for (int id : new int[] {R.id.editTextFname, R.id.editTextEmail, R.id.editTextPhoneNumber}) {
                field(id).setError(null);
            }
            field(R.id.editTextFname).setText((String) c[0]);
            field(R.id.editTextEmail).setText((String) c[1]);
            field(R.id.editTextPhoneNumber).setText((String) c[2]);
            screen.findViewById(R.id.regButton).performClick();
            assertEquals(c[4], String.valueOf(field((Integer) c[3]).getError()));
        }
        // After the last case the latest toast is the valid-phone prompt.
        assertEquals("Please Enter Valid Phone Number", ShadowToast.getTextOfLatestToast());
        // No progress dialog means none of the rejected submits reached the backend.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
    }
}
