/*
 * Keeps every saved Reminder keyed by its name, loaded from backup storage when the single shared
 * instance is built, and flattens their alarms into one list sorted by time. Each rebuild of that
 * list renumbers the alarms and reschedules the system alarm, so saving or removing a reminder
 * also refreshes what the device will wake up for. Only the earliest alarm still in the future is
 * scheduled at a time, because every scheduled alarm reuses the same request code and replaces the
 * one before.
 */
package com.elbetec.praxis_app.reminders.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.listeners.InternalAlertListener;
import com.elbetec.praxis_app.reminders.models.Reminder;
import com.elbetec.praxis_app.reminders.models.ReminderAlarm;
import com.elbetec.praxis_app.utils.BackupIO;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class ReminderManager {

    private static final String TAG = "Reminders";

    /**
     * Keyed by reminder name, so adding a reminder whose name is already present replaces the
     * earlier one.
     */
    private HashMap<String, Reminder> allReminders = new HashMap<>();
    /**
     * Flattened, time-sorted view of all alarms; it is rebuilt by updateList rather than edited
     * directly.
     */
    private ArrayList<ReminderAlarm> entries = new ArrayList<>();
    private int reminderRequestCode;

    /**
     * Built when the class loads, which reads storage and schedules an alarm, so the application
     * context must be available by then.
     */
    public final static ReminderManager instance = new ReminderManager();

    public ReminderManager(){
        reminderRequestCode = MyApplication.getAppContext().getResources().getInteger(R.integer.reminder_request_code);

        // A null or empty result leaves the map empty, and updateList then only cancels any
        // pending alarm.
        ArrayList<Reminder> reminders = BackupIO.getEntries(Reminder.class);
        if (reminders != null && !reminders.isEmpty()){
            for(Reminder r : reminders){
                allReminders.put(r.getNameOfReminder(), r);
            }
        }

        updateList();
    }

    /**
     * Ids are handed out before sorting, so they follow map iteration order, not time order; with
     * three alarms, ids 0, 1 and 2 are assigned and then the list is reordered by Calendar, which
     * is why getEntry searches by id instead of indexing.
     */
    private void updateList() {
        entries.clear();
        int id = 0;
        Iterator it = allReminders.values().iterator();
        while(it.hasNext()){
            Reminder r = (Reminder) it.next();
            for(ReminderAlarm a : r.getAllAlerts()){
                a.id = id;
                entries.add(a);
                id++;
            }
        }

        // Sorting uses ReminderAlarm.compareTo, which orders by Calendar, so the first future
        // entry is the next one due.
        Collections.sort(entries);
        setAlarms();
    }


    /**
     * Only stores the reminder; it is neither written to storage nor turned into alarms until
     * saveReminders runs.
     */
    public void addReminder(Reminder r){
        allReminders.put(r.getNameOfReminder(), r);
    }


    /**
     * Linear search that returns null when no alarm carries the id, for example after a rebuild
     * has shifted the ids.
     */
    public ReminderAlarm getEntry(int id){
        ReminderAlarm res = null;
        for(ReminderAlarm a : entries){
            if (a.id == id){
                res = a;
                break;
            }
        }
        return res;
    }

    /**
     * Returns the live list, which updateList clears and refills in place.
     */
    public ArrayList<ReminderAlarm> getReminderAlarms() {
        return this.entries;
    }

    /**
     * An unknown name leaves the map unchanged, but storage is still rewritten and the alarm
     * rescheduled.
     */
    public void removeReminder(String r){
        if (allReminders != null) {
            allReminders.remove(r);
        }
        saveReminders();
    }

    public void saveReminders(){
        ArrayList<Reminder> reminders = new ArrayList<Reminder>();
        reminders.addAll(allReminders.values());

        BackupIO.saveEntrys(reminders, Reminder.class);
        updateList();
    }


    public void setAlarms() {
        AlarmManager alarmManager =
                (AlarmManager) MyApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);

        Log.d(TAG, "cancelling all previous alarms of type");
        // The cancel call matches on request code and Intent component, not extras, so this
        // cancels whichever alarm a previous call set.
        PendingIntent oldPintent = PendingIntent.getBroadcast(
                MyApplication.getAppContext(),
                reminderRequestCode,
                new Intent(MyApplication.getAppContext(), InternalAlertListener.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(oldPintent);

        Log.d(TAG, "setting alarm for: "+entries.size()+" entries");
        Calendar now = Calendar.getInstance();

        for(ReminderAlarm a : entries){
            Log.d(TAG, "alarm: "+a.getText() +" for "
                    +DateHelper.format(a.getCal().getTime(), "dd.MM.yyyy HH:mm:ss"));
            // choose the next alarm
            if (a.getCal().after(now)){
                Log.d(TAG, "is after!");
                Intent intent = new Intent(MyApplication.getAppContext(), InternalAlertListener.class);
                intent.putExtra("message", a.getFullText());
                // The launch class name, tab and flags travel as extras for the receiver to read;
                // they have no effect here.
                intent.putExtra("launchClassName", "core.activities.TabActivity");
                intent.putExtra("tab_to_open", "services");

                int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP;

                intent.putExtra("flags", flags);

                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same request code, so the broadcast carries this alarm's text.
                PendingIntent pintent = PendingIntent.getBroadcast(
                        MyApplication.getAppContext(),
                        reminderRequestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; the break stops
                // at the first future alarm, so at most one alarm is set per call.
                alarmManager.set(AlarmManager.RTC_WAKEUP, a.getCal().getTimeInMillis(), pintent);
                break;
            }
        }
    }

}
