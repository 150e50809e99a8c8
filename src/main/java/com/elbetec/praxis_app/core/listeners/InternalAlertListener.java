/*
 * Receives internal alarm broadcasts, re-arms the reminder alarms through ReminderManager, and
 * shows a notification. The notification's text and optional tap target come from the broadcast's
 * extras.
 */
package com.elbetec.praxis_app.core.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.utils.NotificationBuilder;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.common.AppHelper;

/**
 * AlarmListener to display the alarms
 */
public class InternalAlertListener extends BroadcastReceiver {

    private static final String TAG = "Reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "internal alert received");
        ReminderManager.instance.setAlarms();


        // Falls back to the app_name string resource when no message extra is set.
        String message = intent.getStringExtra("message");
        if (message == null) {
            message = AppHelper.getString("app_name");
        }

        Intent alertIntent = null;

        String className = intent.getStringExtra("launchClassName");
        // The launch intent copies every extra of the broadcast, adds clear_notifications and
        // applies the flags extra (0 if absent). An unknown class name or a missing extra leaves
        // the intent null, which is still passed to notify.
        if(className != null) {
            Class cls = Utils.newClass(className);
            if(cls != null) {
                alertIntent = new Intent(MyApplication.getAppContext(), cls);
                alertIntent.putExtras(intent);
                alertIntent.putExtra("clear_notifications", true);
                alertIntent.addFlags(intent.getIntExtra("flags", 0));
            }
        }

        NotificationBuilder.getInstance().notify(message, alertIntent, context);
    }
}
