/*
 * Checks where MainActivity sends the user. Logged out, it goes to LaunchActivityII. Logged in, it
 * goes to TabActivity, whose pager must offer five pages that each build a view. Each test gets
 * the started intent from launch(), which also requires MainActivity to finish itself.
 */
package com.elbetec.praxis_app.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.adapters.PageViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.form.layout.LayoutTestRunner;

/** The launcher opens the start screen, or the main tabs once an account is logged in. */
@RunWith(LayoutTestRunner.class)
public class StartTest {

    /**
     * Builds and fully sets up MainActivity, then returns the next intent the application recorded
     * as started, which is where the launcher routed.
     */
    private Intent launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main looper; the finish and the start it checks may come
        // from that work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void notLoggedInOpensTheStartScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals(LaunchActivityII.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void loggedInOpensTheTabs() {
        // The singleton account is marked logged in before MainActivity runs, so the routing check
        // sees a session.
        AccountInfo.getInstance().logIn();
        Intent intent = launch();
        assertEquals(TabActivity.class.getName(), intent.getComponent().getClassName());

        // The tabs are built from the exact intent the launcher sent, so any extras it carried
        // also reach the pager.
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PageViewAdapter adapter = (PageViewAdapter) tabs.pager.getAdapter();
        assertEquals(5, adapter.getCount());
        assertEquals("Praxis", adapter.getPageTitle(0));
        // Every page must have a view once setup and idling are done, meaning each tab's fragment
        // was created and inflated.
        for (int i = 0; i < adapter.getCount(); i++) {
            assertNotNull(adapter.getItem(i).getView());
        }
    }
}
