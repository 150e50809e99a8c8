package com.elbetec.praxis_app.reminders;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.reminders.models.ReminderAlarm;

/**
 * List row for one reminder alarm in the services list. A tap opens the alarm, a long press
 * offers to delete it.
 */
public class ReminderListInfo extends ListInfo {
    public ReminderAlarm alarm;

    public ReminderListInfo() {
        this.type = "reminder";
        this.isLongClickable = true;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new ReminderCell(parent.getContext());
    }

    @Override
    public void setupView(View v) {
        ((ReminderCell) v).setAlarm(alarm);
    }
}
