package com.elbetec.praxis_app.settings.activities;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static com.elbetec.praxis_app.settings.activities.KeyDriver.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.utils.KeystoreService;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.form.layout.LayoutTestRunner;

/** Job 44: a keystore known only from the phone's copy "may be old" until the recheck asks the practice, which needs the network. */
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

    /** Whether the screen shows the text of this key (a hidden message has no text). */
    private static boolean shows(Activity a, String key) {
        for (TextView t : views(a, TextView.class)) {
            if (t.getText().toString().equals(AppHelper.getString(key))) {
                return true;
            }
        }
        return false;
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
        waitFor("the new key", () -> shows(screen, "ks_kestore_can_be_old"));
        assertEquals(KeystoreService.State.OKOLD, keyState());

        // offline the recheck is refused
        ServiceLocator.getInstance().put("TypeKey_" + ReachabilityMonitor.class.getName(), new ReachabilityMonitor(RuntimeEnvironment.getApplication()));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
        }
        tapButton(screen, "ks_recheck_keystore");
        waitFor("the refusal", () -> dialogMessage().equals(AppHelper.getString("ks_no_internet")));
        assertEquals(KeystoreService.State.OKOLD, keyState());
        shadowOf(cm).setActiveNetworkInfo(online);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }

        tapButton(screen, "ks_recheck_keystore");
        waitFor("the practice's keystore", () -> shows(screen, "ks_kestore_is_ok"));
        assertEquals(KeystoreService.State.OK, keyState());
    }
}
