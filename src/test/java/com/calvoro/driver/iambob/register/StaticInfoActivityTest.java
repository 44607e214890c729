/*
 * Tests the approval-status screen against the test backend, for a registered driver whose phone
 * is saved the way registration leaves it. The button label shows that the status reply has
 * arrived: Update while approval is pending, Start your Rides once the driver is approved.
 * Pressing the button finishes the screen and starts either a fresh status screen or the
 * ride-request screen. The status messages are shown as one numbered text.
 */
package com.calvoro.driver.iambob.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.BackendServer;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.TestBackend;
import com.calvoro.driver.iambob.request.DriverStatusAndWaitingForRequestActivity;
import com.calvoro.driver.iambob.utility.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The approval-status screen, with the phone saved as registration leaves it. */
@RunWith(RobolectricTestRunner.class)
public class StaticInfoActivityTest {

    private static final String PHONE = "9123456780";
    private BackendServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.registeredDriver(PHONE);
        // The screen is started without a phone extra, so the saved phone is what identifies the
        // driver here.
        MyUtils.set_String_sharedPreference_value(context, "driver_phone_number", PHONE);
    }

    private StaticInfoActivity statusScreen(Intent intent, String button) throws Exception {
        StaticInfoActivity screen = Robolectric.buildActivity(StaticInfoActivity.class, intent).setup().get();
        Button next = (Button) screen.findViewById(R.id.button);
        // Waiting on the label rather than on a fixed time ties the test to the status reply
        // itself.
        TestBackend.idleUntil(() -> next.getText().toString().equals(button));
        return screen;
    }

    private Intent press(StaticInfoActivity screen) {
        screen.findViewById(R.id.button).performClick();
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void pendingDriverUpdatesUntilApprovedThenStartsRides() throws Exception {
        StaticInfoActivity pending = statusScreen(null, "Update");
        // While approval is pending, the button restarts the status screen, so a later approval
        // can be picked up.
        Intent reload = press(pending);
        assertEquals(StaticInfoActivity.class.getName(), reload.getComponent().getClassName());

        // The approval happens between the two screens, and the reloaded intent then shows the
        // approved state.
        server.approveDriver(PHONE);
        StaticInfoActivity approved = statusScreen(reload, "Start your Rides");
        assertEquals(DriverStatusAndWaitingForRequestActivity.class.getName(),
                press(approved).getComponent().getClassName());
        assertEquals("registered", MyUtils.get_String_sharedPreference_value(context, "driver_reg_status", ""));
        assertEquals(PHONE, MyUtils.get_String_sharedPreference_value(context, "driver_phone_number", ""));
    }

    @Test
    public void messagesAreNumberedInOneView() throws Exception {
        LinearLayout messages = (LinearLayout) statusScreen(null, "Update").findViewById(R.id.textView);
        assertEquals(1, messages.getChildCount());
        // Two numbered messages, each followed by a blank line, sit in one TextView; [-0-9: ]+
        // accepts whatever timestamp the server put in.
        assertTrue(((TextView) messages.getChildAt(0)).getText().toString().matches(
                "1\\. Registration received for Ravi \\(ravi@example.com\\) on [-0-9: ]+\\.\n\n"
                        + "2\\. Your documents are under verification\\. Approval is pending\\.\n\n"));

        server.approveDriver(PHONE);
        messages = (LinearLayout) statusScreen(null, "Start your Rides").findViewById(R.id.textView);
        assertEquals(1, messages.getChildCount());
        // After approval the second message becomes the approval notice, with its own timestamp.
        assertTrue(((TextView) messages.getChildAt(0)).getText().toString().matches(
                "1\\. Registration received .*\n\n2\\. Approved on [-0-9: ]+\\. You can start your rides\\.\n\n"));
    }
}
