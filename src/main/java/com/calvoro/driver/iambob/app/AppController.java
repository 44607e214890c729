package com.calvoro.driver.iambob.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application object (manifest android:name). Every screen and service sends its backend
 * calls through the one Volley queue kept here.
 */
public class AppController extends Application {

    private static AppController mInstance;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    /**
     * Null until the platform has created the application, so callers must not run before
     * Application.onCreate.
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Made on first use, on the application context, so it outlives every Activity.
     */
    private synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
