// Stand-in for Google Play services' GooglePlayServicesUtil, written for this app's calls.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Answers whether the services are usable. The stand-in is part of the app itself, so it is
 * always there.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return ConnectionResult.SUCCESS;
    }
}
