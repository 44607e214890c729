// Stand-in for Google Play services' LocationListener, written for this app's calls.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the fixes requested through LocationServices.FusedLocationApi.requestLocationUpdates.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
