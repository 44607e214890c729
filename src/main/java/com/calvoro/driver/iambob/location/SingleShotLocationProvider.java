package com.calvoro.driver.iambob.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Asks the platform LocationManager for one fix and hands it to a callback on the main thread.
 */
public class SingleShotLocationProvider {

    private static final String TAG = SingleShotLocationProvider.class.getSimpleName();

    public interface LocationCallback {
        void onNewLocationAvailable(GPSCoordinates location);
    }

    /**
     * Uses the network provider when it is enabled, else GPS. With both off, or without the
     * location permission, no request is made and the callback is never called.
     */
    public static void requestSingleUpdate(final Context context, final LocationCallback callback) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        String provider;
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else {
            Log.d(TAG, "No location provider enabled");
            return;
        }
        try {
            locationManager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onNewLocationAvailable(new GPSCoordinates(location.getLatitude(),
                            location.getLongitude(), location.getAccuracy()));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission", e);
        }
    }

    /**
     * One fix: degrees, and the accuracy radius in metres.
     */
    public static class GPSCoordinates {
        public double latitude;
        public double longitude;
        public float accurecy;

        public GPSCoordinates(double latitude, double longitude, float accurecy) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.accurecy = accurecy;
        }

        @Override
        public String toString() {
            return "lat=" + latitude + ", lon=" + longitude + ", accuracy=" + accurecy + " m";
        }
    }
}
