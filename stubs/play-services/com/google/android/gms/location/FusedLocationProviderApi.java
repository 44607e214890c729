// Stand-in for Google Play services' FusedLocationProviderApi, written for this app's calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Fused location on top of the platform LocationManager. requestLocationUpdates registers the
 * caller's listener with the platform's fused, GPS and network providers (a fix from any of them
 * reaches the listener) using a platform LocationRequest made from the caller's one: interval,
 * fastest interval (minimum update interval), smallest displacement (minimum update distance) and
 * priority (quality). Fixes are delivered on the looper of the thread that registered (the main
 * looper if it has none). getLastLocation is the newest last known fix of all platform providers.
 * Registrations last until the client disconnects (or the same listener is registered again).
 */
public final class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {
            LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
    };

    /** Registrations by listener, for each connected client that holds LocationServices.API. */
    private final Map<GoogleApiClient, Map<LocationListener, Registration>> sessions =
            new HashMap<GoogleApiClient, Map<LocationListener, Registration>>();

    FusedLocationProviderApi() {
    }

    synchronized void open(GoogleApiClient client) {
        if (!sessions.containsKey(client)) {
            sessions.put(client, new HashMap<LocationListener, Registration>());
        }
    }

    void close(GoogleApiClient client) {
        Map<LocationListener, Registration> registrations;
        synchronized (this) {
            registrations = sessions.remove(client);
        }
        if (registrations != null) {
            for (Registration registration : registrations.values()) {
                registration.cancel();
            }
        }
    }

    private synchronized Map<LocationListener, Registration> session(GoogleApiClient client) {
        Map<LocationListener, Registration> registrations = sessions.get(client);
        if (registrations == null || !client.isConnected()) {
            throw new IllegalStateException("the client is not connected, or was built without LocationServices.API");
        }
        return registrations;
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix any platform provider knows, or null when there is none. */
    public Location getLastLocation(GoogleApiClient client) {
        session(client);
        LocationManager manager = locationManager(client);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (IllegalArgumentException e) {
                location = null;
            }
            if (location != null && (best == null || isNewer(location, best))) {
                best = location;
            }
        }
        return best == null ? null : new Location(best);
    }

    private static boolean isNewer(Location a, Location b) {
        if (a.getTime() != b.getTime()) {
            return a.getTime() > b.getTime();
        }
        if (a.getElapsedRealtimeNanos() != b.getElapsedRealtimeNanos()) {
            return a.getElapsedRealtimeNanos() > b.getElapsedRealtimeNanos();
        }
        return a.hasAccuracy() && (!b.hasAccuracy() || a.getAccuracy() < b.getAccuracy());
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        Map<LocationListener, Registration> registrations = session(client);
        LocationManager manager = locationManager(client);

        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        final Handler handler = new Handler(looper);
        Executor executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };

        android.location.LocationRequest platformRequest =
                new android.location.LocationRequest.Builder(request.getInterval())
                        .setMinUpdateIntervalMillis(request.getFastestInterval())
                        .setMinUpdateDistanceMeters(request.getSmallestDisplacement())
                        .setQuality(request.getPriority())
                        .build();

        Registration registration = new Registration(manager, listener);
        Registration previous;
        synchronized (this) {
            previous = registrations.put(listener, registration);
        }
        if (previous != null) {
            previous.cancel();
        }
        for (String provider : PROVIDERS) {
            android.location.LocationListener platformListener = registration.newPlatformListener();
            manager.requestLocationUpdates(provider, platformRequest, executor, platformListener);
        }
    }

    /** One caller's listener, registered with each platform provider. */
    private static final class Registration {
        private final LocationManager manager;
        private final LocationListener listener;
        private final List<android.location.LocationListener> platformListeners =
                new ArrayList<android.location.LocationListener>();
        private volatile boolean active = true;

        Registration(LocationManager manager, LocationListener listener) {
            this.manager = manager;
            this.listener = listener;
        }

        android.location.LocationListener newPlatformListener() {
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // A fix already queued when the registration ended is dropped.
                    if (active) {
                        listener.onLocationChanged(location);
                    }
                }
            };
            platformListeners.add(platformListener);
            return platformListener;
        }

        void cancel() {
            active = false;
            for (android.location.LocationListener platformListener : platformListeners) {
                manager.removeUpdates(platformListener);
            }
            platformListeners.clear();
        }
    }
}
