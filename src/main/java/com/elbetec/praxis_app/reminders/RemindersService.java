/*
 * Supplies the reminder section of the services list and handles taps on its rows. For each type
 * named in the whitespace-separated "enabled_reminder_types" string, it emits a type row named
 * "reminder_<type>_name". That row is followed by one ReminderListInfo row for each stored alarm
 * whose parent reminder has exactly that name. Tapping a type row opens AddReminderActivity, which
 * stores a new reminder under that same name, and tapping an alarm row opens ReminderActivity for
 * the alarm's id. A long press offers to delete the alarm, then saves the reminders and refreshes
 * a ServicesFragment host.
 */
package com.elbetec.praxis_app.reminders;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.ListInfoSubheader;
import com.elbetec.praxis_app.reminders.activities.AddReminderActivity;
import com.elbetec.praxis_app.reminders.activities.ReminderActivity;
import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.reminders.models.ReminderAlarm;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.services.ServicesFragment;

import de.elbetec.libs.common.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class RemindersService implements ServiceListItem {
    private static final String TAG = "rem:";

    public RemindersService() {
    }

    @Override
    public boolean isAllowed() {
        // No condition is checked: the reminder section is offered in every case.
        return true;
    }

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> infos = new ArrayList<>();
        String className = getClass().getName();

        ArrayList<ReminderAlarm> alarms = ReminderManager.instance.getReminderAlarms();

        String enabledRemindersStr = AppHelper.getString("enabled_reminder_types");

        // Requires a non-null string, since isEmpty is called on it directly. An empty string
        // produces no rows at all.
        if (!enabledRemindersStr.isEmpty()) {
            // Example: "dentist checkup" gives the row reminder_dentist_name and its matching
            // alarms, then reminder_checkup_name and its alarms, so each alarm sits directly under
            // its type row.
            for (String type : enabledRemindersStr.split("\\s+")) {
                ListInfo info = new ListInfo();
                info.icon = "\ue855";
                info.name = "reminder_" + type + "_name";
                info.group = "reminders_group";
                info.classname = className;
                infos.add(info);

                for (ReminderAlarm alarm : alarms) {
                    Log.d(TAG, "alarm: " + alarm.getParent().getNameOfReminder() + " :: " + type);
                    if (alarm.getParent().getNameOfReminder().equals("reminder_" + type + "_name")) {
                        ReminderListInfo alarmInfo = new ReminderListInfo();
                        alarmInfo.icon = "\ue855";
                        // Alarm rows carry an empty name. They are recognized by their
                        // ReminderListInfo type and their alarm field, not by name.
                        alarmInfo.name = "";
                        alarmInfo.group = "reminders_group";
                        alarmInfo.classname = className;
                        alarmInfo.alarm = alarm;
                        infos.add(alarmInfo);
                    }
                }
            }

        }

        if (alarms.size() > 0) {
            ListInfo title = new ListInfoSubheader();
            title.icon = "\ue855";
            title.name = "reminders_title";
            title.group = "reminders_group";
            title.classname = className;

            for (ReminderAlarm alarm : alarms) {
                ReminderListInfo info = new ReminderListInfo();
                info.icon = "\ue855";
                info.name = "";
                info.group = "reminders_group";
                info.classname = className;
                info.alarm = alarm;
            }
        }

        return infos;
    }

    @Override
    public void onItemClick(Fragment frag, ListInfo info) {
        // Only alarm rows are ReminderListInfo. Every other row is treated as a request to add a
        // reminder and passes its name key, such as reminder_dentist_name, as reminder_type.
        if (info instanceof ReminderListInfo) {
            Intent i = new Intent(frag.getActivity(), ReminderActivity.class);
            i.putExtra("reminder_entry_id", ((ReminderListInfo) info).alarm.id);
            frag.startActivity(i);
        } else {
            Intent i = new Intent(frag.getActivity(), AddReminderActivity.class);
            i.putExtra("reminder_type", info.name);
            frag.startActivity(i);
        }
    }

    @Override
    public void onItemLongClick(final Fragment frag, ListInfo info) {
        // Expects an alarm row. When it holds no alarm, no dialog is shown.
        final ReminderAlarm alarm = ((ReminderListInfo) info).alarm;

        if (alarm != null) {
            new AlertDialog.Builder(frag.getContext())
                    .setMessage(R.string.reminder_delete_message)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        // Detaches the alarm from its parent reminder, then persists all reminders
                        // so the removal is kept. The list is redrawn only when the host is a
                        // ServicesFragment.
                        alarm.getParent().removeEntry(alarm);
                        ReminderManager.instance.saveReminders();

                        if (frag instanceof ServicesFragment) {
                            ((ServicesFragment) frag).update();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }
}
