package com.calvoro.driver.iambob.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.calvoro.driver.iambob.app.Utilities;
import com.calvoro.driver.iambob.db.AppSharedPrefDb;
import com.calvoro.driver.iambob.login.LoginActivity;
import com.calvoro.driver.iambob.others.AboutUsActivity;
import com.calvoro.driver.iambob.others.CancelRideActivity;
import com.calvoro.driver.iambob.others.MyStatus;
import com.calvoro.driver.iambob.request.DriverStatusAndWaitingForRequestActivity;

/**
 * Carries out one drawer entry. The screens show the progress dialog before executing this; it
 * is hidden when the task completes, and then the entry's title decides what happens. The titles
 * are those of R.array.nav_drawer_items. "Profile" and unknown titles only hide the dialog.
 */
public class DrawerMenuManager extends AsyncTask<Void, Void, Void> {

    private static final String HOME = "Home";
    private static final String MY_STATUS = "My Status";
    private static final String ABOUT_US = "About Us";
    private static final String CANCEL = "Cancel";
    private static final String CALL_CUSTOMER = "Call Customer";
    private static final String LOGOUT = "Logout";

    private final String menuName;
    private final Activity activity;

    public DrawerMenuManager(String menuName, Activity activity) {
        this.menuName = menuName;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Every entry starts a screen or an intent, which must happen on the main thread.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Utilities.hideProgressDialog();
        if (activity == null) {
            return;
        }
        switch (menuName) {
            case HOME:
                Intent home = new Intent(activity, DriverStatusAndWaitingForRequestActivity.class);
                // Brings back an existing home screen instead of stacking a second one.
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(home);
                break;
            case MY_STATUS:
                activity.startActivity(new Intent(activity, MyStatus.class));
                break;
            case ABOUT_US:
                activity.startActivity(new Intent(activity, AboutUsActivity.class));
                break;
            case CANCEL:
                activity.startActivity(new Intent(activity, CancelRideActivity.class));
                break;
            case CALL_CUSTOMER:
                callCustomer();
                break;
            case LOGOUT:
                MyUtils.set_String_sharedPreference_value(activity, AppSharedPrefDb.LOGIN_STATUS, "0");
                Intent login = new Intent(activity, LoginActivity.class);
                login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(login);
                break;
            default:
                break;
        }
    }

    /**
     * Dials the stored customer_phone directly (ACTION_CALL needs the CALL_PHONE permission).
     */
    private void callCustomer() {
        String phone = MyUtils.get_String_sharedPreference_value(activity, AppSharedPrefDb.CUSTOMER_PHONE, "");
        try {
            activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone.trim())));
        } catch (Exception e) {
            // SecurityException without the permission, ActivityNotFoundException without a
            // dialer.
            e.printStackTrace();
        }
    }
}
