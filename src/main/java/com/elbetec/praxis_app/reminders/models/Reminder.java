/*
 * A named reminder that, when constructed, derives one due date from a start date plus a month
 * count and builds its texts from string resources whose keys come from the name. The alarm is
 * kept only when it lies in the future, so a reminder can end up with no alerts. Removing its last
 * alert asks the shared manager to drop it.
 */
package com.elbetec.praxis_app.reminders.models;

import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Reminder implements Serializable {

    private static final long serialVersionUID = -3250538762508231807L;
    private static final String TAG = "Reminders";

    protected String reminderName = "";
    protected final Calendar start;
    protected final ArrayList<ReminderAlarm> alertReminders = new ArrayList<>();

    public Reminder(String reminder, Calendar startCal){
        this.start = startCal;
        this.reminderName = reminder;

        initReminders(startCal);
    }


    public ArrayList<ReminderAlarm> getAllAlerts(){
       return this.alertReminders;
    }

    public String getNameOfReminder(){
        return this.reminderName;
    }

    protected void initReminders(Calendar startCal){
        try {
            // Keys come from the name with "_name" removed; for example, "x_name" yields
            // "x_reminder", "x_reminder_text" and "x_months".
            String name = AppHelper.getString(reminderName.replace("_name","")+"_reminder");
            String text = AppHelper.getString(reminderName.replace("_name","")+"_reminder_text");

            // A missing or non-numeric value throws and is caught below, leaving the reminder
            // without alarms.
            int months = Integer.parseInt(AppHelper.getString(reminderName.replace("_name","")+"_months"));

            // Cloned so that adding months does not shift the stored start Calendar.
            Calendar cal = (Calendar)startCal.clone();
            cal.add(Calendar.MONTH, months);

            if (new Date().getTime() <= cal.getTime().getTime()) {
                // only add reminders, that are in future
                String fullText = text.replace("#1#", DateHelper.format(cal.getTime(), "EEEE, dd.MM.yyyy"));
                alertReminders.add(new ReminderAlarm(cal, this, name, fullText, 1));
            }
        } catch (Exception e) {
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("Reminder: can not calculate new date",
                    "error", e.getMessage());
        }
    }


    public void removeEntry(ReminderAlarm a){
        alertReminders.remove(a);
        if (alertReminders.size() == 0){
            ReminderManager.instance.removeReminder(reminderName);
            ReminderManager.instance.saveReminders();
        }
    }
}
