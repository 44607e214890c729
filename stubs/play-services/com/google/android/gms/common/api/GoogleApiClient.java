// Stand-in for Google Play services' GoogleApiClient, written for this app's calls.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A client for the APIs added to it. connect() works asynchronously: the connection completes on
 * the main looper, then each ConnectionCallbacks gets onConnected (or, if the services were not
 * available, each OnConnectionFailedListener gets onConnectionFailed). disconnect() drops what the
 * APIs keep for this client (for LocationServices: its location update registrations).
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            if (context == null) {
                throw new NullPointerException("context");
            }
            this.context = context;
        }

        public Builder addApi(Api api) {
            if (api == null) {
                throw new NullPointerException("api");
            }
            if (!apis.contains(api)) {
                apis.add(api);
            }
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            if (listener == null) {
                throw new NullPointerException("listener");
            }
            connectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            if (listener == null) {
                throw new NullPointerException("listener");
            }
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("no API added to the client");
            }
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new ArrayList<Api>(builder.apis);
        connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
    }

    public Context getContext() {
        return context;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /** Starts connecting; the result arrives on the main looper. Does nothing if already connected or connecting. */
    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishConnect();
            }
        });
    }

    private void finishConnect() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        synchronized (this) {
            if (!connecting) {
                return; // disconnect() came first
            }
            connecting = false;
            connected = result == ConnectionResult.SUCCESS;
        }
        if (result != ConnectionResult.SUCCESS) {
            ConnectionResult connectionResult = new ConnectionResult(result);
            for (OnConnectionFailedListener listener : failedListeners) {
                listener.onConnectionFailed(connectionResult);
            }
            return;
        }
        for (Api api : apis) {
            api.onClientConnected(this);
        }
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            if (!isConnected()) {
                return; // a callback disconnected the client
            }
            callbacks.onConnected(null);
        }
    }

    /** Ends the connection (or a pending connect) and drops what the APIs keep for this client. */
    public void disconnect() {
        boolean wasConnected;
        synchronized (this) {
            connecting = false;
            wasConnected = connected;
            connected = false;
        }
        if (wasConnected) {
            for (Api api : apis) {
                api.onClientDisconnected(this);
            }
        }
    }
}
