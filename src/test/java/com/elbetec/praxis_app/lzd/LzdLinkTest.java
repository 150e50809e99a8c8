/*
 * Each test starts the server, logs in, creates an asthma logbook and asks the test server's staff
 * side for an LZD code for this user, with a date range and one best value of 480. The code's
 * token and QR text are kept in fields. scanAndMerge feeds the QR text to the scanner, picks the
 * logbook on the following merge screen and waits until the LZD server reports the code as
 * confirmed. One test reaches the scanner from the services row after granting the camera
 * permission. The other scans directly, then checks the best value, a sent entry and its deletion
 * on the server.
 */
package com.elbetec.praxis_app.lzd;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.asthma.EventListInfo;
import com.elbetec.praxis_app.lzd.asthma.activities.AddEventActivity;
import com.elbetec.praxis_app.logbook.ui.LogbookSelectCell;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.telemed.TeleMedOVSTest;
import com.elbetec.praxis_app.telemed.activities.TeleMedActivity;
import com.elbetec.praxis_app.telemed.activities.TeleMedQRCodeActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.elbetec.libs.common.AppHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.form.layout.LayoutTestRunner;

/**
 * An asthma logbook is linked to the practice's LZD server by the QR code the
 * staff made; the best value comes from there, and its entries go there and are deleted there.
 */
@RunWith(LayoutTestRunner.class)
public class LzdLinkTest {

    private TabActivity tabs;
    private Logbook logbook;
    /**
     * Identifies the code on the LZD server; used both for server queries and to check the linked
     * logbook.
     */
    private String token;
    /**
     * Text given to the scanner as if read from the code.
     */
    private String qr;

    @Before
    public void start() throws Exception {
        startServer();
        tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        logbook = LogbookTest.newLogbook(tabs, "asthma");
        String userId = AccountInfo.getInstance().getCredentials().getUserId();
        // The user id is inserted unquoted, as a JSON number.
        JsonObject code = JsonParser.parseString(server.staff("lzd", "{\"patient_id\":" + userId + ",\"indication_app\":\"asthma\","
                + "\"range_from\":[\"01.01.2024\"],\"range_to\":[\"31.12.2030\"],"
                + "\"best_values\":[{\"value\":480,\"date\":\"2025-03-01T10:00:00+0000\"}]}")).getAsJsonObject();
        token = code.get("token").getAsString();
        // The device is given a camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Starts recorded during setup are dropped, so started(...) finds the screens the test
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        qr = code.get("qr").getAsString();
    }

    @After
    public void stop() {
        stopServer();
    }

    /**
     * Asks the test server for the code's state by token; the tests read its "entries" and
     * "confirmed" fields.
     */
    private JsonObject onLzdServer() {
        return JsonParser.parseString(server.staff("lzd_code", "{\"token\":\"" + token + "\"}")).getAsJsonObject();
    }

    /** The entries the patient made, as the LZD server holds them (the best value left out). */
    private JsonArray entriesOnLzdServer() {
        JsonArray made = new JsonArray();
        for (JsonElement e : onLzdServer().getAsJsonArray("entries")) {
            // Entries with a "type" field, such as the best value, are skipped.
            if (!e.getAsJsonObject().has("type")) {
                made.add(e);
            }
        }
        return made;
    }

