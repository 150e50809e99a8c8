/*
 * Checks that BackupIO gives null while no reminders are saved, then saves one reminder and reads
 * it back, comparing its name, its alert count and its only alert's calendar and text.
 * Translations are loaded before the Reminder is built, because its alert text comes from the
 * texts of its type.
 */
package com.elbetec.praxis_app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elbetec.praxis_app.reminders.models.Reminder;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import app.form.layout.LayoutTestRunner;

/** The reminders ReminderManager keeps, saved and read back. */
@RunWith(LayoutTestRunner.class)
public class BackupIOTest {

    @Test
    public void remindersSurviveASaveAndRead() {
        // Null, not an empty list, is the answer when nothing has been saved yet.
        assertNull(BackupIO.getEntries(Reminder.class));

        // a reminder as AddReminderActivity makes it: its alarm comes from the texts of its type
        Utils.loadTranslationsFromStringResources(RuntimeEnvironment.getApplication());
        ArrayList<Reminder> reminders = new ArrayList<>();
        reminders.add(new Reminder("reminder_checkup_name", Calendar.getInstance()));
        BackupIO.saveEntrys(reminders, Reminder.class);

        ArrayList<Reminder> read = BackupIO.getEntries(Reminder.class);
        assertEquals(1, read.size());
        assertEquals("reminder_checkup_name", read.get(0).getNameOfReminder());
        assertEquals(1, read.get(0).getAllAlerts().size());
        // Calendar equality requires the whole time and the calendar's settings to survive the
        // save and read.
        assertEquals(reminders.get(0).getAllAlerts().get(0).getCal(), read.get(0).getAllAlerts().get(0).getCal());
        assertEquals(reminders.get(0).getAllAlerts().get(0).getFullText(), read.get(0).getAllAlerts().get(0).getFullText());
    }
}
