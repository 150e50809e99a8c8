/*
 * Checks the push path end to end against a shared server: a staff action creates a push,
 * deliverLastPush hands it to the app, and the test inspects the single notification and the
 * intent it opens. It also checks the reverse direction, where the device's token reaches the
 * patient record at login, on refresh and after boot. Helpers read the logged-in user, the
 * server's token list, the stored chats and the chat tab's index. Stored data is awaited with
 * waitFor rather than read at once.
 */
package com.elbetec.praxis_app.core.firebase;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.chat.ChatSource;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.chat.fragments.MyChatFragment;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.adapters.PageViewAdapter;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.messages.sync.MessageReceiver;
import com.elbetec.praxis_app.telemed.sync.TeleMedReceiver;
import com.elbetec.praxis_app.therapies.activities.TherapyNotificationListActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.elbetec.libs.common.ServiceLocator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.form.layout.LayoutTestRunner;

/** The practice's pushes reach the app as notifications; the device's push token reaches the practice. */
@RunWith(LayoutTestRunner.class)
public class PushTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    /**
     * The logged-in patient's id, used as patient_id in every staff call.
     */
    private static String userId() {
        return AccountInfo.getInstance().getCredentials().getUserId();
    }

    /** The push tokens the practice holds for the patient's devices. */
    private static String tokensOnServer() {
        JsonObject patient = JsonParser.parseString(server.staff("patient", "{\"patient_id\":" + userId() + "}")).getAsJsonObject();
        // The "mobiles" value is rendered as JSON text, so callers search it as a string.
        return patient.get("mobiles").toString();
    }

    private static String deviceToken() {
        // getResult reads the token Task without waiting, so the token must already be available
        // when this is called.
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    /** The notification the app shows and the intent it opens. */
    private static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Exactly one notification is required, so every caller also checks that no second
        // notification was shown.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static boolean chatStored(String text) {
        // Matches stored chats on exact text equality.
        return ServiceLocator.getInstance().getService(ChatSource.class).loadAll().stream().anyMatch((Chat c) -> text.equals(c.text));
    }

    /**
     * Finds the chat tab by fragment type rather than a fixed index; with no such page the test
     * fails.
     */
    private static int chatTab(TabActivity tabs) {
        PageViewAdapter adapter = (PageViewAdapter) tabs.pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof MyChatFragment) {
                return i;
            }
        }
        throw new AssertionError("no chat tab");
    }

    private static Intent opens(Notification n) {
        // A PendingIntent can carry a stack of intents; the last one is the activity that opens on
        // top.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    @Test
    public void chatAnswerIsNotifiedAndOpensTheChat() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        server.staff("chat", "{\"patient_id\":" + userId() + ",\"content\":\"Ihr Rezept liegt bereit.\"}");
        // The push the server produced for the staff chat must be addressed to this device's
        // token.
        assertTrue(lastPush().get("tokens").contains(deviceToken()));

        deliverLastPush();
        Notification n = notification();
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("Ihr Rezept liegt bereit."));
        Intent open = opens(n);
        assertEquals(TabActivity.class.getName(), open.getComponent().getClassName());
        // Polls until the chat with this text is stored.
        waitFor("the chat message", () -> chatStored("Ihr Rezept liegt bereit."));

        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, open).setup().get();
        // Runs posted work, including work delayed up to 300 ms, so the pager's switch to the chat
        // tab has happened before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(chatTab(tabs), tabs.pager.getCurrentItem());
    }

    @Test
    public void chatOnScreenTakesThePushWithoutNotification() throws Exception {
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        // With the chat tab already showing, the same push must be stored but shown as no
        // notification.
        tabs.pager.setCurrentItem(chatTab(tabs));
        shadowOf(Looper.getMainLooper()).idle();
        server.staff("chat", "{\"patient_id\":" + userId() + ",\"content\":\"Bis gleich.\"}");

        deliverLastPush();
        waitFor("the chat message", () -> chatStored("Bis gleich."));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void messageIsNotifiedAndOpensTheMessage() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        server.staff("message", "{\"patient_id\":" + userId() + ",\"name\":\"Impftermin\",\"content\":\"Bitte melden Sie sich.\"}");

        deliverLastPush();
        Intent open = opens(notification());
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        // getLongExtra returns 0 when the extra is missing, and no stored message is expected to
        // match that id.
        long id = open.getLongExtra("message_id", 0);
        waitFor("the message", () -> ServiceLocator.getInstance().getService(MessageSource.class).loadAll().stream()
                .anyMatch((Message m) -> Long.valueOf(id).equals(m.message_id) && "Impftermin".equals(m.name)));
    }

    @Test
    public void therapyIsNotifiedAndForceUpdateSyncs() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        server.staff("therapy", "{\"patient_id\":" + userId() + ",\"name\":\"Eisentherapie\",\"blocks\":[{\"start\":\"04.03.2024\",\"cycle_id\":\"1\"}]}");
        deliverLastPush();
        Intent open = opens(notification());
        assertEquals(TherapyNotificationListActivity.class.getName(), open.getComponent().getClassName());
        // Both sides are compared as strings, so the extra's stored type does not affect the
        // check.
        assertEquals(lastPush().get("treatment_id"), String.valueOf(open.getExtras().get("therapy_id")));

        // a message whose push is lost comes with the practice's "update now"
        server.staff("message", "{\"patient_id\":" + userId() + ",\"name\":\"Nachtrag\",\"content\":\"-\"}");
        Map<String, String> update = new HashMap<>();
        update.put("action", "force_update");
        // This data-only message is built by hand and given straight to GcmMessagingService;
        // deliverLastPush is not used, so only "force_update" can bring in the new message.
        Robolectric.setupService(GcmMessagingService.class).onMessageReceived(new RemoteMessage("server", update));
        waitFor("the message", () -> ServiceLocator.getInstance().getService(MessageSource.class).loadAll().stream()
                .anyMatch((Message m) -> "Nachtrag".equals(m.name)));
    }

    @Test
    public void tokenReachesThePracticeAtLoginOnRefreshAndAfterBoot() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        login(DEMO_EMAIL, DEMO_PASSWORD); // the same device logs in again
        // With limit -1, split keeps empty trailing pieces, so occurrences are pieces minus one:
        // "[\"t\"]" split on "t" gives 2 pieces, so 1. Logging in twice must still store the token
        // once.
        assertEquals(1, tokensOnServer().split(deviceToken(), -1).length - 1);

        // A refreshed token must reach the patient record.
        Robolectric.setupService(GcmMessagingService.class).onNewToken("fcm-erneuert");
        waitFor("the new token", () -> tokensOnServer().contains("fcm-erneuert"));

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Clears every scheduled alarm, so any alarm found later was armed by the boot broadcast.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // After boot, the record must again hold the current device token and no longer hold the
        // refreshed one.
        waitFor("the token after boot", () -> tokensOnServer().contains(deviceToken()) && !tokensOnServer().contains("fcm-erneuert"));
        List<String> armed = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            armed.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        // The boot handling must arm alarms for both MessageReceiver and TeleMedReceiver; the list
        // of armed receivers is printed on failure.
        assertTrue(armed.toString(), armed.contains(MessageReceiver.class.getName()) && armed.contains(TeleMedReceiver.class.getName()));
    }
}
