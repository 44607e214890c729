// Stand-in for Google Play services' LocationServices, written for this app's calls.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Entry point of the location API: API is added to a GoogleApiClient, FusedLocationApi is used
 * with that client once it is connected.
 */
public final class LocationServices {

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final Api API = new Api("LocationServices.API") {
        @Override
        protected void onClientConnected(GoogleApiClient client) {
            FusedLocationApi.open(client);
        }

        @Override
        protected void onClientDisconnected(GoogleApiClient client) {
            FusedLocationApi.close(client);
        }
    };

    private LocationServices() {
    }
}
