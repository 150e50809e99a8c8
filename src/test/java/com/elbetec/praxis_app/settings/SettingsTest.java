/*
 * Drives each row of the settings tab against a local server that is started fresh for every test,
 * because the tests change accounts. A test logs in, opens a row with openRow, then builds the
 * activity that the click started from its intent using started. It fills controls with type and
 * presses buttons with tapButton. Results are checked in three places: the dialog text, whether
 * the screen finished, and the patient record the server returns through patient. Where the app
 * reloads the account in the background, the test waits for MyApplication's account.
 */
package com.elbetec.praxis_app.settings;

import static android.os.Looper.getMainLooper;
import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.control.radio.RadioListItem;
import com.elbetec.praxis_app.settings.activities.PatientDataInputActivity;
import com.elbetec.praxis_app.settings.activities.SettingsChangeMailActivity;
import com.elbetec.praxis_app.settings.activities.SettingsChangePasswordActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPatientsActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;
import com.elbetec.praxis_app.settings.activities.SettingsSetPasswordActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.elbetec.libs.common.AppHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.form.layout.LayoutTestRunner;

/** The rows of the settings tab. */
@RunWith(LayoutTestRunner.class)
public class SettingsTest {

    /** A fresh server for each test, since the tests change the accounts. */
    @Before
    public void start() throws Exception {
        startServer();
    }

    @After
    public void stop() {
        stopServer();
    }

    /**
     * A missing row fails with its name instead of clicking position -1.
     */
    static void openRow(TabActivity tabs, String name) throws InterruptedException {
        ListView list = settingsList(tabs);
        int row = row(list, ListInfo.class, name);
        assertTrue("no settings row " + name, row >= 0);
        clickRow(list, row);
    }

    static JsonObject patient(String email) {
        // Returns the server's record of the patient with this email, including pending_email,
        // deleted and the kids array.
        return JsonParser.parseString(server.staff("patient", "{\"email\":\"" + email + "\"}")).getAsJsonObject();
    }

    @Test
    public void personalDataAreSavedWithTheInsurancePicked() throws Exception {
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        openRow(tabs, "change_personal_data");
        // The click only records the intent. Building the activity from it gives the screen the
        // same extras the app passed.
        SettingsPersonalDataActivity data = Robolectric.buildActivity(SettingsPersonalDataActivity.class, started(SettingsPersonalDataActivity.class)).setup().get();
        assertEquals("Maria", views(control(data, "firstName"), EditText.class).get(0).getText().toString());
        waitFor("the insurance's name", () -> shows(control(data, "insurance"), "Techniker Krankenkasse"));

        type(data, "phone", "");
        tapButton(data, "save"); // the phone must not be empty
        // A non-empty dialog message is the validation error, and the screen stays open.
        assertFalse(dialogMessage().isEmpty());
        assertFalse(data.isFinishing());
        type(data, "phone", "0170 1234567");
        type(data, "firstName", "Marie");
        // Picking the first insurance is what makes the expected insurance id "1" below.
        pickFirstInsurance(data);

        tapButton(data, "save");
        waitFor("the save", data::isFinishing);
        assertEquals("Marie", patient(DEMO_EMAIL).get("first_name").getAsString());
        // The account is reloaded in the background after saving, so the test waits before reading
        // it.
        waitFor("the reloaded account", () -> MyApplication.instance.getAccount().firstName.equals("Marie"));
        assertEquals("1", MyApplication.instance.getAccount().getDefaultPatient().insuranceId);
    }

    @Test
    public void newMailIsConfirmedWithTheMailedCode() throws Exception {
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        openRow(tabs, "change_email_menuitem");
        SettingsChangeMailActivity mail = Robolectric.buildActivity(SettingsChangeMailActivity.class, started(SettingsChangeMailActivity.class)).setup().get();

        type(mail, "email", "keine-adresse");
        tapButton(mail, "change_email");
        assertFalse(dialogMessage().isEmpty());
        // An invalid address is refused in the app, so no change reaches the server.
        assertEquals("", patient(DEMO_EMAIL).get("pending_email").getAsString());
        type(mail, "email", "maria.neu@example.org");
        tapButton(mail, "change_email");
        waitFor("the code mail", () -> dialogMessage().equals(AppHelper.formatString("confirmation_code_sent", "maria.neu@example.org")));
        assertEquals("maria.neu@example.org", patient(DEMO_EMAIL).get("pending_email").getAsString());

        JsonArray outbox = JsonParser.parseString(server.staff("outbox", null)).getAsJsonArray();
        JsonObject sent = outbox.get(outbox.size() - 1).getAsJsonObject();
        assertEquals("maria.neu@example.org", sent.get("to").getAsString());
        // The code is every digit in the mail text. A text like "Code: 123 456" yields "123456".
        String code = sent.get("text").getAsString().replaceAll("\\D", "");

        // The wrong code is chosen so that it always differs from the real one.
        type(mail, "email_confirmation_code", code.equals("000000") ? "111111" : "000000");
        tapButton(mail, "enter_confirm_email_code");
        // Any dialog other than the code-sent one counts as the refusal, and the stored email must
        // not have changed.
        waitFor("the refusal", () -> !dialogMessage().startsWith(AppHelper.formatString("confirmation_code_sent", "maria.neu@example.org")));
        assertEquals(DEMO_EMAIL, patient(DEMO_EMAIL).get("email").getAsString());
        type(mail, "email_confirmation_code", code);
        tapButton(mail, "enter_confirm_email_code");
        waitFor("the confirmation", () -> dialogMessage().equals(AppHelper.getString("email_confirmed")));
        // After confirmation, the server finds the patient under the new address.
        assertEquals("maria.neu@example.org", patient("maria.neu@example.org").get("email").getAsString());
    }

