package com.calvoro.driver.iambob.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.TestBackend;
import com.calvoro.driver.iambob.bean.NavDrawerItem;
import com.calvoro.driver.iambob.request.DriverStatusAndWaitingForRequestActivity;
import com.calvoro.driver.iambob.ridemap.NewRequestMapsActivity;
import com.calvoro.driver.iambob.ridemap.OnTripMapsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuManagerTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        TestBackend.signedIn("9876543210");
        MyUtils.set_String_sharedPreference_value(RuntimeEnvironment.getApplication(), "customer_phone", "9000000001");
    }

    /** Taps each drawer row; per title, what it started (for the pickup's own Cancel: its confirm dialog showing). */
    private static List<String> tapAll(Activity screen) throws Exception {
        ListView drawer = (ListView) screen.findViewById(R.id.list_slidermenu);
        ListAdapter rows = drawer.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            String title = ((NavDrawerItem) rows.getItem(i)).getTitle();
            drawer.performItemClick(rows.getView(i, null, drawer), i, i);
            if (title.equals("Cancel") && screen instanceof NewRequestMapsActivity) {
                out.add(title + ": " + ShadowAlertDialog.getLatestAlertDialog().isShowing());
                continue;
            }
            TestBackend.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
            Intent next = shadowOf(screen).getNextStartedActivity();
            out.add(title + ": " + (next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction() + " " + next.getDataString()));
        }
        return out;
    }

    // Every title shown in the drawer of the home, pickup and trip screens does its thing.
    @Test
    public void everyShownTitleDoesItsThing() throws Exception {
        String home = "Home: .request.DriverStatusAndWaitingForRequestActivity";
        String status = "My Status: .others.MyStatus", about = "About Us: .others.AboutUsActivity";
        String call = "Call Customer: android.intent.action.CALL tel:9000000001", logout = "Logout: .login.LoginActivity";
        assertEquals(List.of(home, status, about, logout),
                tapAll(Robolectric.buildActivity(DriverStatusAndWaitingForRequestActivity.class).setup().get()));
        assertEquals(List.of(home, status, about, "Cancel: true", call, logout),
                tapAll(Robolectric.buildActivity(NewRequestMapsActivity.class).setup().get()));
        assertEquals(List.of(home, status, about, "Cancel: .others.CancelRideActivity", call, logout),
                tapAll(Robolectric.buildActivity(OnTripMapsActivity.class).setup().get()));
        assertEquals("0", MyUtils.get_String_sharedPreference_value(RuntimeEnvironment.getApplication(), "driver_login_status", ""));
    }
}
