/*
 * Checks three things on the about screen in one activity: the version label, the dial intent from
 * the call button, and closing from the action bar's up arrow.
 */
package com.calvoro.driver.iambob.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.calvoro.driver.iambob.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    // The version from the manifest, the call button dials support, the up arrow closes the screen.
    @Test
    public void showsTheVersionCallsSupportAndUpCloses() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("App Version :1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

        about.findViewById(R.id.callBtn).performClick();
        // getNextStartedActivity removes the intent from the queue, so the call can be checked
        // without any dialer running.
        Intent call = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100000", call.getDataString());

        // android.R.id.home is the item id of the up arrow, and it is delivered to the activity's
        // options-item handling.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
