package com.elbetec.praxis_app.core.listeners;

import android.content.Context;
import android.util.Log;

import com.elbetec.praxis_app.core.alarmmanager.SchedulerManagerFactory;
import com.elbetec.praxis_app.reminders.managers.ReminderManager;

/**
 * Starts the periodic updates again after the device booted or the app was updated, since both
 * drop every alarm: the message and telemed syncs and the next reminder.
 */
public class DailyUpdateListener {
    private static final String TAG = "DailyUpdateListener";

    public static void start(Context context) {
        Log.d(TAG, "restarting the updates");
        SchedulerManagerFactory.getInstance().getSchedulerManager(context).restartAll();
        ReminderManager.instance.setAlarms();
    }
}
