/*
 * Drives the logged-in app from the services tab to one child health check and checks the page
 * that check opens. The list must hold 11 checks, and row 7 must open a text view whose URL extra
 * is "u7a". The WebView's loaded HTML must carry that check's heading and age range. startServer
 * runs once before the class and stopServer once after it, so every test here shares one server.
 */
package com.elbetec.praxis_app.childhealthcheck;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.lists.ListInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.form.layout.LayoutTestRunner;

/** The services tab lists the child health checks; a check opens its page. */
@RunWith(LayoutTestRunner.class)
public class ChildHealthCheckTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void checkOpensItsPage() throws Exception {
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        ListView services = servicesList(tabs);
        // row() looks up the services row by its ListInfo item type and the
        // "my_service_menu_reminder_name" key, and clickRow taps it; next() then returns the
        // activity that tap started.
        clickRow(services, row(services, ListInfo.class, "my_service_menu_reminder_name"));
        ChildHealthCheckReminderActivity checks = next(ChildHealthCheckReminderActivity.class);

        ListView list = views(checks, ListView.class).get(0);
        // Eleven rows are expected, so index 7 is the eighth check; the trailing comment names the
        // row at that index.
        assertEquals(11, list.getAdapter().getCount());
        clickRow(list, 7); // "U7a: 34. bis 36. Lebensmonat"
        TextViewActivity page = next(TextViewActivity.class);
        // The page is chosen by a short key passed in the intent, not by the row's display text.
        assertEquals("u7a", page.getIntent().getStringExtra(TextViewActivity.VIEW_URL));
        String html = shadowOf(views(page, WebView.class).get(0)).getLastLoadDataWithBaseURL().data;
        // The HTML is the assertion message, so a failure prints the loaded page; no literal
        // "#text#" may remain in it.
        assertTrue(html, html.contains("<h1>U7a</h1>") && html.contains("34. bis 36. Lebensmonat") && !html.contains("#text#"));
    }
}
