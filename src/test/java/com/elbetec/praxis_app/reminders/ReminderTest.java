/*
 * Covers the check-up reminder from the services tab: adding it through a date picker, the alarm
 * it schedules, showing it, marking it done, deleting it by long-press, and the notification that
 * fires when it is due. ReminderManager.instance outlives each test, so the reminder is removed
 * before every test. The server runs once for the class. Each test logs in, adds the reminder
 * through addReminder and then checks the manager's alarms, the BackupIO entries and the services
 * list.
 */
package com.elbetec.praxis_app.reminders;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.adapters.PageViewAdapter;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.listeners.InternalAlertListener;
import com.elbetec.praxis_app.reminders.activities.AddReminderActivity;
import com.elbetec.praxis_app.reminders.activities.ReminderActivity;
import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.reminders.models.Reminder;
import com.elbetec.praxis_app.reminders.models.ReminderAlarm;
import com.elbetec.praxis_app.utils.BackupIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import app.form.layout.LayoutTestRunner;

/** A check-up reminder is added in the services tab, opened, marked done or deleted, and its alarm notifies. */
@RunWith(LayoutTestRunner.class)
public class ReminderTest {
    /**
     * A single key serves two purposes: finding the reminder's row in the services list and naming
     * the reminder to remove.
     */
    private static final String CHECKUP = "reminder_checkup_name";

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Before
    public void noReminders() {
        ReminderManager.instance.removeReminder(CHECKUP); // the manager lives as long as the process
    }

    /** The last check-up eleven months ago: the next is due in a month. */
    private static Calendar lastCheckup() {
        Calendar last = Calendar.getInstance();
        // Example: in May this gives June of the previous year. With the reminder due twelve
        // months after the last check-up, that is June of this year, one month ahead, so the alarm
        // lies in the future.
        last.add(Calendar.MONTH, -11);
        return last;
    }

    /** Taps the reminder type in the services tab and saves the date picked on the add screen. */
    private static void addReminder(TabActivity tabs, Calendar last) throws Exception {
        ListView services = servicesList(tabs);
        clickRow(services, row(services, ListInfo.class, CHECKUP));
        AddReminderActivity add = next(AddReminderActivity.class);
        // The last TextView of the date control is the one that opens the picker.
        List<TextView> texts = views(control(add, "date"), TextView.class);
        texts.get(texts.size() - 1).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // Calendar.MONTH is zero-based, like the month argument of DatePickerDialog, so it is
        // passed through unchanged.
        picker.updateDate(last.get(Calendar.YEAR), last.get(Calendar.MONTH), last.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date-set listener write the picked date into the form before saving.
        shadowOf(Looper.getMainLooper()).idle();
        tapButton(add, "save");
        // A save that succeeds finishes the add screen.
        assertTrue(add.isFinishing());
    }

    /** Back on the tabs, the services tab rebuilds its list as it does when it starts again. */
    private static ListView backToServices(TabActivity tabs) throws Exception {
        // The tabs activity is not brought back to the front in the test, so the services tab is
        // rebuilt by hand.
        servicesTab(tabs).update();
        return servicesList(tabs);
    }

    private static void confirm() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reminderIsAddedSavedAndListed() throws Exception {
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        Calendar last = lastCheckup();
        addReminder(tabs, last);

        List<ReminderAlarm> alarms = ReminderManager.instance.getReminderAlarms();
        assertEquals(1, alarms.size());
        // The due date is worked out from the picked date by adding twelve months.
        Calendar due = (Calendar) last.clone();
        due.add(Calendar.MONTH, 12);
        // Only the year and the day of the year are compared, so the time of day of the alarm does
        // not matter.
        assertEquals(due.get(Calendar.DAY_OF_YEAR), alarms.get(0).getCal().get(Calendar.DAY_OF_YEAR));
        assertEquals(due.get(Calendar.YEAR), alarms.get(0).getCal().get(Calendar.YEAR));
        // One BackupIO entry shows the reminder was saved.
        assertEquals(1, BackupIO.getEntries(Reminder.class).size());

        ListView services = backToServices(tabs);
        // Reminder rows are looked up with an empty name.
        waitFor("the reminder row", () -> row(services, ReminderListInfo.class, "") >= 0);
        // The "reminders_group" section of the adapter holds exactly one reminder row.
        assertEquals(1, ((ListAdapter) services.getAdapter()).elements.get("reminders_group").stream()
                .filter(info -> info instanceof ReminderListInfo).count());
    }

    @Test
    public void reminderIsOpenedAndDoneThenDeletedFromTheList() throws Exception {
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        addReminder(tabs, lastCheckup());
        ListView services = backToServices(tabs);
        waitFor("the reminder row", () -> row(services, ReminderListInfo.class, "") >= 0);

        clickRow(services, row(services, ReminderListInfo.class, ""));
        ReminderActivity open = next(ReminderActivity.class);
        String fullText = ReminderManager.instance.getReminderAlarms().get(0).getFullText();
        assertTrue(views(open, TextView.class).stream().anyMatch(t -> fullText.equals(t.getText().toString())));
        // Marking the reminder done needs the confirmation dialog. Afterwards the alarm and the
        // saved entry are gone and the screen finishes.
        tapButton(open, "reminder_entry_check");
        confirm();
        assertTrue(open.isFinishing());
        assertTrue(ReminderManager.instance.getReminderAlarms().isEmpty());
        assertTrue(BackupIO.getEntries(Reminder.class).isEmpty());

        addReminder(tabs, lastCheckup());
        // The list view returned here is not kept; the waits below use the list from earlier.
        backToServices(tabs);
        waitFor("the reminder row", () -> row(services, ReminderListInfo.class, "") >= 0);
        // Long-pressing a reminder row asks for confirmation before deleting.
        longClickRow(services, row(services, ReminderListInfo.class, ""));
        confirm();
        assertTrue(ReminderManager.instance.getReminderAlarms().isEmpty());
        waitFor("the row to go", () -> row(services, ReminderListInfo.class, "") < 0);
    }

    @Test
    public void dueReminderPostsANotificationThatOpensTheServices() throws Exception {
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        addReminder(tabs, lastCheckup());
        ReminderAlarm alarm = ReminderManager.instance.getReminderAlarms().get(0);

        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm scheduled = null;
        // The alarm whose PendingIntent targets InternalAlertListener is the reminder's. If
        // several match, the last one is taken.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms()) {
            if (InternalAlertListener.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                scheduled = a;
            }
        }
        // The alarm is set for exactly the reminder's due time. The test fails here if no matching
        // alarm was found.
        assertEquals(alarm.getCal().getTimeInMillis(), scheduled.triggerAtTime);
        // Sending the PendingIntent plays the part of the alarm firing. Idling then runs the
        // receiver, which posts the notification.
        scheduled.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(100500);
        assertEquals(alarm.getFullText(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        // The last saved intent is the one that opens, so this works whether the PendingIntent
        // holds one intent or a back stack.
        Intent open = opens[opens.length - 1];
        assertEquals(TabActivity.class.getName(), open.getComponent().getClassName());
        TabActivity opened = Robolectric.buildActivity(TabActivity.class, open).setup().get();
        // Advancing the looper by one second lets the tab switch done at start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PageViewAdapter pages = (PageViewAdapter) opened.pager.getAdapter();
        // The current page must be the services tab itself, not just an equal object.
        assertSame(servicesTab(opened), pages.getItem(opened.pager.getCurrentItem()));
    }
}
