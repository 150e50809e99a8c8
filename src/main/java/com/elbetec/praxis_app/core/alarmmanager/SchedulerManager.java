/*
 * Registers, replaces and cancels the repeating alarms that wake MessageReceiver every 15 minutes
 * and TeleMedReceiver every 60 minutes. Each alarm is identified by its receiver class plus a
 * fixed request code, so cancelling rebuilds a matching PendingIntent and passes it to
 * AlarmManager. The public entry points cancel before they schedule, which leaves at most one
 * alarm per receiver. Exceptions do not leave the class: each step catches its own, logs a named
 * event with the error message through the FirebaseService from the ServiceLocator, and returns
 * false.
 */
package com.elbetec.praxis_app.core.alarmmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.messages.sync.MessageReceiver;
import com.elbetec.praxis_app.telemed.sync.TeleMedReceiver;
import com.elbetec.praxis_app.utils.FirebaseService;

import de.elbetec.libs.common.ServiceLocator;

public class SchedulerManager {

    /**
     * The request codes are part of each PendingIntent's identity, so scheduling and cancelling
     * must use the same code for the same receiver; in this class REQUEST_CODE_LZD only selects a
     * log text in cancelSchedule.
     */
    public final int REQUEST_CODE_TELEMED = 10001;
    public final int REQUEST_CODE_LZD = 10002;
    public final int REQUEST_CODE_MESSAGES = 10003;
    /**
     * Base unit in milliseconds: times 15 gives 900000 ms for messages, times 60 gives 3600000 ms
     * for TeleMed.
     */
    private final long INTERVALL_EVERY_MINUTE = 60000L;

    private Context context;

    public SchedulerManager(Context context) {
        this.context = context;
    }

    /**
     * Disables the receiver component itself rather than its alarm, so no broadcast reaches it
     * until it is enabled again, as scheduleTeleMed does; DONT_KILL_APP keeps the running process
     * alive while the setting changes.
     */
    public static void cancelReceiver(Context context, Class<?> cls) {
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Rebuilds a PendingIntent for the same receiver and request code and cancels it in
     * AlarmManager. The missing "id" extra does not matter because intent extras are ignored when
     * pending intents are matched. Returns true even when no alarm was scheduled.
     */
    private boolean cancelSchedule(Class<?> broadcastreceiver, int broadcastreceiverid) {
        boolean success = false;
        try {
            Context context = MyApplication.getAppContext();
            Intent recievseintent = new Intent(context, broadcastreceiver);
            PendingIntent pendingrecievseintent = PendingIntent.getBroadcast(context, broadcastreceiverid, recievseintent, PendingIntent.FLAG_CANCEL_CURRENT);

            if (pendingrecievseintent != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingrecievseintent);
                pendingrecievseintent.cancel();
            }

            success = true;
        } catch (Exception e) {
            Bundle params = new Bundle();
            // The log text is chosen by request code: 10003 selects the msg text, and a code that
            // matches none of the three keeps the generic text.
            String type = "Alarmmanger: can not cancel service of AlarmManager";
            if (broadcastreceiverid == REQUEST_CODE_LZD) {
                type = "Alarmmanger: can not cancel lzd manuelly";
            } else if (broadcastreceiverid == REQUEST_CODE_MESSAGES) {
                type = "Alarmmanger: can not cancel msg manuelly";
            } else if (broadcastreceiverid == REQUEST_CODE_TELEMED) {
                type = "Alarmmanger: can not cancel ovs manuelly";
            }
            params.putString("error", e.getMessage());
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent(type, params);
            success = false;
        }
        return success;
    }

