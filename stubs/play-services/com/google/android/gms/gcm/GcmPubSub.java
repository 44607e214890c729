// Stand-in for Google Play services' GcmPubSub, written for this app's calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Topic subscriptions of a registration token, kept in the app's own SharedPreferences file
 * "gms_gcm_pubsub". isSubscribed (not part of the original API) lets tests check them.
 */
public final class GcmPubSub {

    private static final String PREFS = "gms_gcm_pubsub";

    private final SharedPreferences prefs;

    private GcmPubSub(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    /** Subscribes the token to the topic ("/topics/name"); extras are not used. */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        synchronized (GcmPubSub.class) {
            Set<String> topics = new HashSet<String>(prefs.getStringSet(registrationToken, new HashSet<String>()));
            topics.add(topic);
            prefs.edit().putStringSet(registrationToken, topics).commit();
        }
    }

    public boolean isSubscribed(String registrationToken, String topic) {
        synchronized (GcmPubSub.class) {
            Set<String> topics = prefs.getStringSet(registrationToken, null);
            return topics != null && topics.contains(topic);
        }
    }
}
