/*
 * Robolectric tests that make a logbook of one kind through LogbookTest.newLogbook, add entries by
 * building that kind's AddEventActivity with the logbook's uid, then reopen an entry from the
 * logbook screen's list and edit it. Results are checked on the Event rows in the app's database.
 * Here the server is started and stopped around each test, and each test logs in again. Each test
 * sets the logbook field, and events() reads the entries of that logbook only. Saves are repeated
 * until the editor closes, and an editor opened from a list row is first waited on until it has
 * loaded the entry. The rheuma test also goes through the body, hand and foot pickers, passing
 * each screen's result back by hand.
 */
package com.elbetec.praxis_app.lzd;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.widget.ListView;

import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.asthma.ui.GraphView;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.HomoDotsActivity;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.HomoDotsView;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaFootActivity;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaFootView;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaHandActivity;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaPickerField;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGPath;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGView;
import com.elbetec.praxis_app.utils.DateHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import app.form.layout.CaptionButton;
import app.form.layout.LayoutTestRunner;

/** Entries of the asthma, stomach-ache, schlaf and rheuma logbooks are added and edited; the asthma week graph. */
@RunWith(LayoutTestRunner.class)
public class LogbookEntriesTest {

    /**
     * Tab screen of the fresh login, used to create the test's logbook.
     */
    private TabActivity tabs;

    @Before
    public void start() throws Exception {
        startServer();
        tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
    }

    @After
    public void stop() {
        stopServer();
    }

    /**
     * Set at the start of each test; events() dereferences it, so it must be set before the first
     * call.
     */
    private Logbook logbook;

    /** The entries of the test's logbook (the host keeps the database of the class's earlier tests). */
    private List<Event> events() {
        // Queried again on every call, so checks see rows written by saves that finish in the
        // background.
        return DBHolder.getInstance().getDefSession().getEventDao().queryBuilder()
                .where(EventDao.Properties.Logbook_id.eq(logbook.uid)).list();
    }

    /** The editor shows the entry once it has loaded it in the background. */
    private static void loaded(Activity editor, String field) throws InterruptedException {
        // The wait ends once the first EditText of the named control is not empty, so it only
        // suits fields that a loaded entry always fills.
        waitFor("the entry in the editor", () -> !views(control(editor, field), android.widget.EditText.class).get(0).getText().toString().isEmpty());
    }

    private static Intent intent(Class<?> cls, Logbook logbook) {
        // Every screen here finds its logbook through the "logbook_id" extra holding the uid.
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("logbook_id", logbook.uid);
    }

    private static void save(Activity entry) throws InterruptedException {
        // Save is tapped again on each poll until the activity finishes; a save that never
        // succeeds ends in waitFor giving up.
        waitFor("the entry to be saved", () -> {
            tapButton(entry, "save");
            return entry.isFinishing();
        });
    }

    /** The logbook's screen with its list of entries. */
    private static LZD_LogbookActivity open(Logbook logbook) {
        // setup() takes the activity through create, start and resume, so its list exists.
        return Robolectric.buildActivity(LZD_LogbookActivity.class, intent(LZD_LogbookActivity.class, logbook)).setup().get();
    }

