// Stand-in for Google Play services' GoogleCloudMessaging, written for this app's calls.
package com.google.android.gms.gcm;

/**
 * Holds the scope the app asks InstanceID tokens for.
 */
public final class GoogleCloudMessaging {

    /** The scope of a token that lets the sender push messages to this app. */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
