/*
 * One alert with its time, short and full texts, and owning reminder, ordered by time so that
 * lists of alarms sort chronologically.
 */
package com.elbetec.praxis_app.reminders.models;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Calendar;

public class ReminderAlarm implements Serializable, Comparable<ReminderAlarm> {

    private static final long serialVersionUID = 5413246544009066317L;

    private final Calendar cal;
    private final String text;
    private final Reminder parent;
    private final String fullText;
    /**
     * Public and mutable because the manager renumbers it on each rebuild, overwriting the
     * constructor value.
     */
    public int id;

    public ReminderAlarm(Calendar time, Reminder parent, String text, String fullText, int id){
        this.cal = time;
        this.parent = parent;
        this.text = text;
        this.fullText = fullText;
        this.id = id;
    }

    public Calendar getCal(){
        return this.cal;
    }

    public String getFullText(){
        return this.fullText;
    }

    public Reminder getParent(){
        return this.parent;
    }

    public String getText(){
        // Only text ending in "fällig am:" is rewritten, swapping that phrase for "fällig."; all
        // other text is returned unchanged.
        if (text.endsWith("f\u00e4llig am:")) {
            return text.replace("f\u00e4llig am:", "f\u00e4llig.");
        }
        return text;
    }

    @Override
    public int compareTo(@NonNull ReminderAlarm o) {
        // Orders by the Calendars' instants, earliest first.
        return this.cal.compareTo(o.getCal());
    }
}