    @Test
    public void passwordChangesOnlyWithTheOldOne() throws Exception {
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        openRow(tabs, "change_password");
        SettingsChangePasswordActivity change = Robolectric.buildActivity(SettingsChangePasswordActivity.class, started(SettingsChangePasswordActivity.class)).setup().get();

        type(change, "old", DEMO_PASSWORD);
        type(change, "new", "neu12345");
        type(change, "confirm", "neu54321");
        tapButton(change, "change_password"); // the repeat differs
        // The mismatch is caught in the app and shows a dialog.
        assertFalse(dialogMessage().isEmpty());
        type(change, "old", "falsch");
        type(change, "confirm", "neu12345");
        tapButton(change, "change_password");
        // A wrong old password gets past the app and is refused by the server with this text.
        waitFor("the refusal", () -> dialogMessage().equals("Das bisherige Passwort ist falsch"));

        type(change, "old", DEMO_PASSWORD);
        tapButton(change, "change_password");
        waitFor("the change", () -> dialogMessage().equals(AppHelper.getString("saved_successfully")));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(change.isFinishing());

        login(DEMO_EMAIL, "neu12345"); // the new password logs in
    }

    /** An account without a password is asked on the tabs to create its login. */
    @Test
    public void accountWithoutPasswordCreatesItsLogin() throws Exception {
        JsonObject peter = patient("ohne.passwort@praxis-am-markt.test");
        // Setting credentials without a password and calling logIn skips the login screen.
        // Building the tabs then starts the set-password screen, which started picks up.
        AccountInfo.getInstance().setCredentials(new UserCredentials(peter.get("id").getAsString(), peter.get("token").getAsString(), null));
        AccountInfo.getInstance().logIn();
        Robolectric.buildActivity(TabActivity.class).setup();

        SettingsSetPasswordActivity set = Robolectric.buildActivity(SettingsSetPasswordActivity.class, started(SettingsSetPasswordActivity.class)).setup().get();
        type(set, "mail", "peter.alt@example.org");
        type(set, "password", "alt12345");
        type(set, "password_repeat", "alt12345");
        tapButton(set, "create_login");
        waitFor("the new login", set::isFinishing);
        assertEquals("peter.alt@example.org", patient("peter.alt@example.org").get("email").getAsString());
        // After the login is created, the reloaded account reports that a password is set.
        waitFor("the reloaded account", () -> MyApplication.instance.getAccount().isPasswordSet);
    }

