// Stand-in for Google Play services' GoogleApiClient, written for this app's calls.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A client for the APIs added to it. connect() works asynchronously: the connection completes on
 * the main looper, then each ConnectionCallbacks gets onConnected. disconnect() drops what the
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

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            if (!apis.contains(api)) {
                apis.add(api);
            }
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        /** The services are always available here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new ArrayList<Api>(builder.apis);
        connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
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
        synchronized (this) {
            if (!connecting) {
                return; // disconnect() came first
            }
            connecting = false;
            connected = true;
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
