package com.calvoro.driver.iambob.network;

import android.content.Context;

/**
 * Holds the context a connectivity check would use. Callers only construct it; the checks the
 * app runs are MyUtils.isConnectingToInternet and Utilities.isNetworkAvailable.
 */
public class ConnectionDetector {

    private final Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }
}