    /**
     * Replaces the message alarm. FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this
     * code so the new one carries fresh extras. The first trigger is the current time, so it fires
     * right away and then about every 15 minutes; RTC_WAKEUP wakes the device, and the system may
     * batch repeating alarms.
     */
    private boolean scheduleMessages() {
        boolean requested = false;

        try {
            Context context = MyApplication.getAppContext();
            Intent intent = new Intent(context, MessageReceiver.class);
            // The "id" extra tells the receiver which alarm fired.
            intent.putExtra("id", REQUEST_CODE_MESSAGES);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_MESSAGES, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            if (pendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis(),
                        INTERVALL_EVERY_MINUTE * 15,
                        pendingIntent);

            }
            requested = true;
        } catch (Exception e) {
            Bundle params = new Bundle();
            params.putString("error", e.getMessage());
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("Alarmmanger: can not schedule msg", params);
            requested = false;
        }

        return requested;
    }

    /**
     * Same pattern as scheduleMessages with a 60-minute interval, but the receiver is first
     * re-enabled, since a component disabled through cancelReceiver would never get the alarm.
     */
    private boolean scheduleTeleMed() {
        boolean requested = false;

        try {
            Context context = MyApplication.getAppContext();
            // The receiver disables itself while no OVS is linked; scheduling enables it again.
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, TeleMedReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            Intent intent = new Intent(context, TeleMedReceiver.class);
            intent.putExtra("id", REQUEST_CODE_TELEMED);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_TELEMED, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            if (pendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis(),
                        INTERVALL_EVERY_MINUTE * 60,
                        pendingIntent);
            }
            requested = true;
        } catch (Exception e) {
            Bundle params = new Bundle();
            params.putString("error", e.getMessage());
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("Alarmmanger: can not schedule ovs", params);
            requested = false;
        }

        return requested;
    }

    /**
     * cancelSchedule catches its own exceptions and reports through its return value, so this
     * result is true unless something outside those calls throws. Only the alarms are cancelled;
     * the TeleMed receiver's enabled state stays as it is.
     */
    public boolean cancelAllSchedules() {
        boolean result;

        try {
            cancelSchedule(TeleMedReceiver.class, REQUEST_CODE_TELEMED);
            cancelSchedule(MessageReceiver.class, REQUEST_CODE_MESSAGES);

            result = true;

        } catch (Exception e) {
            Bundle params = new Bundle();
            params.putString("error", e.getMessage());
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("alarmmanager_cannor_cancel", params);
            result = false;
        }

        return result;
    }

    /**
     * Cancel runs before scheduling, so both alarms restart from the current time. As with
     * cancelAllSchedules, the helpers' boolean results are not read, and true means only that no
     * exception escaped.
     */
    public boolean restartAll() {
        boolean result = false;
        try {
            this.cancelAllSchedules();
            this.scheduleMessages();
            this.scheduleTeleMed();
            result = true;

        } catch (Exception e) {
            Bundle bundle = new Bundle();
            bundle.putString("message", e.getMessage());
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("alarmmanager_could_not_start", bundle);
            result = false;
        }
        return result;
    }


    /**
     * Replaces only the message alarm and leaves the TeleMed alarm untouched.
     */
    public boolean scheduleMessagemanually() {

        boolean result = false;

        try {
            this.cancelSchedule(MessageReceiver.class, REQUEST_CODE_MESSAGES);
            this.scheduleMessages();
            result = true;

        } catch (Exception e) {
            Bundle params = new Bundle();
            params.putString("error", e.getMessage());
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("Alarmmanger: can not schedule msg manually", params);
            result = false;
        }

        return result;
    }


    /**
     * Replaces only the TeleMed alarm and leaves the message alarm untouched.
     */
    public boolean scheduleTeleMedmanually() {

        boolean result = false;

        try {
            this.cancelSchedule(TeleMedReceiver.class, REQUEST_CODE_TELEMED);
            this.scheduleTeleMed();
            result = true;

        } catch (Exception e) {
            Bundle params = new Bundle();
            params.putString("error", e.getMessage());
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("Alarmmanger: can not schedule ovs manually", params);
            result = false;
        }

        return result;

    }


}
