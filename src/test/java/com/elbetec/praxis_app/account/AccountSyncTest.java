package com.elbetec.praxis_app.account;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.messages.sync.MessageReceiver;

import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.form.layout.LayoutTestRunner;

/** Job 8: the sync alarm asks updated_infos what changed and reloads it (here a new message). */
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
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (MessageReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarm.operation.send();
            }
        }
    }

    private static Message message(String name) {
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
        syncAlarm(); // the first sync loads everything (no sync for ten days) and saves its time
        waitFor("the first sync", () -> FileUtils.getDefaultPreferences().getString("inf_last_mod", null) != null);
        String userId = AccountInfo.getInstance().getCredentials().getUserId();

        server.staff("message", "{\"patient_id\":" + userId + ",\"name\":\"Laborwerte\",\"content\":\"Ihre Werte sind da.\"}");
        assertNull(message("Laborwerte"));
        syncAlarm(); // now only what updated_infos names since then
        waitFor("the message", () -> message("Laborwerte") != null);
    }
}
