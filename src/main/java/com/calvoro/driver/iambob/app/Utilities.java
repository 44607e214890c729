/*
 * Keeps one Activity in a static field, set by setApplicationContext, and runs toast,
 * progress-dialog, network and location-setting checks against it. Every method except
 * hideProgressDialog reads that Activity. The toast, network and GPS methods dereference it
 * without a null check, so setApplicationContext must be called first. The progress dialog is
 * shared static state: showProgressDialog creates or reshows it, and hideProgressDialog dismisses
 * and clears it.
 */
package com.calvoro.driver.iambob.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class Utilities {

    private static Toast vToastMsg = null;
    private static ProgressDialog vRingProgressDialog = null;
    /**
     * Holds a strong reference to whatever Activity was last set. It stays in place until
     * setApplicationContext is called again.
     */
    private static Activity vAppContext = null;

    public static void setApplicationContext(Activity pAppContext) {
        vAppContext = pAppContext;
    }

    public static Activity getApplicationContext() {
        return vAppContext;
    }

    /**
     * Rebuilt from vAppContext on each showProgressDialog call and read only there, for the null
     * and finishing checks.
     */
    private static WeakReference<Activity> currentActivityWeakRef;

    public static void showProgressDialog(String pHeadingToBeDisplayed, String pBodyToBeDisplayed,
                                          boolean pIsCancelable) {
        currentActivityWeakRef = new WeakReference<Activity>(vAppContext);
        // Skips showing entirely when no Activity is set or it is finishing. This avoids attaching
        // a dialog window to an Activity that is closing.
        if (currentActivityWeakRef.get() != null && !currentActivityWeakRef.get().isFinishing()) {
            // One dialog is reused; while it shows, later calls leave it and ignore the new heading,
            // body and cancelable flag. One that was cancelled is replaced by a dialog for the
            // current Activity.
            if (vRingProgressDialog == null || !vRingProgressDialog.isShowing()) {
                vRingProgressDialog = ProgressDialog.show(vAppContext, pHeadingToBeDisplayed,
                        pBodyToBeDisplayed, true, pIsCancelable);
            } else {
                vRingProgressDialog.show();
            }
        }
    }

    /**
     * Acts only on a dialog that is currently showing. A dialog that was cancelled keeps its
     * reference, and the next showProgressDialog replaces it.
     */
    public static void hideProgressDialog() {
        if (vRingProgressDialog != null && vRingProgressDialog.isShowing()) {
            vRingProgressDialog.dismiss();
            // Clearing the field makes the next showProgressDialog build a fresh dialog on the
            // Activity that is current then.
            vRingProgressDialog = null;
        }
    }

    /**
     * To show toast
     *
     * @param pMsg          : Message to be displayed as toast
     * @param pLongDuration: Flag is true if long duration is required to show toast
     */
    public static void showToast(String pMsg, boolean pLongDuration) {
        // Each call builds a new Toast and overwrites vToastMsg without cancelling the previous
        // one, so an earlier toast still on screen is not removed.
        if (pLongDuration) {
            vToastMsg = Toast.makeText(vAppContext, pMsg, Toast.LENGTH_LONG);
        } else {
            vToastMsg = Toast.makeText(vAppContext, pMsg, Toast.LENGTH_SHORT);
        }

        // Places the toast at the bottom, offset 0 horizontally and 100 pixels up.
        vToastMsg.setGravity(Gravity.BOTTOM, 0, 100);
        vToastMsg.show();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) vAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network, for example in airplane mode. A connected
        // network returns true even if the server itself cannot be reached.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isGPSEnabled() {
        boolean isAvailable = false;
        // LOCATION_MODE exists from API 19. Older releases fall back to the list of allowed
        // providers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //REQUIRES API 19 OR ABOVE
            int mode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                // If the setting is missing, the exception is logged and mode stays
                // LOCATION_MODE_OFF, so the method returns false.
                mode = Settings.Secure.getInt(vAppContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            // Any mode other than off counts as enabled, including battery-saving or sensors-only
            // modes.
            isAvailable = (mode != Settings.Secure.LOCATION_MODE_OFF);

        } else {
            //REQUIRES API BELOW 19
            String locationProviders = Settings.Secure.getString(vAppContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // A null or empty provider list gives false. Any listed provider, such as "gps", gives
            // true.
            isAvailable = !TextUtils.isEmpty(locationProviders);

        }
        return isAvailable;
    }
}
