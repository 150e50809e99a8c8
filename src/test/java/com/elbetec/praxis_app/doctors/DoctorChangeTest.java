/*
 * Walks an account without a doctor through choosing one from the home tab, then through a change
 * of practice. choose() goes from the group list to the doctor list to the confirmation. The
 * server's patient record and the local account must both reflect each choice. After a message is
 * synced, switching to a doctor in another group must first show a warning, then clear the local
 * messages, and the new doctor arrives through the app's sync.
 */
package com.elbetec.praxis_app.doctors;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.adapters.PageViewAdapter;
import com.elbetec.praxis_app.doctors.activities.ConfirmDoctorActivity;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorActivity;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorGroupsActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.google.gson.JsonParser;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import app.form.layout.LayoutTestRunner;

/** An account without a doctor chooses one on the home tab; a change to another practice clears its messages. */
@RunWith(LayoutTestRunner.class)
public class DoctorChangeTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    /**
     * Reads doctor_user_id from the server's patient record for the logged-in user.
     */
    private static long doctorOnServer() {
        String id = AccountInfo.getInstance().getCredentials().getUserId();
        return JsonParser.parseString(server.staff("patient", "{\"patient_id\":" + id + "}")).getAsJsonObject().get("doctor_user_id").getAsLong();
    }

    /** Group row, then the doctor with this name, then Next on the confirmation. */
    private static void choose(SettingsDoctorGroupsActivity groups, int group, String name) throws Exception {
        clickRow(views(groups, ListView.class).get(0), group);
        SettingsDoctorActivity doctors = next(SettingsDoctorActivity.class);
        ListView list = views(doctors, ListView.class).get(0);
        // The doctor list fills after it opens, so the loop waits for at least one row.
        waitFor("the doctors", () -> list.getAdapter().getCount() > 0);
        // There is no break, so every row with this exact name is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((DoctorShortInfo) list.getAdapter().getItem(i)).name)) {
                clickRow(list, i);
            }
        }
        ConfirmDoctorActivity confirm = next(ConfirmDoctorActivity.class);
        tapButton(confirm, "next");
    }

    @Test
    public void doctorIsChosenOnTheHomeTabThenThePracticeChanges() throws Exception {
        TabActivity tabs = login("ohne.arzt@praxis-am-markt.test", "ohnearzt1234");
        View home = ((PageViewAdapter) tabs.pager.getAdapter()).getItem(0).getView();
        // A one-element array, so the polling lambda can hand the button it found back to the
        // test.
        GreenButton[] chooseDoctor = new GreenButton[1];
        waitFor("the choose-doctor block", () -> {
            for (GreenButton b : views(home, GreenButton.class)) {
                // Only a visible button whose caption equals the change_doctor string, ignoring
                // case, counts as the choose-doctor block.
                if (b.isShown() && AppHelper.getString("change_doctor").equalsIgnoreCase(b.getCaptionLbl())) {
                    chooseDoctor[0] = b;
                }
            }
            return chooseDoctor[0] != null;
        });
        chooseDoctor[0].performClick();
        // Group row 1 holds this doctor; the server then records doctor id 10.
        choose(next(SettingsDoctorGroupsActivity.class), 1, "Dr. med. Anna Weber");
        // Both sides must update: the server's doctor id and the local account's doctor.
        waitFor("the doctor", () -> doctorOnServer() == 10 && MyApplication.instance.getAccount().doctor != null);

        String id = AccountInfo.getInstance().getCredentials().getUserId();
        server.staff("message", "{\"patient_id\":" + id + ",\"name\":\"Willkommen\",\"content\":\"Willkommen in der Praxis am Markt.\"}");
        MessageSource messages = ServiceLocator.getInstance().getService(MessageSource.class);
        // Forces a remote reload, so the one message posted above is stored locally.
        messages.forceReloadRemotely(true);
        waitFor("the message", () -> messages.loadAll().size() == 1);

        // the second practice: a warning first, then the messages of the first are gone
        choose(Robolectric.buildActivity(SettingsDoctorGroupsActivity.class).setup().get(), 0, "Dr. med. Eva Roth");
        // Switching to a doctor in group 0 shows a confirmation that names the message deletion.
        assertEquals(AppHelper.getString("settings_deleteMessages_chooseDoctor"), dialogMessage());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted before the local messages are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The first practice's message is gone locally before the server's change is awaited.
        assertTrue(messages.loadAll().isEmpty());
        // The second doctor's id on the server is 12.
        waitFor("the change on the server", () -> doctorOnServer() == 12);
        ServiceLocator.getInstance().getService(AppMessageService.class).sync(); // the app's foreground sync timer
        waitFor("the new doctor", () -> "Dr. med. Eva Roth".equals(MyApplication.instance.getAccount().doctor.name));
    }
}
