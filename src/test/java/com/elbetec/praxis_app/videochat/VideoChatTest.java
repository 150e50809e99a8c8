/*
 * Opens the video consultation row of the services tab for three accounts: a demo login that goes
 * straight to the browser, a parent account that must pick a child first, and an account made on
 * the server whose row asks for camera and microphone before the in-app lobby opens. Unlike the
 * other classes, the server is started and stopped around each test, so each test starts on fresh
 * server state. tapVideoRow and browser are package-visible helpers.
 */
package com.elbetec.praxis_app.videochat;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ListView;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.adapters.PatientsAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.videochat.activities.ExternalOVSSelectPatientActivity;
import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;
import com.elbetec.praxis_app.videochat.activities.OVSVideoActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import app.form.layout.LayoutTestRunner;

/** The video consultation row of the services tab. */
@RunWith(LayoutTestRunner.class)
public class VideoChatTest {

    @Before
    public void start() throws Exception {
        startServer();
    }

    @After
    public void stop() {
        stopServer();
    }

    static void tapVideoRow(TabActivity tabs) throws InterruptedException {
        ListView list = servicesList(tabs);
        // Fails with a message instead of clicking row -1 when the row is absent.
        int row = row(list, ListInfo.class, "OVS_Section_name");
        assertTrue("no video consultation row", row >= 0);
        clickRow(list, row);
    }

    static Intent browser() throws InterruptedException {
        // The first started intent with ACTION_VIEW is the link to the external service.
        return started("the browser", i -> Intent.ACTION_VIEW.equals(i.getAction()));
    }

    /** The practice's TAN opens the external video service in the browser. */
    @Test
    public void externalConsultationOpensTheBrowserWithTheTan() throws Exception {
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        tapVideoRow(tabs);
        Uri call = browser().getData();
        // The direct patient path must carry a non-empty TAN, the patient's name and agb=1.
        assertEquals("/videosprechstunde/patient/direct", call.getPath());
        assertFalse(call.getQueryParameter("userTAN").isEmpty());
        assertEquals("Maria Schulz", call.getQueryParameter("name"));
        assertEquals("1", call.getQueryParameter("agb"));
    }

    /** An account with several children: the child is chosen first. */
    @Test
    public void parentChoosesTheChildForTheConsultation() throws Exception {
        TabActivity tabs = login("mutter@praxis-am-markt.test", "mutter1234");
        tapVideoRow(tabs);
        ExternalOVSSelectPatientActivity select = Robolectric.buildActivity(ExternalOVSSelectPatientActivity.class, started(ExternalOVSSelectPatientActivity.class)).setup().get();
        ListView patients = views(select, ListView.class).get(0);
        waitFor("the children", () -> patients.getAdapter().getCount() > 0);
        // Without a chosen child the screen answers with a dialog message instead of leaving.
        tapButton(select, "next"); // nobody chosen yet
        assertFalse(dialogMessage().isEmpty());
        PatientsAdapter adapter = (PatientsAdapter) patients.getAdapter();
        // Clicks each row whose patient has the wanted first name.
        for (int i = 0; i < adapter.getCount(); i++) {
            ListInfo info = adapter.getListItem(i);
            if (info instanceof PatientsAdapter.PatientListinfo && ((PatientsAdapter.PatientListinfo) info).patient.firstName.equals("Tom")) {
                clickRow(patients, i);
            }
        }
        tapButton(select, "next");

        Uri call = browser().getData();
        // The name parameter lists the parent and the chosen child, and singlePatient is false.
        assertEquals("Sabine Krüger, Tom Krüger", call.getQueryParameter("name"));
        assertEquals("false", call.getQueryParameter("singlePatient"));
        assertFalse(call.getQueryParameter("userTAN").isEmpty());
    }

    /** With camera and microphone granted, the in-app consultation's screen opens. */
    @Test
    public void inAppConsultationOpensAfterThePermissions() throws Exception {
        // The server makes the account by email and answers with its id and token, which are set
        // as credentials directly, with no password login.
        JsonObject peter = JsonParser.parseString(server.staff("patient", "{\"email\":\"ohne.passwort@praxis-am-markt.test\"}")).getAsJsonObject();
        AccountInfo.getInstance().setCredentials(new UserCredentials(peter.get("id").getAsString(), peter.get("token").getAsString(), null));
        AccountInfo.getInstance().logIn();
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        tapVideoRow(tabs);

        // The tap must ask for exactly OVSVideoActivity's mandatory permissions instead of opening
        // the lobby.
        ShadowActivity.PermissionsRequest asked = shadowOf(tabs).getLastRequestedPermission();
        assertArrayEquals(OVSVideoActivity.MANDATORY_PERMISSIONS, asked.requestedPermissions);
        shadowOf(tabs).grantPermissions(asked.requestedPermissions);
        // The permission result is delivered by hand, one PERMISSION_GRANTED per requested
        // permission.
        tabs.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        OVSLobbyActivity lobby = Robolectric.buildActivity(OVSLobbyActivity.class, started(OVSLobbyActivity.class)).setup().get();
        // The lobby must stay open instead of finishing at once.
        assertFalse(lobby.isFinishing());
    }
}
