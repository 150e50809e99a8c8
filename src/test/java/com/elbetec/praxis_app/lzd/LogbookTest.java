/*
 * Tests that create a logbook through the services tab and sync one headache entry with the test
 * server, which is started once for the class. The public newLogbook is also used by the other
 * logbook test classes. It walks the type screen and the patient screen and then looks the new
 * logbook up in the database. The test saves an entry, waits for the background sync to set the
 * ids from the server, and reads the server's copy. It then clears the app, reinstalls the saved
 * key, logs in again and waits for the entry to come back from the server.
 */
package com.elbetec.praxis_app.lzd;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.views.cell.PatientCell;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.headache.LogbookFactory;
import com.elbetec.praxis_app.lzd.headache.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.google.gson.JsonParser;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;

import app.form.layout.LayoutTestRunner;

/** A new logbook and its entries, kept on the phone and synced with the practice's journal and items. */
@RunWith(LayoutTestRunner.class)
public class LogbookTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    /**
     * Null whenever the table holds no rows or several, so waits on it also require exactly one
     * event.
     */
    private static Event onlyEvent() {
        List<Event> events = DBHolder.getInstance().getDefSession().getEventDao().loadAll();
        return events.size() == 1 ? events.get(0) : null;
    }

    /**
     * The logbook row of the services tab, the type (Next is refused until one is picked),
     * then the patient; the new logbook.
     */
    public static Logbook newLogbook(TabActivity tabs, String type) throws Exception {
        ListView services = servicesList(tabs);
        clickRow(services, row(services, ListInfo.class, "lzd_service_name"));
        LZD_SelectTypeActivity types = Robolectric.buildActivity(LZD_SelectTypeActivity.class, started(LZD_SelectTypeActivity.class)).setup().get();
        // Next is tapped before any type is chosen, to check the refusal dialog.
        tapButton(types, "next");
        assertEquals(AppHelper.getString("lzd_error_type_not_selected"), dialogMessage());
        ListView typeList = views(types, ListView.class).get(0);
        ListAdapter adapter = (ListAdapter) typeList.getAdapter();
        // Every type row with this name is clicked; the loop has no break.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getListItem(i) instanceof LZD_SelectTypeActivity.LogbookTypeListinfo && type.equals(adapter.getListItem(i).name)) {
                clickRow(typeList, i);
            }
        }
        tapButton(types, "next");

        LZD_SelectPatientActivity patients = Robolectric.buildActivity(LZD_SelectPatientActivity.class, started(LZD_SelectPatientActivity.class)).setup().get();
        ListView list = views(patients, ListView.class).get(0);
        // Patients load in the background.
        waitFor("the patients", () -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are told apart by the view they render; the first PatientCell is chosen.
            if (list.getAdapter().getView(i, null, list) instanceof PatientCell) {
                clickRow(list, i);
                break;
            }
        }
        tapButton(patients, "next");
        // Returns the first stored LZD logbook whose type matches.
        for (Logbook logbook : Logbook.loadLZDLogbooks()) {
            if (logbook.type.equals(type)) {
                return logbook;
            }
        }
        throw new AssertionError("no new " + type + " logbook");
    }

    /** An entry needs a daytime; saved with the preselected one, it reaches the practice. */
    @Test
    public void newEntryIsSyncedToTheJournal() throws Exception {
        Logbook logbook = newLogbook(login(DEMO_EMAIL, DEMO_PASSWORD), "headache");

        Intent add = new Intent(RuntimeEnvironment.getApplication(), AddEventActivity.class).putExtra("logbook_id", logbook.uid);
        AddEventActivity tried = Robolectric.buildActivity(AddEventActivity.class, add).setup().get();
        ((ListField) control(tried, "daytime").field).setValues(new HashSet<>());
        control(tried, "paintype").field.setValue(AddEventActivity.painSource.get(0));
        // Save is repeated until a dialog message appears, as the form refuses nothing until the
        // logbook has loaded.
        waitFor("the logbook to load", () -> {
            tapButton(tried, "save");
            return !dialogMessage().isEmpty();
        });
        // The message is error_is_empty filled in with the daytime label.
        assertEquals(AppHelper.formatString("error_is_empty", AppHelper.getString("lzd_headache_daytime")), dialogMessage());
        // A refused save leaves the activity open.
        assertFalse(tried.isFinishing());

        // the daytime the form preselects counts as chosen
        AddEventActivity entry = Robolectric.buildActivity(AddEventActivity.class, add).setup().get();
        control(entry, "paintype").field.setValue(AddEventActivity.painSource.get(0));
        waitFor("the entry to be saved", () -> {
            tapButton(entry, "save");
            return entry.isFinishing();
        });
        // The preselected daytime is the first entry of timeSource, and it ends up in the stored
        // comment.
        assertTrue(onlyEvent().comment.contains(AddEventActivity.timeSource.get(0)));
        // what the form stored can be sent on to a linked LZD journal
        assertNotNull(new LogbookFactory().formatAsJSON(onlyEvent()));

        // the sync waits 10 s for more changes, then creates the journal and the item: the ids come
        // from the server's answers
        waitFor("the item on the server", () -> onlyEvent() != null && onlyEvent().syncid != 0);
        // Besides the item id, the logbook's remote journal id is set.
        assertFalse(Logbook.loadLZDLogbook(logbook.uid).remote_id.isEmpty());
        // The staff call answers with the patient as JSON; the first of item_comments is the
        // server's copy of the entry.
        String onServer = JsonParser.parseString(server.staff("patient", "{\"email\":\"" + DEMO_EMAIL + "\"}"))
                .getAsJsonObject().getAsJsonArray("item_comments").get(0).getAsString();
        // The server's copy is not empty and does not contain the pain type as plain text, unlike
        // the phone's comment.
        assertFalse(onServer, onServer.isEmpty() || onServer.contains(AddEventActivity.painSource.get(0)));

        // another phone of the user (the key restored from the first) gets the entry from the practice
        byte[] key = ServiceLocator.getInstance().getService(KeystoreService.class).secureKey;
        MyApplication.instance.clear();
        ServiceLocator.getInstance().getService(KeystoreService.class).useNewKey(key);
        login(DEMO_EMAIL, DEMO_PASSWORD);
        // The pain type is readable again, so the restored key reads what the server holds.
        waitFor("the entry from the practice", () -> onlyEvent() != null && onlyEvent().comment.contains(AddEventActivity.painSource.get(0)));
    }
}
