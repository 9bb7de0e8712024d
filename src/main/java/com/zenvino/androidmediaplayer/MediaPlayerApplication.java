package com.zenvino.androidmediaplayer;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Holds the app's one analytics instance.
 */
public class MediaPlayerApplication extends Application {

    private FirebaseAnalytics tracker;

    /**
     * Gets the default analytics instance for this application.
     */
    synchronized public FirebaseAnalytics getDefaultTracker() {
        if (tracker == null) {
            tracker = FirebaseAnalytics.getInstance(this);
        }
        return tracker;
    }
}
