// Stand-in for Google Play services' Api, written for this app's calls.
package com.google.android.gms.common.api;

/**
 * An API a GoogleApiClient can be built with (GoogleApiClient.Builder.addApi). The client tells
 * each of its APIs when it connects and disconnects, so an API can set up and drop what it keeps
 * for that client.
 */
public class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Called on the main thread when a client holding this API has connected. */
    protected void onClientConnected(GoogleApiClient client) {
    }

    /** Called when a connected client holding this API disconnects. */
    protected void onClientDisconnected(GoogleApiClient client) {
    }

    @Override
    public String toString() {
        return name;
    }
}
