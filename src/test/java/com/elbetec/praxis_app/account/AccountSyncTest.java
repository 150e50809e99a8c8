/*
 * Checks the incremental sync path. It logs in and stores the current time as the last sync time,
 * then has the server add a message for the user. Next it fires the scheduled alarm aimed at
 * MessageReceiver and polls the local MessageSource until the new message appears.
 */
package com.elbetec.praxis_app.account;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.messages.sync.MessageReceiver;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

import app.form.layout.LayoutTestRunner;

/** The sync alarm asks updated_infos what changed and reloads it (here a new message). */
@RunWith(LayoutTestRunner.class)
public class AccountSyncTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    /** Fires the app's repeating sync alarm. */
    private static void syncAlarm() throws Exception {
        // Goes through every alarm the shadow AlarmManager holds and fires the ones whose
        // PendingIntent targets MessageReceiver; if none matches, nothing fires and the later wait
        // times out.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (MessageReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarm.operation.send();
            }
        }
    }

    private static Message message(String name) {
        // A linear scan over all stored messages that returns the first one with an equal name.
        for (Message m : ServiceLocator.getInstance().getService(MessageSource.class).loadAll()) {
            if (name.equals(m.name)) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void newMessageArrivesWithTheNextSync() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        // the last sync was now, so the next one reloads only what updated_infos names
        FileUtils.getDefaultPreferences().edit().putString("inf_last_mod",
                DateHelper.format(new Date(), "dd.MM.yyyy HH:mm:ss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC)).commit();
        String userId = AccountInfo.getInstance().getCredentials().getUserId();

        // Creates a message for this patient on the server; the id is sent as a JSON number.
        server.staff("message", "{\"patient_id\":" + userId + ",\"name\":\"Laborwerte\",\"content\":\"Ihre Werte sind da.\"}");
        // The message must be missing before the sync, so that finding it afterwards shows the
        // sync loaded it.
        assertNull(message("Laborwerte"));
        syncAlarm();
        waitFor("the message", () -> message("Laborwerte") != null);
    }
}
