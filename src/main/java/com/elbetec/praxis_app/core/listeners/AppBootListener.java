package com.elbetec.praxis_app.core.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elbetec.praxis_app.core.firebase.GcmManager;

/**
 * Resyncs the push token and restarts the daily update when a broadcast is received
 */
public class AppBootListener extends BroadcastReceiver {
    private static final String TAG = "AppBootListener";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "app update received");
        GcmManager.getInstance().syncRegistrationId(true);
        DailyUpdateListener.start(context);
    }
}