    /** A mother adds two children, edits one and deletes one. */
    @Test
    public void childrenAreAddedEditedAndDeleted() throws Exception {
        TabActivity tabs = login("mutter@praxis-am-markt.test", "mutter1234");
        openRow(tabs, "settings_extension_children");
        SettingsPatientsActivity children = Robolectric.buildActivity(SettingsPatientsActivity.class, started(SettingsPatientsActivity.class)).setup().get();
        ListView rows = views(children, ListView.class).get(0);
        assertEquals(4, rows.getAdapter().getCount()); // header, add, Lina, Tom

        // Row 1 is the add row, and each click starts a new child form.
        clickRow(rows, 1);
        PatientDataInputActivity add = Robolectric.buildActivity(PatientDataInputActivity.class, started(PatientDataInputActivity.class)).setup().get();
        fillNewChild(add);
        tapButton(add, "save");
        waitFor("the new child", add::isFinishing);
        clickRow(rows, 1);
        PatientDataInputActivity second = Robolectric.buildActivity(PatientDataInputActivity.class, started(PatientDataInputActivity.class)).setup().get();
        fillNewChild(second);
        type(second, "firstName", "Ida");
        tapButton(second, "save");
        waitFor("the second child", second::isFinishing);

        // Row 2 is the first existing child, so its form opens filled in.
        clickRow(rows, 2);
        Intent edit = started(PatientDataInputActivity.class);
        PatientDataInputActivity lina = Robolectric.buildActivity(PatientDataInputActivity.class, edit).setup().get();
        assertEquals("Lina", views(control(lina, "firstName"), EditText.class).get(0).getText().toString());
        type(lina, "firstName", "Linda");
        tapButton(lina, "save");
        waitFor("the edited child", lina::isFinishing);

        // Row 3 is the second child from the start.
        longClickRow(rows, 3);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A count of 5 means a header, the add row and three children. Row 3 must no longer hold
        // the deleted child.
        waitFor("the list without Tom", () -> rows.getAdapter().getCount() == 5
                && !((ListInfoPatient) ((ListAdapter) rows.getAdapter()).getListItem(3)).getPatient().firstName.equals("Tom"));

        List<String> kids = new ArrayList<>();
        patient("mutter@praxis-am-markt.test").getAsJsonArray("kids").forEach(k -> kids.add(k.getAsJsonObject().get("first_name").getAsString()));
        // The server keeps the edited child first, then the two new ones in the order they were
        // added.
        assertEquals(Arrays.asList("Linda", "Emil", "Ida"), kids);
    }

    /** A child the practice refuses leaves the form open with the reason. */
    @Test
    public void refusedChildShowsTheReason() throws Exception {
        login("mutter@praxis-am-markt.test", "mutter1234");
        // Built without an intent, the activity is a blank new-child form.
        PatientDataInputActivity add = Robolectric.buildActivity(PatientDataInputActivity.class).setup().get();
        fillNewChild(add);
        // Deleting the account on the server before saving makes the server refuse the child.
        server.staff("delete_account", "{\"patient_id\":" + AccountInfo.getInstance().getCredentials().getUserId() + "}");
        tapButton(add, "save");
        waitFor("the reason", () -> dialogMessage().equals("Dieses Konto wurde gelöscht"));
        assertFalse(add.isFinishing());
    }

    static void fillNewChild(PatientDataInputActivity form) throws InterruptedException {
        type(form, "firstName", "Emil");
        type(form, "lastName", "Krüger");
        // The second radio item of the gender control is picked.
        views(control(form, "gender"), RadioListItem.class).get(1).performClick();
        pickFirstInsurance(form);
    }

    /** The about page is the app's asset page in its frame. */
    @Test
    public void aboutShowsTheAssetPage() throws Exception {
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        openRow(tabs, "about");
        Intent about = started(TextViewActivity.class);
        // view_url names the asset page that the TextViewActivity loads.
        assertEquals("ueberdieapp", about.getStringExtra("view_url"));
        TextViewActivity page = Robolectric.buildActivity(TextViewActivity.class, about).setup().get();
        // The page is loaded into the WebView as data, so the test reads the last
        // loadDataWithBaseURL call.
        String html = shadowOf(views(page, WebView.class).get(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<body>") && html.contains("Über die App"));
        assertFalse(html, html.contains("#"));
    }

    /** Terms, privacy and the website open in the browser. */
    @Test
    public void termsPrivacyAndWebsiteOpenTheBrowser() throws Exception {
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        // Each pair holds a row key and the string resource that holds the URL the row must open.
        String[][] rows = {{"data_privacy", "settings_agb_url"}, {"datenschutz", "settings_datenschutz_url"}, {"in_web_view", "settings_webView"}};
        for (String[] r : rows) {
            openRow(tabs, r[0]);
            // The predicate picks the ACTION_VIEW intent from the activities that were started.
            Intent browser = started("the browser", i -> Intent.ACTION_VIEW.equals(i.getAction()));
            assertEquals(AppHelper.getString(r[1]), browser.getDataString());
            assertTrue(browser.getDataString().startsWith("https://"));
        }
    }

    @Test
    public void deletedAccountIsWipedAndTheStartScreenOpens() throws Exception {
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        openRow(tabs, "delete_account");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "no" keeps it
        shadowOf(getMainLooper()).idle();
        assertFalse(patient(DEMO_EMAIL).get("deleted").getAsBoolean());
        openRow(tabs, "delete_account");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Deleting the account logs the app out. The test then expects the launch screen to start
        // and the stored user id to be cleared.
        waitFor("the wipe", () -> !AccountInfo.getInstance().isLoggedIn());
        started(LaunchActivityII.class);
        assertTrue(patient(DEMO_EMAIL).get("deleted").getAsBoolean());
        assertNull(AccountInfo.getInstance().getCredentials().getUserId());
    }
}
