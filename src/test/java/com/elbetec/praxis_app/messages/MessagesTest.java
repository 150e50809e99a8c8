/*
 * Drives the messages tab end to end against a local practice server, using the static helpers of
 * AppDriver. The server is started once for the whole class, so messages created in one test stay
 * on it. For that reason each test sends messages under its own names. Before every test the app
 * logs in again and waits for the demo messages. Helpers then read three views of a message: the
 * list rows, the server's notification JSON (onServer) and the app's local store (stored). This
 * lets each test check that the screen, the server and the device agree after an action.
 */
package com.elbetec.praxis_app.messages;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.adapters.PageViewAdapter;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.ui.YTextIconButton;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.TimeZone;

import app.form.layout.CaptionButton;
import app.form.layout.LayoutTestRunner;

/** List and refresh messages, read, answer, save an appointment, delete. */
@RunWith(LayoutTestRunner.class)
public class MessagesTest {

    /**
     * The root view of the messages tab, set again before every test.
     */
    private View messages;

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    /** Opens the app logged in; the messages tab shows the demo account's messages. */
    @Before
    public void openMessages() throws Exception {
        // Page 1 of the tab pager is the messages page.
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        messages = ((PageViewAdapter) tabs.pager.getAdapter()).getItem(1).getView();
        waitFor("the messages", () -> row("Befund") >= 0 && row("Impfplan") >= 0);
        // Clearing activities started during login means getNextStartedActivity in a test returns
        // only what that test started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private ListView list() {
        // The first ListView under the tab is taken to be the message list.
        return views(messages, ListView.class).get(0);
    }

    private int row(String name) {
        ListAdapter adapter = (ListAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows that are not MessagesListInfo are skipped but still counted, so the result is a
            // position that can be passed straight to clickRow. It is -1 when no message has that
            // name.
            if (adapter.getListItem(i) instanceof MessagesListInfo && name.equals(((MessagesListInfo) adapter.getListItem(i)).message.name)) {
                return i;
            }
        }
        return -1;
    }

