// Stand-in for Google Play services' GcmListenerService, written for this app's calls.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * A started service that receives pushes: each started intent is one message. Its "from" extra
 * (the sender) and the rest of its extras (the message data) go to onMessageReceived, on the
 * thread that delivers onStartCommand. The service stays alive afterwards, since the app's
 * handling goes on in callbacks that use it as their context.
 */
public abstract class GcmListenerService extends Service {

    private static final String EXTRA_FROM = "from";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            Bundle data = extras != null ? new Bundle(extras) : new Bundle();
            String from = data.getString(EXTRA_FROM);
            data.remove(EXTRA_FROM);
            onMessageReceived(from, data);
        }
        return START_NOT_STICKY;
    }

    /** Called for each message; from is the sender, data the message's key/value pairs. */
    public void onMessageReceived(String from, Bundle data) {
    }
}