    /** The scanner reads the code; the logbook the user picks on the next screen is merged with it. */
    private void scanAndMerge(TeleMedQRCodeActivity scanner) throws Exception {
        TeleMedOVSTest.scan(scanner, qr);
        QRActivity merge = Robolectric.buildActivity(QRActivity.class, started(QRActivity.class)).setup().get();
        ListView list = views(merge, ListView.class).get(0);
        tapButton(merge, "next"); // nothing picked yet
        assertEquals(AppHelper.getString("lzd_error_logbook_not_selected"), dialogMessage());
        // Every LogbookSelectCell row is clicked; the loop has no break.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getView(i, null, list) instanceof LogbookSelectCell) {
                clickRow(list, i);
            }
        }
        tapButton(merge, "next");
        waitFor("the confirmation on the LZD server", () -> onLzdServer().get("confirmed").getAsBoolean());
    }

    /** From the services row, with the camera granted, the code links the existing logbook. */
    @Test
    public void servicesRowScansTheCodeAndLinksTheLogbook() throws Exception {
        ListView services = servicesList(tabs);
        clickRow(services, row(services, ListInfo.class, "telemed_service_name"));
        // The row asks for permissions first; the requested set is checked and granted, then the
        // result is passed to tabs directly.
        ShadowActivity.PermissionsRequest asked = shadowOf(tabs).getLastRequestedPermission();
        assertArrayEquals(TeleMedOVSService.QRCODE_PERMISSIONS, asked.requestedPermissions);
        shadowOf(tabs).grantPermissions(asked.requestedPermissions);
        tabs.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // The telemed screen is started only once the permission result has arrived.
        TeleMedActivity telemed = Robolectric.buildActivity(TeleMedActivity.class, started(TeleMedActivity.class)).setup().get();
        tapButton(telemed, "telemed_qr_scan_button");
        scanAndMerge(Robolectric.buildActivity(TeleMedQRCodeActivity.class, started(TeleMedQRCodeActivity.class)).setup().get());
        Logbook linked = Logbook.loadLZDLogbook(logbook.uid);
        assertEquals(token, linked.lzd_token);
        // The linked logbook keeps the token and reports isPaedexpert.
        assertTrue(linked.isPaedexpert());
    }

    /** The best value shows; a new entry reaches the LZD server, and its deletion too. */
    @Test
    public void linkedLogbookShowsTheBestValueAndSendsItsEntries() throws Exception {
        // The scanner is built directly, without the services row.
        scanAndMerge(Robolectric.buildActivity(TeleMedQRCodeActivity.class).setup().get());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), LZD_LogbookActivity.class).putExtra("logbook_id", logbook.uid);
        // The best value arrives in the background as an event of typ "best_value".
        waitFor("the best value from the LZD server", () -> !DBHolder.getInstance().getDefSession().getEventDao().queryBuilder()
                .where(EventDao.Properties.Logbook_id.eq(logbook.uid), EventDao.Properties.Typ.eq("best_value")).list().isEmpty());
        assertTrue(shows(Robolectric.buildActivity(LZD_LogbookActivity.class, open).setup().get(), "Bestwert: 480"));

        Intent add = new Intent(RuntimeEnvironment.getApplication(), AddEventActivity.class).putExtra("logbook_id", logbook.uid);
        AddEventActivity entry = Robolectric.buildActivity(AddEventActivity.class, add).setup().get();
        control(entry, "time").field.setValue("lzd_asthma_time_0");
        type(entry, "value", "350");
        tapButton(entry, "save");
        // Here a single save tap is expected to close the form.
        assertTrue(entry.isFinishing());
        waitFor("the entry on the LZD server", () -> entriesOnLzdServer().size() == 1);
        assertEquals(350, entriesOnLzdServer().get(0).getAsJsonObject().get("value").getAsInt());

        LZD_LogbookActivity book = Robolectric.buildActivity(LZD_LogbookActivity.class, open).setup().get();
        ListView list = views(book, ListView.class).get(0);
        waitFor("the entry in the list", () -> eventRow(list) >= 0);
        // A long press opens a dialog whose positive button confirms the deletion; the main looper
        // is then drained.
        longClickRow(list, eventRow(list));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the deletion on the LZD server", () -> entriesOnLzdServer().size() == 0);
    }

    /**
     * Index of the first asthma entry row, or -1; other rows are skipped by type.
     */
    private static int eventRow(ListView list) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getListItem(i) instanceof EventListInfo) {
                return i;
            }
        }
        return -1;
    }
}
