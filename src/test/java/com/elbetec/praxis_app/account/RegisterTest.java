/*
 * Follows the registration screens in order: role, privacy notice, practice group, doctor,
 * confirmation and personal data with the insurance picker. After saving it checks the app's state
 * and the patient record on the server. Each step uses next(), so every screen must be the
 * activity the app started last. The server runs once per class.
 */
package com.elbetec.praxis_app.account;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.elbetec.praxis_app.account.activities.ChooseRoleActivity;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.doctors.activities.ConfirmDoctorActivity;
import com.elbetec.praxis_app.form.control.radio.RadioListItem;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorActivity;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorGroupsActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import app.form.layout.LayoutTestRunner;

/** A new user registers through role, practice group, doctor and personal data. */
@RunWith(LayoutTestRunner.class)
public class RegisterTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void newUserRegistersAndLandsOnTheTabs() throws Exception {
        LaunchActivityII launch = Robolectric.buildActivity(LaunchActivityII.class).setup().get();
        tapButton(launch, "new_registration");

        // registration_steps: role doctorGroup personalData
        ChooseRoleActivity role = next(ChooseRoleActivity.class);
        clickRow(views(role, ListView.class).get(0), 1); // the header, then "myself"
        // Going on from the role screen shows the privacy notice, which has to be accepted before
        // the group screen starts.
        tapButton(role, "next");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // privacy notice

        SettingsDoctorGroupsActivity groups = next(SettingsDoctorGroupsActivity.class);
        // The list has a header row here too, so row 1 is the first group.
        clickRow(views(groups, ListView.class).get(0), 1); // group "2"

        SettingsDoctorActivity doctors = next(SettingsDoctorActivity.class);
        ListView doctorList = views(doctors, ListView.class).get(0);
        // The doctors load from the server, so the list is polled until it fills.
        waitFor("the doctors of group 2", () -> doctorList.getAdapter().getCount() > 0);
        // Group 2 must hold exactly one doctor, whose row 0 is picked next.
        assertEquals(1, doctorList.getAdapter().getCount());
        assertEquals("Dr. med. Anna Weber", ((DoctorShortInfo) doctorList.getAdapter().getItem(0)).name);
        clickRow(doctorList, 0);

        ConfirmDoctorActivity confirm = next(ConfirmDoctorActivity.class);
        // Confirming the doctor opens the personal data form.
        tapButton(confirm, "next");

        SettingsPersonalDataActivity data = next(SettingsPersonalDataActivity.class);
        // Each value goes into the EditText inside the form control with that field name.
        type(data, "firstName", "Lena");
        type(data, "lastName", "Neumann");
        type(data, "email", "lena@example.org");
        type(data, "phone", "0171 7654321");
        type(data, "password", "geheim123");
        type(data, "repeat_password", "geheim123");
        // Selects the first gender option.
        views(control(data, "gender"), RadioListItem.class).get(0).performClick();
        // Clicking the terms control marks the terms as accepted.
        control(data, "agb").performClick();

        // the insurance comes from the picker screen
        pickFirstInsurance(data);

        // Saving registers the user on the server; the login state changes asynchronously, so the
        // next line polls.
        tapButton(data, "save");
        waitFor("the registration", () -> AccountInfo.getInstance().isLoggedIn());
        nextIntent(TabActivity.class);

        // Looks up the new patient on the server by the typed e-mail address.
        String patient = server.staff("patient", "{\"email\":\"lena@example.org\"}");
        // The saved record must link doctor user id 10 and the typed first name.
        assertTrue(patient, patient.contains("\"doctor_user_id\":10"));
        assertTrue(patient, patient.contains("\"first_name\":\"Lena\""));
        // The user id the app stored must equal the server record's id, compared as strings.
        assertEquals(AccountInfo.getInstance().getCredentials().getUserId(),
                com.google.gson.JsonParser.parseString(patient).getAsJsonObject().get("id").getAsString());
    }
}
