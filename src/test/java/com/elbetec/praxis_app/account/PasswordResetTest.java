/*
 * Opens the reset screen from the login screen, enters the demo address and triggers the reset by
 * touch. It then waits for the success dialog and checks that the server's outbox holds a mail
 * with the new password.
 */
package com.elbetec.praxis_app.account;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.account.activities.PasswordResetActivity;

import de.elbetec.libs.common.AppHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;

import app.form.layout.LayoutTestRunner;
import app.touch.TouchEventView;

/** The password is reset from the login screen and the practice mails a new one. */
@RunWith(LayoutTestRunner.class)
public class PasswordResetTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void resetSendsANewPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tapButton(login, "password_forgotten");
        PasswordResetActivity reset = next(PasswordResetActivity.class);

        List<EditText> fields = views(reset, EditText.class); // the toolbar's search field comes first
        // The e-mail field is the last EditText on the screen.
        fields.get(fields.size() - 1).setText(DEMO_EMAIL);
        // Fails unless the screen holds exactly one TouchEventView, which is the control that
        // sends the reset.
        touchOnly(reset, TouchEventView.class);
        waitFor("the success dialog", () -> dialogMessage().equals(AppHelper.getString("password_reset_success")));

        String outbox = server.staff("outbox", null);
        // The raw outbox JSON is searched for the mail text and is also used as the failure
        // message.
        assertTrue(outbox, outbox.contains("Ihr neues Passwort lautet"));
    }
}
