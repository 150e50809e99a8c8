/*
 * Thin wrapper that sends analytics events through the FirebaseAnalytics instance taken in the
 * constructor; every logEvent overload ends in the Bundle variant.
 */
package com.elbetec.praxis_app.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseService {

    private static final String TAG = "firebase:";
    private FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseService(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void init(Context context) {
        FirebaseApp.initializeApp(context);
    }

    public void logEvent(String eventName, Bundle params) {
        mFirebaseAnalytics.logEvent(eventName, params);
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    /**
     * One key/value pair is wrapped in a new Bundle; the one-argument overload sends null, meaning
     * no parameters.
     */
    public void logEvent(String eventName, String param, String value) {
        Bundle eventBundle = new Bundle();
        eventBundle.putString(param, value);
        logEvent(eventName, eventBundle);
    }

}
