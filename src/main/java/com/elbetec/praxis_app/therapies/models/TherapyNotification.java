package com.elbetec.praxis_app.therapies.models;

import java.util.Date;

/**
 * One treatment notification of a therapy phase, as TherapyFeed reads it. Sorted newest first;
 * notifications without a date come last.
 */
public class TherapyNotification implements Comparable<TherapyNotification> {
    String id;
    String amount;
    String note;
    Date date;

    public TherapyNotification() {
    }

    public String getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public int compareTo(TherapyNotification other) {
        if (date == null || other.date == null) {
            return date == null ? (other.date == null ? 0 : 1) : -1;
        }
        return other.date.compareTo(date);
    }
}