    /** Taps the first row of this kind in the screen's list (rows of other kinds are headers) and gives the screen it starts. */
    private static Intent editEntry(Activity screen, Class<?> entryRow, Class<?> editor) throws InterruptedException {
        ListView list = views(screen, ListView.class).get(0);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        // The list fills in the background, so this waits for a matching row; the loop below
        // searches again to click it.
        waitFor("the entry in the list", () -> {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (entryRow.isInstance(adapter.getListItem(i))) {
                    return true;
                }
            }
            return false;
        });
        // Only the first matching row is clicked.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (entryRow.isInstance(adapter.getListItem(i))) {
                clickRow(list, i);
                break;
            }
        }
        // Returns the started intent for the given editor or day screen.
        return nextIntent(editor);
    }

    /**
     * Clicks the first CaptionButton with exactly this caption, drains the main looper, and fails
     * if no button has it.
     */
    private static void tapCaption(Activity a, String caption) {
        for (CaptionButton b : views(a, CaptionButton.class)) {
            if (caption.equals(b.getCaptionLbl())) {
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + caption);
    }

    @Test
    public void asthmaEntriesAreAddedEditedAndShownWeekByWeek() throws Exception {
        logbook = LogbookTest.newLogbook(tabs, "asthma");
        Class<com.elbetec.praxis_app.lzd.asthma.activities.AddEventActivity> add = com.elbetec.praxis_app.lzd.asthma.activities.AddEventActivity.class;
        Date lastWeek = DateHelper.addDays(new Date(), -7);
        // Two entries: 300 dated seven days back, and 350 with the date the form fills in.
        for (String[] entry : new String[][]{{"300", DateHelper.format(lastWeek, "dd.MM.yyyy")}, {"350", null}}) {
            Activity a = Robolectric.buildActivity(add, intent(add, logbook)).setup().get();
            if (entry[1] != null) {
                control(a, "date").field.setValue(entry[1]);
            }
            // The time field is set by its source key, not by a shown text.
            control(a, "time").field.setValue("lzd_asthma_time_0");
            type(a, "value", entry[0]);
            save(a);
        }
        assertEquals(2, events().size());

        LZD_LogbookActivity book = open(logbook);
        Intent edit = editEntry(book, com.elbetec.praxis_app.lzd.asthma.EventListInfo.class, add);
        Activity editor = Robolectric.buildActivity(add, edit).setup().get();
        loaded(editor, "value");
        // Read after loading; the check below needs this value gone, 380 present and still two
        // rows, so the edit replaced an entry instead of adding one.
        String before = views(control(editor, "value"), android.widget.EditText.class).get(0).getText().toString();
        type(editor, "value", "380");
        save(editor);
        assertEquals(2, events().size());
        assertTrue(events().stream().anyMatch(e -> e.ivalue == 380) && events().stream().noneMatch(e -> String.valueOf(e.ivalue).equals(before)));

        // the graph shows the values of one week; the arrow goes back a week
        long thisWeek = events().stream().filter(e -> e.start.after(DateHelper.addDays(new Date(), -3))).findFirst().get().ivalue;
        // With entries today and seven days back, a cut three days ago puts exactly one entry on
        // each side.
        long weekBefore = events().stream().filter(e -> e.start.before(DateHelper.addDays(new Date(), -3))).findFirst().get().ivalue;
        LZD_LogbookActivity graph = open(logbook);
        // The graph screen and its week arrow are reached only through their caption buttons.
        tapCaption(graph, "\ue922");
        GraphView week = views(graph, GraphView.class).get(0);
        // The one-element string, for example "[350]", shows that the week's graph holds exactly
        // that one value.
        assertEquals("[" + thisWeek + "]", week.dates.values().toString());
        tapCaption(graph, "\ue314");
        // The same GraphView instance is read after the tap, so the week changes in place.
        assertEquals("[" + weekBefore + "]", week.dates.values().toString());
    }

    @Test
    public void stomachacheEntryIsAddedAndEdited() throws Exception {
        logbook = LogbookTest.newLogbook(tabs, "stomachache");
        Class<com.elbetec.praxis_app.lzd.stomachache.activities.AddEventActivity> add = com.elbetec.praxis_app.lzd.stomachache.activities.AddEventActivity.class;
        Activity entry = Robolectric.buildActivity(add, intent(add, logbook)).setup().get();
        ((ListField) control(entry, "daytime").field).setValues(new HashSet<>(Collections.singleton(com.elbetec.praxis_app.lzd.stomachache.activities.AddEventActivity.timeSource.get(0))));
        type(entry, "comment", "nach dem Essen");
        save(entry);
        assertTrue(events().get(0).comment, events().get(0).comment.contains("nach dem Essen"));

        // The editor is built from the intent that the first entry row starts.
        Activity editor = Robolectric.buildActivity(add, editEntry(open(logbook), com.elbetec.praxis_app.lzd.stomachache.EventListInfo.class, add)).setup().get();
        loaded(editor, "comment");
        type(editor, "comment", "vor dem Schlafen");
        save(editor);
        // Still one row, so the edit updated the saved event.
        assertEquals(1, events().size());
        assertTrue(events().get(0).comment, events().get(0).comment.contains("vor dem Schlafen"));
    }

    /** Schlaf: the entries of a day are listed on the day's screen, where one is edited. */
    @Test
    public void sleepEntryIsAddedAndEditedFromItsDay() throws Exception {
        logbook = LogbookTest.newLogbook(tabs, "schlaf");
        Class<com.elbetec.praxis_app.lzd.schlaf.activities.AddEventActivity> add = com.elbetec.praxis_app.lzd.schlaf.activities.AddEventActivity.class;
        Activity entry = Robolectric.buildActivity(add, intent(add, logbook)).setup().get();
        // Phase "0" is stored as typ "schlaf_0"; phase "4" later becomes "schlaf_4".
        control(entry, "phase").field.setValue("0");
        save(entry);
        assertEquals("schlaf_0", events().get(0).typ);

        // In this logbook the list rows are days, which open DayListActivity; the entries are rows
        // on that day's screen.
        Intent day = editEntry(open(logbook), com.elbetec.praxis_app.lzd.schlaf.DayListInfo.class, com.elbetec.praxis_app.lzd.schlaf.activities.DayListActivity.class);
        Activity dayList = Robolectric.buildActivity(com.elbetec.praxis_app.lzd.schlaf.activities.DayListActivity.class, day).setup().get();
        Activity editor = Robolectric.buildActivity(add, editEntry(dayList, com.elbetec.praxis_app.lzd.schlaf.EventListInfo.class, add)).setup().get();
        control(editor, "phase").field.setValue("4");
        save(editor);
        assertEquals(1, events().size());
        assertEquals("schlaf_4", events().get(0).typ);
    }

    /** Taps the drawn path that carries this id (a joint or a link) where the screen draws it. */
    private static void tapPath(Activity screen, Class<? extends SVGView> cls, String id) {
        SVGView drawing = views(screen, cls).get(0);
        // The view is drawn once into a bitmap of its own size before paths is read, so the touch
        // uses the drawn coordinates.
        drawing.draw(new Canvas(Bitmap.createBitmap(drawing.getWidth(), drawing.getHeight(), Bitmap.Config.ARGB_8888)));
        for (SVGPath p : drawing.paths) {
            // A path matches when any of its property values equals the id, whatever the key.
            if (p.properties.containsValue(id)) {
                RectF r = new RectF();
                // The touch lands at the centre of the path's exact bounds.
                p.path.computeBounds(r, true);
                touch(drawing, r.centerX(), r.centerY());
                return;
            }
        }
        throw new AssertionError("no path " + id);
    }

    /** On the locations picker a joint of the body is tapped, then a link opens the hand or foot screen, where a joint is tapped and saved; the picker's own save goes back to the entry. */
    private static void pickJoints(Activity entry, Intent picker, String joint, String link, Class<? extends Activity> detail, String detailJoint) throws InterruptedException {
        Activity dots = Robolectric.buildActivity(HomoDotsActivity.class, picker).setup().get();
        tapPath(dots, HomoDotsView.class, joint);
        tapPath(dots, HomoDotsView.class, link);
        Intent opened = nextIntent(detail);
        Activity details = Robolectric.buildActivity(detail, opened).setup().get();
        // The detail screen's drawing is looked up as a RheumaFootView for the hand screen too.
        tapPath(details, RheumaFootView.class, detailJoint);
        tapButton(details, "save");
        // The detail's result code and intent are handed to the picker with receiveResult and the
        // intent that opened it; the picker's result reaches the entry the same way.
        shadowOf(dots).receiveResult(opened, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        tapButton(dots, "save");
        shadowOf(entry).receiveResult(picker, shadowOf(dots).getResultCode(), shadowOf(dots).getResultIntent());
    }

    /** Rheuma: the joints are tapped on the body, on the left hand (drawn mirrored) and on the right foot. */
    @Test
    public void rheumaEntryWithItsJointsIsAddedAndEdited() throws Exception {
        logbook = LogbookTest.newLogbook(tabs, "rheuma");
        Class<com.elbetec.praxis_app.lzd.rheuma.activities.AddEventActivity> add = com.elbetec.praxis_app.lzd.rheuma.activities.AddEventActivity.class;
        Activity entry = Robolectric.buildActivity(add, intent(add, logbook)).setup().get();
        control(entry, "daytime").field.setValue(com.elbetec.praxis_app.lzd.rheuma.activities.AddEventActivity.timeSource.get(0));
        control(entry, "intensity").field.setValue("3");
        control(entry, "locations").performClick();
        Intent picker = nextIntent(HomoDotsActivity.class);
        // A new entry opens the picker with an empty list.
        assertEquals("[]", picker.getStringExtra("values"));
        // The right knee on the body, then the "lh" link to the hand screen, where lh_dip2 is
        // tapped.
        pickJoints(entry, picker, "r_knee", "lh", RheumaHandActivity.class, "lh_dip2");
        save(entry);
        String comment = events().get(0).comment;
        // The joint tapped on the mirrored hand is stored as left-hand, with no right-hand joint
        // of the same number.
        assertTrue(comment, comment.contains("r_knee") && comment.contains("lh_dip2") && !comment.contains("rh_dip2"));

        Activity editor = Robolectric.buildActivity(add, editEntry(open(logbook), com.elbetec.praxis_app.lzd.rheuma.EventListInfo.class, add)).setup().get();
        // Opening the picker before the joints have loaded would pass an empty list.
        waitFor("the joints in the editor", () -> !((RheumaPickerField) control(editor, "locations").field).values.isEmpty());
        control(editor, "locations").performClick();
        picker = nextIntent(HomoDotsActivity.class);
        assertTrue(picker.getStringExtra("values").contains("lh_dip2"));
        // a second tap on the knee takes it away
        pickJoints(editor, picker, "r_knee", "rf", RheumaFootActivity.class, "rf_ip1");
        save(editor);
        assertEquals(1, events().size());
        comment = events().get(0).comment;
        // The knee is gone after its second tap, the hand joint is kept from the loaded entry, and
        // the foot joint is added.
        assertTrue(comment, !comment.contains("r_knee") && comment.contains("lh_dip2") && comment.contains("rf_ip1"));
    }
}
