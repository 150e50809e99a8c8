/*
 * Gives the logged-in patient a therapy with two blocks and two doses through the server, then
 * walks from the services tab into the therapy list, the dose list, one dose's detail and the
 * therapy info, and finally ends the therapy with a long press and the dialog's positive button.
 * therapyRow and rowOf find rows by the type of the adapter item and return -1 while there is
 * none, so the waits can poll them until the asynchronously loaded lists fill. The therapy list
 * view is kept and polled again after ending, so the test relies on that list refreshing in place.
 */
package com.elbetec.praxis_app.therapies;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.activities.TherapyInfoActivity;
import com.elbetec.praxis_app.therapies.activities.TherapyNotificationActivity;
import com.elbetec.praxis_app.therapies.activities.TherapyNotificationListActivity;
import com.elbetec.praxis_app.therapies.activities.TherapyServiceActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.form.layout.LayoutTestRunner;

/** A therapy the practice adds is listed, opened with its doses, phases and note, and ended. */
@RunWith(LayoutTestRunner.class)
public class TherapyTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    /**
     * Cast to the app's ListAdapter for getListItem; a different adapter type would throw
     * ClassCastException.
     */
    private static ListAdapter adapter(ListView list) {
        return (ListAdapter) list.getAdapter();
    }

    /** The row of the therapy with this name, -1 while there is none. */
    private static int therapyRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ListInfo info = adapter(list).getListItem(i);
            // Rows of other types, and therapy rows whose therapy is still null, are skipped
            // rather than matched.
            if (info instanceof TherapyListInfo && ((TherapyListInfo) info).therapy != null && name.equals(((TherapyListInfo) info).therapy.name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First row whose item is an instance of cls, subclasses included.
     */
    private static int rowOf(ListView list, Class<?> cls) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (cls.isInstance(adapter(list).getListItem(i))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void therapyIsListedOpenedAndEnded() throws Exception {
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        server.staff("therapy", "{\"patient_id\":" + AccountInfo.getInstance().getCredentials().getUserId()
                + ",\"name\":\"Eisentherapie\",\"note\":\"Eisen zum Fruehstueck\",\"blocks\":[{\"start\":\"04.03.2024\",\"cycle_id\":\"1\"},{\"start\":\"11.03.2024\",\"cycle_id\":\"2\"}],"
                + "\"doses\":[{\"amount\":\"50 mg\",\"sent_at\":\"04.03.2024 08:00\"},{\"amount\":\"100 mg\",\"sent_at\":\"11.03.2024 08:00\"}]}");

        ListView services = servicesList(tabs);
        clickRow(services, row(services, ListInfo.class, "therapy_service_name"));
        TherapyServiceActivity therapies = next(TherapyServiceActivity.class);
        ListView list = views(therapies, ListView.class).get(0);
        // The list loads asynchronously, so the new therapy is awaited; the second name must also
        // be present, and must still be there at the end.
        waitFor("the therapies", () -> therapyRow(list, "Eisentherapie") >= 0);
        assertTrue(therapyRow(list, "Hyposensibilisierung") >= 0);

        clickRow(list, therapyRow(list, "Eisentherapie"));
        TherapyNotificationListActivity doses = next(TherapyNotificationListActivity.class);
        ListView doseList = views(doses, ListView.class).get(0);
        // First dose row after any leading rows of other types; it must be the 100 mg dose, the
        // later one.
        int first = rowOf(doseList, TherapyNotificationListInfo.class);
        assertEquals("100 mg", ((TherapyNotificationListInfo) adapter(doseList).getListItem(first)).notification.getAmount());
        // Nothing may follow the two dose rows: with one leading row, first is 1 and the count
        // must be 3.
        assertEquals(first + 2, doseList.getAdapter().getCount()); // newest first, then the other dose, each once for both blocks

        clickRow(doseList, first);
        TherapyNotificationActivity dose = next(TherapyNotificationActivity.class);
        ListView doseDetail = views(dose, ListView.class).get(0);
        // The note row carries the therapy's "note" text unchanged.
        assertEquals("Eisen zum Fruehstueck", ((TherapyNoteListInfo) adapter(doseDetail).getListItem(rowOf(doseDetail, TherapyNoteListInfo.class))).note);
        // The header row of the dose detail leads to the therapy info.
        clickRow(doseDetail, rowOf(doseDetail, TherapyHeaderListInfo.class));
        TherapyInfoActivity info = next(TherapyInfoActivity.class);
        ListView infoList = views(info, ListView.class).get(0);
        // The first phase row must start on the first block's start date, formatted dd.MM.yyyy for
        // comparison.
        assertEquals("04.03.2024", new java.text.SimpleDateFormat("dd.MM.yyyy").format(
                ((TherapyPhaseListInfo) adapter(infoList).getListItem(rowOf(infoList, TherapyPhaseListInfo.class))).phase.startDate));

        longClickRow(list, therapyRow(list, "Eisentherapie"));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper by the click before polling the list.
        shadowOf(Looper.getMainLooper()).idle();
        // Both conditions are required, so a list that merely emptied or failed to load does not
        // count as the therapy ending.
        waitFor("the therapy to end", () -> therapyRow(list, "Eisentherapie") < 0 && therapyRow(list, "Hyposensibilisierung") >= 0);
    }
}
