/*
 * Walks the login flow from the launch screen to the login screen. It taps login three times: with
 * both fields empty, with a wrong password, and with the right one. After each refused try it
 * checks that the user is still logged out, and after the last one that a token is stored and the
 * tab screen is started.
 */
package com.elbetec.praxis_app.account;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.elbetec.praxis_app.core.activities.TabActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import app.form.layout.LayoutTestRunner;

/** Log in from the start screen; empty fields and a wrong password are refused. */
@RunWith(LayoutTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void demoUserLogsInAfterTheErrors() throws Exception {
        LaunchActivityII launch = Robolectric.buildActivity(LaunchActivityII.class).setup().get();
        tapButton(launch, "login");
        LoginActivity login = next(LoginActivity.class);

        tapButton(login, "login"); // both fields empty
        // Only the presence of a validation dialog is checked here, not its text.
        assertFalse(dialogMessage().isEmpty());
        assertFalse(AccountInfo.getInstance().isLoggedIn());

        type(login, "mail", DEMO_EMAIL);
        type(login, "password", "falsch");
        tapButton(login, "login");
        // The server's refusal is shown word for word in the dialog, so the poll compares the
        // exact German text.
        waitFor("the server's answer", () -> dialogMessage().equals("E-Mail-Adresse oder Passwort ist falsch"));
        assertFalse(AccountInfo.getInstance().isLoggedIn());

        // The e-mail address typed before stays in its field, so only the password is replaced.
        type(login, "password", DEMO_PASSWORD);
        tapButton(login, "login");
        waitFor("the login", () -> AccountInfo.getInstance().isLoggedIn());
        // The tab screen must be the activity started last after the successful login.
        nextIntent(TabActivity.class);
        assertNotNull(AccountInfo.getInstance().getCredentials().getToken());
    }
}
