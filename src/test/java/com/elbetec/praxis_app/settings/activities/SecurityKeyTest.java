/*
 * Logs in, waits for a usable key and opens the security key screen, then checks three ways the
 * key leaves the phone. The QR image on the screen decodes to the key. The save button starts a
 * chooser wrapping an image/png send whose stream is a FileProvider uri, and the PNG file behind
 * it in the cache dir decodes to the key too. The e-mail button makes the practice store the key
 * as a hex qr_string and put a mail to the patient last in its outbox.
 */
package com.elbetec.praxis_app.settings.activities;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static com.elbetec.praxis_app.settings.activities.KeyDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.elbetec.praxis_app.utils.SymmCipher;
import com.google.gson.JsonParser;

import de.elbetec.libs.common.AppHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.form.layout.LayoutTestRunner;

/** The security key is shown as a QR code, shared as an image and sent by e-mail. */
@RunWith(LayoutTestRunner.class)
public class SecurityKeyTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void keyIsShownSharedAndSent() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        waitFor("the new key", () -> keystore().getSubject().getValue().canBeUsed());
        SettingsSecurityKeyActivity screen = Robolectric.buildActivity(SettingsSecurityKeyActivity.class).setup().get();
        byte[] key = keystore().secureKey;
        ImageView qr = views(screen, ImageView.class).get(0);
        // Each check decodes the image and compares bytes, so it also shows that the QR text
        // carries the key one byte per character.
        assertArrayEquals(key, keyIn(((BitmapDrawable) qr.getDrawable()).getBitmap()));

        tapButton(screen, "ks_save_key");
        // The chooser is found among the started intents; the actual send intent is carried inside
        // it as EXTRA_INTENT.
        Intent share = started("the share sheet", i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // the FileProvider serves <cache-path name="cache" path="."/> as content://<authority>/cache/...
        assertEquals("com.elbetec.praxis_app.iin.fileprovider", image.getAuthority());
        // Drops the /cache/ prefix of the uri path to find the file under the cache dir; for
        // example /cache/key.png maps to getCacheDir()/key.png.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), image.getPath().substring("/cache/".length()));
        assertArrayEquals(key, keyIn(BitmapFactory.decodeFile(png.getPath())));

        tapButton(screen, "ks_send_email");
        // The dialog message only begins with the sent title, so startsWith is used rather than
        // equals.
        waitFor("the practice's answer", () -> dialogMessage().startsWith(AppHelper.getString("ks_key_sent_title")));
        String sent = JsonParser.parseString(server.staff("patient", "{\"email\":\"" + DEMO_EMAIL + "\"}"))
                .getAsJsonObject().get("qr_string").getAsString();
        // The practice keeps the key it received as hex, which must decode to the same bytes.
        assertArrayEquals(key, SymmCipher.hex2byte(sent));
        com.google.gson.JsonArray outbox = JsonParser.parseString(server.staff("outbox", null)).getAsJsonArray();
        // The newest outbox entry is taken as the last one, and it has to be the key mail.
        com.google.gson.JsonObject mail = outbox.get(outbox.size() - 1).getAsJsonObject();
        assertEquals("mail", mail.get("kind").getAsString());
        assertEquals(DEMO_EMAIL, mail.get("to").getAsString()); // the practice mails the key to the patient
    }
}
