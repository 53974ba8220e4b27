// Stand-in for Google Analytics for Firebase (com.google.firebase:firebase-analytics, AAR only):
// events and user properties are written to the device log while collection is on. Nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;
    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        if (collectionEnabled) {
            Log.v(TAG, "setUserId: " + id);
        }
    }

    public void setUserProperty(String name, String value) {
        if (collectionEnabled) {
            Log.v(TAG, "setUserProperty: " + name + "=" + value);
        }
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.v(TAG, "logEvent: " + name + " " + params);
        }
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
