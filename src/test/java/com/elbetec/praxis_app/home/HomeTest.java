/*
 * Robolectric tests of the home tab of the logged-in demo account, run against a test server that
 * is started once for the whole class. Before each test, openHome logs in and takes the view of
 * the pager's first page as home. It then waits for the doctor's name and drops the activity
 * starts recorded during login. The helpers work under home: label finds a TextView by exact text,
 * tap clicks or touches its nearest actionable ancestor, started drains the main looper and
 * returns the next started intent, and newsRow finds a news row by title.
 */
package com.elbetec.praxis_app.home;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.adapters.PageViewAdapter;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.managers.NewsScheduler;
import com.elbetec.praxis_app.home.views.DoctorOpenerButton;
import com.elbetec.praxis_app.news.activities.NewsArticleActivity;
import com.elbetec.praxis_app.news.model.NewsItem;

import de.elbetec.libs.common.AppHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import app.form.layout.LayoutTestRunner;
import app.touch.TouchEventView;

/** The practice home tab, calling the practice, its website and links, its news. */
@RunWith(LayoutTestRunner.class)
public class HomeTest {

    /**
     * Root view of the home page, set again before each test; label, list and newsRow search only
     * under it.
     */
    private View home;

    /**
     * The server lives for the whole class, not for each test.
     */
    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    /** Opens the app logged in, on the home tab showing the demo account's doctor. */
    @Before
    public void openHome() throws Exception {
        NewsScheduler.stop(); // a new process: no news reload running yet
        NewsItem.isUpdating = false;
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        // The page at position 0 of the tab pager's adapter is the home tab.
        home = ((PageViewAdapter) tabs.pager.getAdapter()).getItem(0).getView();
        waitFor("the doctor", () -> label("Dr. med. Anna Weber") != null);
        // Intents recorded during login are cleared, so started() returns the first intent the
        // test itself caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /**
     * contentEquals compares against any CharSequence, including styled text; returns the first
     * exact match or null.
     */
    private TextView label(String text) {
        for (TextView t : views(home, TextView.class)) {
            if (text.contentEquals(t.getText())) {
                return t;
            }
        }
        return null;
    }

    /** Taps the button around the label with this text. */
    private void tap(String text) {
        View v = label(text);
        // Climbs parents until one has a click listener or is a TouchEventView; the text must be
        // shown, or v is null.
        while (!v.hasOnClickListeners() && !(v instanceof TouchEventView)) {
            v = (View) v.getParent();
        }
        // A TouchEventView gets a simulated touch; any other view is clicked and the main looper
        // is drained so posted work runs.
        if (v instanceof TouchEventView) {
            touch(v);
        } else {
            v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent started() {
        // Draining first lets activity starts posted by a tap be recorded; the result is null if
        // nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private ListView list() {
        // The first ListView under home is the one whose adapter holds the news rows.
        return views(home, ListView.class).get(0);
    }

    /**
     * Rows of other kinds are skipped by type; the result is the adapter index of the first
     * ListInfoNews with this exact title, or -1.
     */
    private int newsRow(String title) {
        ListAdapter adapter = (ListAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ListInfo item = adapter.getListItem(i);
            if (item instanceof ListInfoNews && title.equals(((ListInfoNews) item).title)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void homeShowsThePractice() {
        assertTrue(label("Fachärztin für Kinder- und Jugendmedizin") != null);
        assertTrue(label("030 1234567") != null);
        // Street and city sit in one label, joined by a newline.
        assertTrue(label("Marktstraße 1\n10115 Berlin") != null);
        assertTrue(label("Dr. med. Jonas Berg") != null);
        assertTrue(label("08:00 - 12:00, 15:00 - 18:00") != null);
    }

    @Test
    public void phoneButtonDialsThePractice() {
        tap("030 1234567");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number keeps its space inside the tel: URI.
        assertEquals("tel:030 1234567", dial.getData().toString());
    }

    @Test
    public void websiteAndLinksOpenInTheBrowser() {
        // The detail labels are tapped only after the first DoctorOpenerButton has been clicked.
        views(home, DoctorOpenerButton.class).get(0).performClick();
        tap(AppHelper.getString("my_praxis_details_hompage"));
        Intent site = started();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://praxis-am-markt.example/", site.getDataString());

        tap("Impfkalender");
        Intent link = started();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://praxis-am-markt.example/impfen", link.getDataString());
    }

    /** New news show when the screen turns on again; one without an id is left out, the others open as articles. */
    @Test
    public void newsShowAndOpenAsArticles() throws Exception {
        // Both seeded news must be listed, Grippeimpfung below Praxisurlaub, before new ones are
        // added on the server.
        waitFor("the news", () -> newsRow("Praxisurlaub") >= 0 && newsRow("Grippeimpfung") > newsRow("Praxisurlaub"));
        // This news has an empty guid; the next one has no guid field at all.
        server.staff("news", "{\"guid\":\"\",\"title\":\"Ohne Kennung\",\"content\":\"<p>-</p>\"}");
        server.staff("news", "{\"title\":\"Neue Sprechzeiten\",\"content\":\"<p>Ab März auch <b>samstags</b>.</p>\"}");
        // Screen off is sent before screen on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor("the new news", () -> newsRow("Neue Sprechzeiten") >= 0);
        // Checked only after the other new news appeared, so the reload has already run.
        assertEquals(-1, newsRow("Ohne Kennung"));

        clickRow(list(), newsRow("Neue Sprechzeiten"));
        NewsArticleActivity article = next(NewsArticleActivity.class);
        WebView web = views(article, WebView.class).get(0);
        // The article is loaded into the WebView as HTML data; its title becomes an h1 and the
        // content's own tags are kept.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1>Neue Sprechzeiten</h1>") && page.contains("<b>samstags</b>"));
    }
}
