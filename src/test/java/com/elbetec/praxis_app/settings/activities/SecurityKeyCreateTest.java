/*
 * Runs a first phone to get its key and the practice's stored keystore, then a wiped second phone
 * that cannot decrypt that keystore, and has the second phone make a new key from the security key
 * screen. The test then checks three things: the practice holds a keystore string different from
 * before, that string decrypts with the new key, and the screen's QR code carries the new key. The
 * test server is started once for the class and stopped after it.
 */
package com.elbetec.praxis_app.settings.activities;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static com.elbetec.praxis_app.settings.activities.KeyDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.utils.SymmCipher;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import app.form.layout.LayoutTestRunner;

/** A user who lost the key makes a new one; the practice drops the old keystore and keeps the new one. */
@RunWith(LayoutTestRunner.class)
public class SecurityKeyCreateTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    /**
     * Asks the test server's staff interface for the demo patient's record; settings.keystore in
     * it is read as a hex string further down.
     */
    private static JsonObject practiceView() {
        return JsonParser.parseString(server.staff("patient", "{\"email\":\"" + DEMO_EMAIL + "\"}")).getAsJsonObject();
    }

    @Test
    public void newKeyReplacesTheLostOne() throws Exception {
        ActivityController<TabActivity> first = firstPhone();
        // Kept before anotherPhone wipes the app data, so the new key can later be told apart from
        // it.
        byte[] lost = keystore().secureKey;
        // The keystore the practice held for the first key; afterwards it must differ.
        String oldKeystore = practiceView().getAsJsonObject("settings").get("keystore").getAsString();
        ActivityController<TabActivity> tabs = anotherPhone(first);

        tabs.pause(); // the settings screen opens over the main screen
        SettingsSecurityKeyActivity screen = Robolectric.buildActivity(SettingsSecurityKeyActivity.class).setup().get();
        tapButton(screen, "ks_create_new_key");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "everything encrypted is deleted"
        // Waits until the phone holds a key other than the lost one and the practice's settings
        // carry a keystore entry.
        waitFor("the new keystore at the practice", () -> keystore().secureKey != null && !Arrays.equals(lost, keystore().secureKey)
                && practiceView().getAsJsonObject("settings").has("keystore"));

        byte[] key = keystore().secureKey;
        String keystore = practiceView().getAsJsonObject("settings").get("keystore").getAsString();
        assertFalse(keystore.equals(oldKeystore));
        byte[] stored = SymmCipher.hex2byte(keystore);
        // The stored bytes split into a 12-byte prefix, passed as decrypt's second argument, and
        // the rest as the ciphertext; a non-null result means the new key opens the practice's
        // keystore.
        assertNotNull(SymmCipher.decrypt(Arrays.copyOfRange(stored, 12, stored.length), Arrays.copyOfRange(stored, 0, 12), key));
        // the screen shows the new key to be saved
        ImageView qr = views(screen, ImageView.class).get(0);
        // The QR text is read back one byte per character, so the decoded bytes must equal the new
        // key exactly.
        assertArrayEquals(key, keyIn(((BitmapDrawable) qr.getDrawable()).getBitmap()));
    }
}
