package com.elbetec.praxis_app.studies;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.studies.controller.FormContentController;
import com.elbetec.praxis_app.studies.controller.FormOverviewController;
import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;
import com.elbetec.praxis_app.utils.SymmCipher;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;

import app.form.crypto.CryptoUtils;
import app.form.crypto.cipher.keys.KeyPairCryptor;
import app.form.layout.LayoutTestRunner;
import app.touch.TouchEventView;
import io.reactivex.rxjava3.schedulers.Schedulers;

/** A study form is filled, saved and sent encrypted for the doctor, and comes back with the sync. */
@RunWith(LayoutTestRunner.class)
public class StudiesTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    private static StudiesService studies() {
        return ServiceLocator.getInstance().getService(StudiesService.class);
    }

    /** The form as stored on the phone; null while there is none (or the app is just writing the file). */
    private static Form form(String title) {
        for (Study s : studies().loadStudiesFromFile()) {
            for (Form f : s.formulars) {
                if (title.equals(f.title)) {
                    return f;
                }
            }
        }
        return null;
    }

    /** How many of the content screen's uploads the practice has answered (the screen only logs them). */
    private static long uploadsAnswered() {
        return ShadowLog.getLogsForTag("ToolbarActivity").stream().filter(l -> l.msg.startsWith("ss: got upload form result")).count();
    }

    /** What the services tab's pull to refresh runs: the forms are synced and the list rebuilt. */
    private static void syncForms() throws InterruptedException {
        String[] done = new String[1];
        studies().syncAllForms().subscribeOn(Schedulers.io()).subscribe(ok -> done[0] = ok);
        waitFor("the studies", () -> done[0] != null);
    }

    /** The private key of the demo account's doctor (user 10), which the practice holds (seed.json). */
    private static PrivateKey doctorKey() throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(System.getProperty("server.dir", "stubs/server"), "seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement d : seed.getAsJsonArray("doctors")) {
            if (d.getAsJsonObject().get("user_id").getAsLong() == 10) {
                String pem = d.getAsJsonObject().get("private_key").getAsString();
                return new KeyPairCryptor().decodePrivateKey(CryptoUtils.fromBase64(pem.replaceAll("-----[A-Z ]+-----", "")));
            }
        }
        throw new AssertionError("no doctor 10 in seed.json");
    }

    /** The form as the practice reads it: the doctor unwraps the form's key with the private key and decrypts the answers. */
    private static JsonObject readAsDoctor(PrivateKey doctorKey, long templateId) {
        String patient = AccountInfo.getInstance().getCredentials().getUserId();
        for (JsonElement e : JsonParser.parseString(server.staff("form_contents", "{\"patient_id\":" + patient + "}")).getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("template_id").getAsLong() == templateId) {
                byte[] key = new KeyPairCryptor().decrypt(CryptoUtils.fromBase64(c.get("key_enc").getAsString()), doctorKey);
                String encrypted = c.getAsJsonObject("content").get("encrypted").getAsString();
                JsonObject read = JsonParser.parseString(SymmCipher.decryptBase64(encrypted, key).getMessageAsUtf8String()).getAsJsonObject();
                read.addProperty("sent", c.get("sent").getAsBoolean());
                return read;
            }
        }
        throw new AssertionError("no form " + templateId + " at the practice");
    }

    @Test
    public void sleepDiaryIsFilledSentEncryptedAndSyncedBack() throws Exception {
        PrivateKey doctorKey = doctorKey();
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        syncForms();
        ListView list = servicesList(tabs);
        waitFor("the forms in the services list", () -> row(list, StudyListInfo.class, "Schlaftagebuch") >= 0);
        clickRow(list, row(list, StudyListInfo.class, "Schlaftagebuch"));
        ActivityController<FormOverviewController> overviewScreen =
                Robolectric.buildActivity(FormOverviewController.class, nextIntent(FormOverviewController.class)).setup();
        FormOverviewController overview = overviewScreen.get();

        touchLabel(overview, "Die Nacht");
        FormContentController content = next(FormContentController.class);
        answer(content, "Wie oft sind Sie nachts aufgewacht?", "2"); // on the next page
        tapButton(content, "save"); // the night's question is still empty: stored, and the form says it is incomplete
        assertFalse(dialogMessage().isEmpty());
        waitFor("the practice's answer", () -> uploadsAnswered() == 1);
        assertTrue(form("Schlaftagebuch").id != -1); // the practice's id for the form
        overviewScreen.pause().resume();
        android.app.Dialog incomplete = dialog();
        touchLabel(overview, AppHelper.getString("send")); // a required answer is missing: not sent
        assertTrue(dialog() != incomplete && !dialogMessage().isEmpty());
        assertFalse(form("Schlaftagebuch").sent);
        answer(content, "Wie viele Stunden haben Sie geschlafen?", "7");
        tapButton(content, "save");
        assertTrue(content.isFinishing());
        waitFor("the answers stored on the phone", () -> form("Schlaftagebuch") != null
                && "7".equals(form("Schlaftagebuch").content.getChild("schlafdauer").getString()));
        waitFor("the practice's answer", () -> uploadsAnswered() == 2);
        assertEquals("7", readAsDoctor(doctorKey, 4).get("schlafdauer").getAsString());

        overviewScreen.pause().resume(); // back on the overview
        touchLabel(overview, AppHelper.getString("send"));
        waitFor("the form to be sent", () -> form("Schlaftagebuch") != null && form("Schlaftagebuch").sent);

        JsonObject read = readAsDoctor(doctorKey, 4);
        assertEquals("2", read.get("aufwachen").getAsString());
        assertTrue(read.get("sent").getAsBoolean());

        // without the local file the sync brings the sent form back, decrypted with its key bundle
        studies().clean();
        syncForms();
        Form synced = form("Schlaftagebuch");
        assertTrue(synced.sent);
        assertEquals("7", synced.content.getChild("schlafdauer").getString());
    }

    /** Types the answer into the input next to the question. */
    private static void answer(Activity a, String question, String text) {
        for (TextView label : views(a, TextView.class)) {
            if (question.equals(label.getText().toString())) {
                views((View) label.getParent(), EditText.class).get(0).setText(text);
                return;
            }
        }
        throw new AssertionError("no question " + question);
    }

    /** Touches the button (a TouchButton, which reads raw touches) that shows this text. */
    private static void touchLabel(Activity a, String text) {
        for (TextView label : views(a, TextView.class)) {
            if (text.equalsIgnoreCase(label.getText().toString())) {
                View v = label;
                while (!(v instanceof TouchEventView)) {
                    v = (View) v.getParent();
                }
                touch(v);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
