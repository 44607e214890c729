// Stand-in for Google Play services' UiSettings, written for this app's calls.
package com.google.android.gms.maps;

/**
 * The map's user-interface switches the app sets.
 */
public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