    /** The practice sends a message; the patient pulls the list to refresh it. */
    private void staffMessage(String json) throws Exception {
        // The JSON is parsed once so the patient id can be added and the name read back for the
        // wait below.
        JsonObject in = JsonParser.parseString(json).getAsJsonObject();
        String name = in.get("name").getAsString();
        // Setting patient_id to the logged-in user addresses the message to the demo account.
        in.addProperty("patient_id", AccountInfo.getInstance().getCredentials().getUserId());
        server.staff("message", in.toString());
        pullToRefresh();
        waitFor("the message " + name, () -> row(name) >= 0);
    }

    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout refresh = views(messages, SwipeRefreshLayout.class).get(0);
        // SwipeRefreshLayout does not call its listener when setRefreshing is called from code.
        // The test therefore reads the private mListener field and calls onRefresh itself. If the
        // library renames that field, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, as a swipe would do, so the app's reset of it at the end
        // of the refresh can be observed.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    private MessageActivity open(String name) {
        clickRow(list(), row(name));
        // Returns the MessageActivity that the row click started, as obtained through next.
        return next(MessageActivity.class);
    }

    /** The message as the practice's server holds it. */
    private static JsonObject onServer(String name) {
        // The server reports the patient and its notifications. A message is found by name, and an
        // AssertionError makes a missing message fail with a clear message instead of a
        // NullPointerException.
        JsonObject patient = JsonParser.parseString(server.staff("patient", "{\"email\":\"" + DEMO_EMAIL + "\"}")).getAsJsonObject();
        for (JsonElement n : patient.getAsJsonArray("notifications")) {
            if (name.equals(n.getAsJsonObject().get("name").getAsString())) {
                return n.getAsJsonObject();
            }
        }
        throw new AssertionError("no message " + name + " on the server");
    }

    private static Message stored(String name) {
        // Null means the local store no longer holds the message, which is how the offline-delete
        // test checks removal.
        for (Message m : ServiceLocator.getInstance().getService(MessageSource.class).loadAll()) {
            if (name.equals(m.name)) {
                return m;
            }
        }
        return null;
    }

    private static CaptionButton button(MessageActivity a, String caption) {
        for (CaptionButton b : views(a, CaptionButton.class)) {
            // Hidden buttons are ignored, so a button that the activity hid counts as absent
            // (null). Calling tap on such a caption throws a NullPointerException.
            if (caption.equalsIgnoreCase(b.getCaptionLbl()) && b.isShown()) {
                return b;
            }
        }
        return null;
    }

    private static void tap(MessageActivity a, String caption) {
        button(a, caption).performClick();
        // Idling the main looper runs the work posted by the click handler before the test makes
        // its assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerDialog(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newMessagesShowAfterPullToRefresh() throws Exception {
        assertTrue(row("Termin U11") >= 0);
        // A lower position is a newer message.
        assertTrue(row("Impfplan") < row("Befund")); // newest first
        String patient = AccountInfo.getInstance().getCredentials().getUserId();
        server.staff("message", "{\"patient_id\":" + patient + ",\"name\":\"Rezept\",\"content\":\"Ihr Rezept liegt bereit.\"}");
        server.staff("message", "{\"patient_id\":" + patient + ",\"name\":\"Überweisung\",\"content\":\"Ihre Überweisung liegt bereit.\"}");
        // The server already holds the messages, but the list shows them only after a refresh.
        assertEquals(-1, row("Rezept"));
        pullToRefresh();
        waitFor("the two messages", () -> row("Rezept") >= 0 && row("Überweisung") >= 0);
        // The second wait checks that the app turns the spinner off once loading ends.
        waitFor("the refresh to end", () -> !views(messages, SwipeRefreshLayout.class).get(0).isRefreshing());
    }

    @Test
    public void openedMessageShowsItsAttachmentAndIsMarkedRead() throws Exception {
        assertFalse(onServer("Impfplan").get("read").getAsBoolean());
        MessageActivity message = open("Impfplan");
        assertTrue(shows(message, "Anbei der Impfplan für Paul."));

        tap(message, "impfplan.txt");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Any port and any numeric notification id are accepted. Only the path shape and the file
        // name are fixed.
        assertTrue(view.getDataString(), view.getDataString().matches("https://localhost:\\d+/files/notifications/\\d+/impfplan\\.txt"));

        // Opening the message marks it read both on the server and in the local store. Both can
        // happen in the background, hence the wait.
        waitFor("the read mark", () -> onServer("Impfplan").get("read").getAsBoolean() && stored("Impfplan").isRead);

        tap(message, "\ue0cd"); // call the practice from the message
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:030 1234567", dial.getDataString());
    }

    @Test
    public void confirmingAMessageTellsThePractice() throws Exception {
        MessageActivity message = open("Termin U11");
        tap(message, "Termin bestätigen");
        // The confirmation dialog shows once the server has answered, so the server flag can be
        // checked right after it.
        waitFor("the confirmation", () -> dialogMessage().equals(AppHelper.getString("message_check_text")));
        assertTrue(onServer("Termin U11").get("confirmed").getAsBoolean());
        assertTrue(stored("Termin U11").isConfirmed);
        // the appointment can be saved now
        assertTrue(button(message, AppHelper.getString("add_to_local_calendar")) != null);
    }

    @Test
    public void confirmingOfflineEndsTheProgress() throws Exception {
        staffMessage("{\"name\":\"Termin U12\",\"content\":\"Bitte bestätigen Sie den Termin.\",\"confirmable\":true,\"confirm_text\":\"Termin bestätigen\"}");
        MessageActivity message = open("Termin U12");
        // offline returns the previous network state. The finally block restores it so later tests
        // run online.
        NetworkInfo network = offline();
        try {
            tap(message, "Termin bestätigen");
            // Although the request cannot reach the server, the progress dialog must still close.
            waitFor("the progress to close", () -> !dialog().isShowing());
            assertFalse(onServer("Termin U12").get("confirmed").getAsBoolean());
        } finally {
            online(network);
        }
    }

    @Test
    public void anAnswerMustBeChosenBeforeConfirming() throws Exception {
        // The comma-separated confirm_text becomes answer options, each shown as a
        // YTextIconButton. The send button then carries the "answer" caption rather than the
        // confirm text.
        staffMessage("{\"name\":\"Nachfrage\",\"content\":\"Geht es Ihnen besser?\",\"confirmable\":true,\"confirm_text\":\"Ja, Nein\"}");
        MessageActivity message = open("Nachfrage");
        tap(message, AppHelper.getString("answer"));
        // With no option chosen, only a dialog appears and nothing is sent.
        assertEquals("Bitte wählen Sie eine Antwortmöglichkeit aus", dialogMessage());
        assertFalse(onServer("Nachfrage").get("confirmed").getAsBoolean());

        for (YTextIconButton option : views(message, YTextIconButton.class)) {
            if (option.getCaption().equals("Nein")) {
                option.performClick();
            }
        }
        tap(message, AppHelper.getString("answer"));
        waitFor("the confirmation", () -> onServer("Nachfrage").get("confirmed").getAsBoolean());
        // The server stores the chosen option in place of the option list.
        assertEquals("Nein", onServer("Nachfrage").get("confirm_text").getAsString());
    }

    @Test
    public void appointmentIsSavedToTheCalendar() throws Exception {
        // Registering under the calendar authority routes the app's calendar queries and inserts
        // to this provider. The returned instance lets the test read the events that were
        // inserted.
        DeviceCalendar calendar = Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        staffMessage("{\"name\":\"Impftermin\",\"content\":\"Ihr Impftermin.\",\"appointment_start\":\"10.03.2025 08:45\"}");
        MessageActivity message = open("Impftermin");
        tap(message, AppHelper.getString("add_to_local_calendar"));
        // The first tap only asks for the calendar permissions and inserts nothing.
        assertEquals(MessageActivity.CALENDAR_PERMISSIONS_GRANT_CODE, shadowOf(message).getLastRequestedPermission().requestCode);
        assertTrue(calendar.events.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MessageActivity.CALENDAR_PERMISSIONS);
        // The test grants the permissions and then delivers the result callback to the activity
        // itself.
        message.onRequestPermissionsResult(MessageActivity.CALENDAR_PERMISSIONS_GRANT_CODE, MessageActivity.CALENDAR_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(AppHelper.getString("termin_insert_success"), dialogMessage());
        assertEquals(1, calendar.events.size());
        ContentValues event = calendar.events.get(0);
        // appointment_start is read as Berlin local time, so the expected epoch value is parsed
        // with the same pattern and zone.
        SimpleDateFormat berlin = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        berlin.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        assertEquals("Impftermin", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals(berlin.parse("10.03.2025 08:45").getTime(), (long) event.getAsLong(CalendarContract.Events.DTSTART));
        // With a single calendar there is no chooser, and the event goes to id 1.
        assertEquals("1", event.getAsString(CalendarContract.Events.CALENDAR_ID));
        // Once the appointment is saved, the save button is hidden.
        assertTrue(button(message, AppHelper.getString("add_to_local_calendar")) == null);
    }

    @Test
    public void withSeveralCalendarsTheChosenOneGetsTheAppointment() throws Exception {
        DeviceCalendar calendar = Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        // A second calendar (id 2) makes the app show a chooser instead of saving directly.
        calendar.calendars.add("Arbeit");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MessageActivity.CALENDAR_PERMISSIONS);
        staffMessage("{\"name\":\"Kontrolltermin\",\"content\":\"Zur Kontrolle.\",\"appointment_start\":\"12.03.2025 10:00\"}");
        MessageActivity message = open("Kontrolltermin");
        tap(message, AppHelper.getString("add_to_local_calendar"));
        ListView calendars = views(message, ListView.class).get(0);
        assertEquals(2, calendars.getAdapter().getCount());
        assertTrue(calendar.events.isEmpty());

        clickRow(calendars, 1);
        // Advancing the main looper by 300 ms runs work that the choice schedules with a delay
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(AppHelper.getString("termin_insert_success"), dialogMessage());
        // Row 1 of the chooser is the second calendar, id 2.
        assertEquals("2", calendar.events.get(0).getAsString(CalendarContract.Events.CALENDAR_ID));
    }

    @Test
    public void longPressDeletesAMessage() throws Exception {
        staffMessage("{\"name\":\"Erinnerung\",\"content\":\"Bitte Versichertenkarte mitbringen.\"}");
        ListView list = list();
        int position = row("Erinnerung");
        // The long-click listener is called directly, with the row position as both position and
        // id and no view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        answerDialog(DialogInterface.BUTTON_NEGATIVE); // "no" keeps it
        assertTrue(row("Erinnerung") >= 0);
        // The same position is still valid because answering "no" left the row in place.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Both conditions must hold: the row is gone from the list and the server has flagged the
        // message deleted.
        waitFor("the deletion", () -> row("Erinnerung") < 0 && onServer("Erinnerung").get("deleted").getAsBoolean());
    }

    @Test
    public void messageDeletedOfflineIsDeletedOnTheNextRefresh() throws Exception {
        staffMessage("{\"name\":\"Laborbefund\",\"content\":\"Der Befund ist da.\"}");
        NetworkInfo network = offline();
        try {
            ListView list = list();
            int position = row("Laborbefund");
            list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
            answerDialog(DialogInterface.BUTTON_POSITIVE);
            // While offline, the row disappears locally right away, but the server is not told.
            waitFor("the row to go", () -> row("Laborbefund") < 0);
            assertFalse(onServer("Laborbefund").get("deleted").getAsBoolean());
        } finally {
            online(network);
        }
        pullToRefresh();
        // The refresh, now online, passes the pending deletion on to the server, and afterwards
        // the local store no longer holds the message.
        waitFor("the deletion", () -> onServer("Laborbefund").get("deleted").getAsBoolean());
        assertTrue(stored("Laborbefund") == null);
    }
}
