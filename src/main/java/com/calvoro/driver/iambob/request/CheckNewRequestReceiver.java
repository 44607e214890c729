/*
 * Opens the private "DriverAppSharedPrefs" store each time a broadcast arrives, reads three string
 * keys from it, and prints a start message to standard output.
 */
package com.calvoro.driver.iambob.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

@SuppressWarnings("deprecation")
public class CheckNewRequestReceiver extends BroadcastReceiver {

    public static String ACTION_ALARM = "com.inb.requeststatus";
    private SharedPreferences sharedPreferences;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The field is reassigned on every broadcast, so it holds the preferences handle from the
        // latest call.
        sharedPreferences = ctx.getSharedPreferences("DriverAppSharedPrefs", Context.MODE_PRIVATE);
        sharedPreferences.getString("new_request_map", "");
        sharedPreferences.getString("on_ride_map", "");
        sharedPreferences.getString("feed_back", "");

        System.out.println("Service started " + "  Receiver " + "//// " + " /");
    }
}
