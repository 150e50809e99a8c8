/*
 * Logs in without opening the main screen, so the security key screen shows that the keystore may
 * be old and the state is OKOLD. A recheck while offline shows the no-internet message and leaves
 * the state unchanged. Once back online, the same button brings the practice's keystore and the
 * state becomes OK. The offline attempt has to come before online(network), or it would not be
 * refused.
 */
package com.elbetec.praxis_app.settings.activities;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static com.elbetec.praxis_app.settings.activities.KeyDriver.*;
import static org.junit.Assert.assertEquals;

import android.net.NetworkInfo;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.utils.KeystoreService;

import de.elbetec.libs.common.AppHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import app.form.layout.LayoutTestRunner;

/** A keystore known only from the phone's copy "may be old" until the recheck asks the practice, which needs the network. */
@RunWith(LayoutTestRunner.class)
public class SecurityKeyRecheckTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void recheckConfirmsTheKeystore() throws Exception {
        // logged in, but the main screen (which rechecks every minute) is not open yet
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "mail", DEMO_EMAIL);
        type(login, "password", DEMO_PASSWORD);
        tapButton(login, "login");
        waitFor("the login", () -> AccountInfo.getInstance().isLoggedIn());

        SettingsSecurityKeyActivity screen = Robolectric.buildActivity(SettingsSecurityKeyActivity.class).setup().get();
        // The wait is only on the "can be old" text; the assertion after it pins the state to
        // OKOLD rather than OK.
        waitFor("the new key", () -> shows(screen, AppHelper.getString("ks_kestore_can_be_old")));
        assertEquals(KeystoreService.State.OKOLD, keyState());

        // offline the recheck is refused
        NetworkInfo network = offline();
        tapButton(screen, "ks_recheck_keystore");
        waitFor("the refusal", () -> dialogMessage().equals(AppHelper.getString("ks_no_internet")));
        // A refused recheck must not change the state.
        assertEquals(KeystoreService.State.OKOLD, keyState());
        // Restores the network that offline() saved; without it the second recheck would be
        // refused as well.
        online(network);

        tapButton(screen, "ks_recheck_keystore");
        waitFor("the practice's keystore", () -> shows(screen, AppHelper.getString("ks_kestore_is_ok")));
        // Only a successful recheck moves the state from OKOLD to OK.
        assertEquals(KeystoreService.State.OK, keyState());
    }
}
