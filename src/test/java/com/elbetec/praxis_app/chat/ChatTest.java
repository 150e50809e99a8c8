/*
 * Tests chat end to end against the in-process server. Each test logs in, opens the chat tab and
 * works through the chat fragment's views. Camera and picker results are handed to the tab
 * activity with receiveResult. Progress is checked through the locally stored Chat rows and the
 * server's chat and unread counts. FileProvider's static path cache is cleared around every test,
 * because each test gets a new cache dir.
 */
package com.elbetec.praxis_app.chat;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.chat.fragments.MyChatFragment;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.chat.views.flyout.Y42Button;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.adapters.PageViewAdapter;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;

import com.google.gson.JsonParser;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import app.form.layout.CaptionButton;
import app.form.layout.LayoutTestRunner;
import app.form.layout.PressableView;

/** The patient chats with the practice: text, photo, picked image and PDF out; answers in, read, attachments opened. */
@RunWith(LayoutTestRunner.class)
public class ChatTest {

    /**
     * This must match the authority of the app's FileProvider; cached() asserts it for each uri it
     * maps.
     */
    private static final String FILE_PROVIDER = "com.elbetec.praxis_app.iin.fileprovider";

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    /**
     * FileProvider keeps the paths it read in a static map, and the host keeps that class between
     * tests while each test gets another cache dir: forgotten before and after each test here.
     */
    @Before
    @After
    public void forgetFileProviderPaths() throws Exception {
        // sCache is a private static field of FileProvider, so it is read by reflection; it is
        // static, so get(null) returns it.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Shows the chat tab of the main screen. */
    static MyChatFragment openChat(TabActivity tabs) {
        PageViewAdapter adapter = (PageViewAdapter) tabs.pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof MyChatFragment) {
                // Switching the pager to the chat page and idling the looper lets the fragment
                // create its view before the caller reads it.
                tabs.pager.setCurrentItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return (MyChatFragment) adapter.getItem(i);
            }
        }
        throw new AssertionError("no chat tab");
    }

    /** The stored chat message with this text (or attachment name), null while there is none. */
    static Chat chat(String text) {
        for (Chat c : ServiceLocator.getInstance().getService(ChatSource.class).loadAll()) {
            // A message matches on its text or its attachment name, and the first match in the
            // stored order is returned.
            if (text.equals(c.text) || text.equals(c.attachment_name)) {
                return c;
            }
        }
        return null;
    }

    static boolean sent(String text) {
        Chat c = chat(text);
        // A stored message whose id is still 0 counts as not yet uploaded.
        return c != null && c.id != 0;
    }

    /** The position of the list row of the message with this attachment. */
    private static int row(ListView list, String attachment) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ListInfo info = adapter.getListItem(i);
            // Only the patient's own rows are searched; answers from the practice are skipped.
            if (info instanceof ListInfoChatPatient && attachment.equals(((ListInfoChatPatient) info).attachmentName)) {
                return i;
            }
        }
        throw new AssertionError("no message with " + attachment);
    }

    private static CaptionButton button(MyChatFragment chat, Class<? extends CaptionButton> cls, String icon) {
        for (CaptionButton b : views(chat.getView(), cls)) {
            // The caption has to match exactly, unlike tapButton, which ignores case.
            if (icon.equals(b.getCaptionLbl())) {
                return b;
            }
        }
        throw new AssertionError("no button " + icon);
    }

    /** Opens the attach fly-out and picks photo, gallery or file. */
    private static void attach(MyChatFragment chat, String icon) {
        // The first click opens the fly-out; the touch then hits the chosen Y42Button, which
        // responds to raw touches instead of clicks.
        button(chat, CaptionButton.class, "\ue3b0").performClick();
        touch(button(chat, Y42Button.class, icon));
    }

    /** The file in the app's cache dir that a uri of its FileProvider stands for. */
    private static File cached(Uri uri) {
        assertEquals(FILE_PROVIDER, uri.getAuthority());
        // Expects a path of the form "/cache/<name>" and drops those 7 characters without checking
        // them; for example, "/cache/img/a.jpg" maps to <cacheDir>/img/a.jpg.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getPath().substring("/cache/".length()));
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        // Creates the missing folders first, because the target can be a subfolder of the cache
        // dir.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Writes an empty bitmap of the given size as JPEG at quality 90, so the file has real
            // image dimensions to decode.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static int chatsOnServer() {
        String id = AccountInfo.getInstance().getCredentials().getUserId();
        String patient = server.staff("patient", "{\"patient_id\":" + id + "}");
        // The server's patient record reports how many chat messages it holds in "chats".
        return JsonParser.parseString(patient).getAsJsonObject().get("chats").getAsInt();
    }

    @Test
    public void textsGoToThePractice() throws Exception {
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        MyChatFragment chat = openChat(tabs);
        int before = chatsOnServer();
        EditText field = views(chat.getView(), EditText.class).get(0);

        // A string of 500 'a' characters, which the app refuses as too long.
        String tooLong = new String(new char[500]).replace('\0', 'a');
        field.setText(tooLong);
        button(chat, CaptionButton.class, "\ue5d8").performClick();
        // A refused text produces a toast and is neither stored nor sent.
        assertEquals(AppHelper.getString("chat_text_is_too_long"), ShadowToast.getTextOfLatestToast());
        assertEquals(tooLong, field.getText().toString()); // refused, left to shorten
        assertNull(chat(tooLong));
        field.setText("  ");
        button(chat, CaptionButton.class, "\ue5d8").performClick();
        // A text of only spaces counts as empty.
        assertEquals(AppHelper.getString("chat_text_is_empty"), ShadowToast.getTextOfLatestToast());

        field.setText("Wann haben Sie offen?");
        button(chat, CaptionButton.class, "\ue5d8").performClick();
        // An accepted text clears the input field.
        assertEquals("", field.getText().toString());
        field.setText("Und am Samstag?");
        button(chat, CaptionButton.class, "\ue5d8").performClick();

        waitFor("the uploads", () -> sent("Wann haben Sie offen?") && sent("Und am Samstag?"));
        // Only the two accepted texts reach the server, so its count goes up by exactly 2.
        assertEquals(before + 2, chatsOnServer());
    }

    @Test
    public void photoFromTheCameraIsScaledAndSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registers a camera activity with a default-category filter for ACTION_IMAGE_CAPTURE, so
        // that the capture intent resolves on the emulated device.
        pm.addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, capturing);
        // Grants the camera permission before the photo is taken.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        MyChatFragment chat = openChat(tabs);

        attach(chat, "\ue3b0");
        Intent capture = shadowOf(tabs).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app tells the camera where to write through EXTRA_OUTPUT, and the test writes a 3000
        // x 2000 JPEG there.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = jpeg(cached(output), 3000, 2000); // the camera writes its picture where the uri points
        // The result intent is empty, because the picture is already at the output uri.
        shadowOf(tabs).receiveResult(capture, Activity.RESULT_OK, new Intent());

        waitFor("the upload", () -> sent(photo.getName()));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), o);
        // The app rewrites the photo in place before sending it, so the same path now decodes with
        // half the width: 3000 becomes 1500.
        assertEquals(1500, o.outWidth);
    }

    @Test
    public void imageFromTheGalleryIsSent() throws Exception {
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        MyChatFragment chat = openChat(tabs);
        int before = chatsOnServer();

        attach(chat, "\ue3f4");
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The gallery pick is a plain file uri to a JPEG in the cache dir.
        File picked = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery/urlaub.jpg"), 800, 600);
        shadowOf(tabs).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // This upload is checked by the server's chat count going up by 1, not by name.
        waitFor("the upload", () -> chatsOnServer() == before + 1);
    }

    @Test
    public void pdfIsSentAndOpensAgainFromTheChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the storage read permission before the PDF is picked.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        MyChatFragment chat = openChat(tabs);

        attach(chat, "\ue226");
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File pdf = new File(app.getCacheDir(), "download/Befund Mai.pdf");
        pdf.getParentFile().mkdirs();
        byte[] content = "%PDF-1.4 Befund".getBytes("UTF-8");
        Files.write(pdf.toPath(), content);
        // The picked uri is a FileProvider content uri, which relies on the provider paths read
        // after the cache was cleared.
        Uri picked = FileProvider.getUriForFile(app, FILE_PROVIDER, pdf);
        // the picker app hands the document's content out through the uri
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(content));
        shadowOf(tabs).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The stored message is found by its attachment name, which keeps the space from the file
        // name.
        waitFor("the upload", () -> sent("Befund Mai.pdf"));

        // the sent file shows as the patient's message; a tap loads it from the practice and offers it to other apps
        ListView list = views(chat.getView(), ListView.class).get(0);
        // Builds the row view directly from the adapter instead of waiting for the list to lay
        // out.
        View cell = list.getAdapter().getView(row(list, "Befund Mai.pdf"), null, list);
        views(cell, PressableView.class).get(0).performClick();
        // Peeking waits without taking the intent off the queue, and the next line takes it.
        waitFor("the download", () -> shadowOf(tabs).peekNextStartedActivity() != null);
        // The started intent wraps the real offer in EXTRA_INTENT, which carries the file as
        // EXTRA_STREAM and the PDF type.
        Intent offer = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri loaded = offer.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("application/pdf", offer.getType());
        // The downloaded copy in the cache must hold the same bytes that were sent.
        assertArrayEquals(content, Files.readAllBytes(cached(loaded).toPath()));
    }

    private static int unreadOnServer() {
        String id = AccountInfo.getInstance().getCredentials().getUserId();
        // Reads the server's count of the practice's messages that the patient has not yet read.
        return JsonParser.parseString(server.staff("patient", "{\"patient_id\":" + id + "}")).getAsJsonObject().get("unread_chats").getAsInt();
    }

    /** Answers come by the chat's poll and by push, are marked read, and a sent file opens. */
    @Test
    public void answersOfThePracticeShowAreReadAndTheirFileOpens() throws Exception {
        TabActivity tabs = login(DEMO_EMAIL, DEMO_PASSWORD);
        String id = AccountInfo.getInstance().getCredentials().getUserId();
        // Adds an answer from the practice to the server before the chat tab shows it.
        server.staff("chat", "{\"patient_id\":" + id + ",\"content\":\"Kommen Sie bitte morgen vorbei.\"}");

        MyChatFragment chat = openChat(tabs); // the chat asks for new messages as soon as it shows, then every 30 s
        waitFor("the answer", () -> chat("Kommen Sie bitte morgen vorbei.") != null);
        // The practice's answers are stored with isDoctor set to 1.
        assertEquals(1, chat("Kommen Sie bitte morgen vorbei.").isDoctor);

        // The "text" value is the content of the attached befund.txt, which the last assertion
        // reads back after the download.
        server.staff("chat", "{\"patient_id\":" + id + ",\"content\":\"Anbei der Befund.\",\"filename\":\"befund.txt\",\"text\":\"Alles in Ordnung.\"}");
        // Only the push is delivered here, so the answer shows without waiting for the next poll.
        deliverLastPush(); // the push brings it while the chat shows
        waitFor("the pushed answer", () -> chat("befund.txt") != null);
        ListView list = views(chat.getView(), ListView.class).get(0);
        waitFor("the answers read on the server", () -> {
            // the rows of the answers mark them read as they show
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                list.getAdapter().getView(i, null, list);
            }
            return unreadOnServer() == 0;
        });

        int row = -1;
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // There is no break, so the last doctor row with this attachment is the one used.
            if (adapter.getListItem(i) instanceof ListInfoChatDoctor && "befund.txt".equals(((ListInfoChatDoctor) adapter.getListItem(i)).attachmentName)) {
                row = i;
            }
        }
        View cell = list.getAdapter().getView(row, null, list);
        views(cell, PressableView.class).get(0).performClick();
        waitFor("the download", () -> shadowOf(tabs).peekNextStartedActivity() != null);
        // Unlike the PDF case, the offer here has to come wrapped in a chooser.
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent offer = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri loaded = offer.getParcelableExtra(Intent.EXTRA_STREAM);
        // The downloaded file holds the text sent with the answer, "Alles in Ordnung.", decoded as
        // UTF-8.
        assertEquals("Alles in Ordnung.", new String(Files.readAllBytes(cached(loaded).toPath()), "UTF-8"));
    }
}
