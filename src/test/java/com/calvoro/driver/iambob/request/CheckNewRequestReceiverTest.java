/*
 * Checks that the manifest routes the alarm action to exactly one receiver,
 * CheckNewRequestReceiver. The test then sends the broadcast and runs the main looper so onReceive
 * executes within the test.
 */
package com.calvoro.driver.iambob.request;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The request-status alarm reaches its receiver through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class CheckNewRequestReceiverTest {

    @Test
    public void alarmBroadcastReachesTheReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's receivers, so receivers in other packages are
        // not counted.
        Intent alarm = new Intent(CheckNewRequestReceiver.ACTION_ALARM).setPackage(app.getPackageName());
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(alarm);
        assertEquals(1, receivers.size());
        assertEquals(CheckNewRequestReceiver.class, receivers.get(0).getClass());
        app.sendBroadcast(alarm);
        // The test passes only if the delivered broadcast runs without throwing.
        ShadowLooper.idleMainLooper();
    }
}
