/*
 * Drives a video-consultation code from creation on the server, through the QR scanner and the
 * confirmation screen, into the stored logbook, then fires the hourly receiver once and waits for
 * the accounted record. One server serves the whole class, started before the first test and
 * stopped after the last. scan reaches the scanner view's private listener by reflection, so a
 * decoded text can be injected without a camera frame. Order matters: the receiver is cancelled
 * before scanning, so the later enabled-state check proves the scan switched it back on, and the
 * alarm's saved intent is the one replayed to the receiver.
 */
package com.elbetec.praxis_app.telemed;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.alarmmanager.SchedulerManager;
import com.elbetec.praxis_app.telemed.activities.TeleMedOVSActivity;
import com.elbetec.praxis_app.telemed.activities.TeleMedQRCodeActivity;
import com.elbetec.praxis_app.telemed.sync.TeleMedReceiver;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

import app.form.layout.LayoutTestRunner;

/** A scanned video-consultation code is registered, kept, confirmed and its quarters accounted each hour. */
@RunWith(LayoutTestRunner.class)
public class TeleMedOVSTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    /** Hands the text to the scanner view's listener, as the library does when it decodes a frame. */
    public static void scan(TeleMedQRCodeActivity scanner, String text) throws Exception {
        // Takes the first QRCodeReaderView in the activity's views; the listener read below is the
        // one the activity registered on it during setup.
        QRCodeReaderView reader = views(scanner, QRCodeReaderView.class).get(0);
        // The field is private to the library; if it is renamed, getDeclaredField throws
        // NoSuchFieldException and the test fails before any scan.
        Field listener = QRCodeReaderView.class.getDeclaredField("mOnQRCodeReadListener");
        listener.setAccessible(true);
        ((QRCodeReaderView.OnQRCodeReadListener) listener.get(reader)).onQRCodeRead(text, new PointF[0]);
    }

    @Test
    public void scannedOvsCodeIsRegisteredAndAccountedByTheHourlySync() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        String userId = AccountInfo.getInstance().getCredentials().getUserId();
        // The practice side issues the code for the logged-in patient's id; the JSON answer
        // carries "qr", the text to scan, and "token", which the logbook must hold afterwards.
        JsonObject code = JsonParser.parseString(server.staff("lzd",
                "{\"patient_id\":" + userId + ",\"indication_app\":\"ovs\",\"indication_label\":\"Videosprechstunde\","
                        + "\"range_from\":[\"01.01.2024\"],\"range_to\":[\"31.12.2030\"]}")).getAsJsonObject();

        // while no code is linked, the receiver has switched itself off
        SchedulerManager.cancelReceiver(RuntimeEnvironment.getApplication(), TeleMedReceiver.class);
        // Package manager and component are kept so the receiver's enabled state can be read after
        // the scan.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName receiver = new ComponentName(RuntimeEnvironment.getApplication(), TeleMedReceiver.class);

        // the device has a camera (the scanner view refuses to start without one)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        TeleMedQRCodeActivity scanner = Robolectric.buildActivity(TeleMedQRCodeActivity.class).setup().get();
        scan(scanner, code.get("qr").getAsString());
        // The intent the scanner launched is reused to build the confirmation screen, so that
        // screen gets the scan's extras.
        Intent next = started(TeleMedOVSActivity.class);
        TeleMedOVSActivity ovs = Robolectric.buildActivity(TeleMedOVSActivity.class, next).setup().get();
        tapButton(ovs, "next");
        // The confirmation screen must report result code 1, which is then handed back to the
        // scanner as its activity result.
        assertEquals(1, shadowOf(ovs).getResultCode());
        shadowOf(scanner).receiveResult(next, 1, null);
        assertTrue(scanner.isFinishing());

        // Right after scanning the code is stored with its token but unconfirmed; only the sync
        // pass below confirms it.
        OVSObject stored = TeleMedOVSService.loadOVSLogbook();
        assertEquals(code.get("token").getAsString(), stored.getToken());
        assertFalse(stored.isConfirmed());

        // the hourly alarm is armed, for the receiver switched on again; its broadcast runs one sync pass
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(receiver));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Intent broadcast = null;
        // Picks the alarm whose pending intent targets TeleMedReceiver; 60 * 60000 ms is 3,600,000
        // ms, one hour. If no alarm matches, broadcast stays null.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if (saved.getComponent().getClassName().equals(TeleMedReceiver.class.getName())) {
                assertEquals(60 * 60000L, alarm.getIntervalMs());
                broadcast = saved;
            }
        }
        // Calling onReceive directly runs one pass now instead of waiting for the alarm to fire.
        new TeleMedReceiver().onReceive(RuntimeEnvironment.getApplication(), broadcast);

        // the sync rewrites the file, so a read in between finds none
        OVSObject[] read = new OVSObject[1];
        // The one-slot array lets the lambda hand out what it read; polling goes on while the file
        // is missing or its accountingID is still empty.
        waitFor("the accounting", () -> (read[0] = TeleMedOVSService.loadOVSLogbook()) != null && !read[0].getAccountingID().isEmpty());
        OVSObject synced = read[0];
        assertTrue(synced.isConfirmed());
        // Both fields hold JSON text: the quarters under "quarter", their ids under "accounting".
        JSONArray quarters = new JSONObject(synced.getAccounting_quarters()).getJSONArray("quarter");
        JSONArray ids = new JSONObject(synced.getAccountingID()).getJSONArray("accounting");
        // Each accounted quarter must have its own id, and each id must be positive.
        assertEquals(quarters.length(), ids.length());
        for (int i = 0; i < ids.length(); i++) {
            assertTrue(ids.getJSONObject(i).getInt("id") > 0);
        }
    }
}
