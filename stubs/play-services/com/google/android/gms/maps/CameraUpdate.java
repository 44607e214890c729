// Stand-in for Google Play services' CameraUpdate, written for this app's calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A change of the camera, made by CameraUpdateFactory and applied by GoogleMap.
 */
public final class CameraUpdate {

    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    /** The camera position after this update, given the one before. */
    CameraPosition apply(CameraPosition current) {
        return position;
    }
}
