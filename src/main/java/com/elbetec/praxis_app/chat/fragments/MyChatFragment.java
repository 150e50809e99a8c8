/*
 * Builds the chat tab in code with Yoga-based LayoutNode trees: a bottom-stacked message list
 * above either an input row (attach button, growing text field, send button) or an "unavailable"
 * banner, chosen from each account update. Outgoing text and attachments are written as rows to
 * the local chat DAO and pushed with ChatSource.sync(). update() then reloads every stored chat,
 * turns the chats into date-separated patient and doctor rows, and scrolls to the end. While the
 * tab is visible, a 30-second Rx interval reloads from the server and refreshes the list when new
 * items arrive; while the fragment is resumed, a reachability subscription syncs whenever the
 * network is reachable. Camera, gallery and file results come back through onActivityResult and
 * are copied, scaled or stored on an io thread before the list is refreshed on the main thread.
 */
package com.elbetec.praxis_app.chat.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.chat.ChatSource;
import com.elbetec.praxis_app.chat.ListInfoChatDate;
import com.elbetec.praxis_app.chat.ListInfoChatDoctor;
import com.elbetec.praxis_app.chat.ListInfoChatPatient;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.chat.views.ChatDoctorCell;
import com.elbetec.praxis_app.chat.views.flyout.FlyOut;
import com.elbetec.praxis_app.chat.views.flyout.FlyOutView;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.views.ShadowImage;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.UriUtils;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import app.form.layout.CircleIconButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;
import app.form.layout.ThemeManager;

import app.form.util.ImageUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.greenrobot.greendao.AbstractDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MyChatFragment extends TabFragment {
    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell the camera,
     * gallery, file picker and the two permission prompts apart; they only need to be distinct
     * from each other.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1482;
    private static final int REQUEST_PICK_IMAGE = 1483;
    private static final int REQUEST_PICK_FILE = 1484;
    private static final int REQUEST_GRANT_PHOTO_PERMISSIONS = 1244;
    private static final int REQUEST_GRANT_FILE_PERMISSIONS = 1245;

    private static final String TAG = "Chat";

    /**
     * Root Yoga node whose view is returned from onCreateView; every visibility or size change
     * ends with applyToChildren on it so the computed frames reach the views.
     */
    private LayoutNode rootLayout;
    private TextView textField;
    private LayoutNode textLayout;
    /**
     * Time of the last scheduler result; starting at the epoch makes the first computed delay
     * negative, so it is clamped to 0 and the first scheduled reload runs at once.
     */
    private Date lastUpdate = new Date(0);
    private ListView listView;
    private final ListAdapter adapter = new ListAdapter();
    /**
     * Collects the fly-out, app-message and account subscriptions made in onCreateView; they are
     * released only in onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Periodic reload subscription; it is replaced each time the tab becomes visible and disposed
     * when the tab is hidden or destroyed.
     */
    private Disposable scheduledListener;
    /**
     * Reachability subscription created in onResume and disposed in onPause, so the two calls must
     * stay paired.
     */
    private Disposable networkListener;
    /**
     * Last container size seen by updateLayoutSize; the initial 0 makes the first real size
     * trigger a layout pass.
     */
    private int oldH = 0;
    private int oldW = 0;
    /**
     * ServiceLocator key under which createImageFile stores the absolute path of the pending image
     * file; onActivityResult reads it back as the copy or scale target.
     */
    private static final String CURRENTLY_TAKEN_PHOTO = "currently_taken_photo";

    private static final String[] PHOTO_PERMISSIONS = {Manifest.permission.CAMERA};
    private static final String[] FILE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Chats as last returned by ChatSource.loadAll() in update(), kept in that order.
     */
    private List<Chat> items = new ArrayList<>();

    public MyChatFragment() {
        this.tag = "chat";
    }


    /**
     * Shows the banner and hides the input row whenever the account is not ready or has no doctor;
     * otherwise isChatAllowed decides which one is shown. The last two branches first check the
     * banner's current display, so repeated account events with the same state skip the layout
     * pass. Example: a ready account with a doctor and chat allowed, while the banner is FLEX,
     * hides the banner, shows the input and applies layout once; a second identical event changes
     * nothing. The first branch re-applies layout on every event.
     */
    private void updateInputVisibility(LayoutNode unavailable, LayoutNode input, Account account) {
        if (!account.isReady || account.doctor == null) {
            unavailable.setDisplay(YogaDisplay.FLEX);
            input.setDisplay(YogaDisplay.NONE);
            rootLayout.applyToChildren();
        } else if (account.isChatAllowed) {
            if (unavailable.getDisplay() == YogaDisplay.FLEX) {
                unavailable.setDisplay(YogaDisplay.NONE);
                input.setDisplay(YogaDisplay.FLEX);
                rootLayout.applyToChildren();
            }
        } else {
            if (unavailable.getDisplay() == YogaDisplay.NONE) {
                unavailable.setDisplay(YogaDisplay.FLEX);
                input.setDisplay(YogaDisplay.NONE);
                rootLayout.applyToChildren();
            }
        }
    }

    /**
     * Runs on every global layout pass; comparing against oldH and oldW limits the Yoga
     * recalculation to real changes of the container's width or height.
     */
    private void updateLayoutSize(ViewGroup container) {

        if (this.oldH != container.getHeight() || this.oldW != container.getWidth()) {
            this.oldH = container.getHeight();
            this.oldW = container.getWidth();
            rootLayout.calculateLayout(container.getWidth(), container.getHeight());
            rootLayout.applyToChildren();
        }
    }

    /**
     * Checks, stores and syncs an outgoing message, then reloads the list so it appears.
     * Whitespace-only text counts as empty. Text of 500 characters or more is refused with a toast
     * and stays in the field. Example: 499 characters are sent; 500 are refused. The field is
     * cleared only once both checks pass. Any exception from the DAO or the sync is printed and
     * the method returns.
     */
    private void sendMessage(View v) {

        String text = this.textField.getText().toString();
        if (text.trim().length() > 0) {
            if (text.length() >= 500) {
                Toast.makeText(getContext(), AppHelper.getString("chat_text_is_too_long"), Toast.LENGTH_SHORT).show();
                return;
            }
            this.textField.setText("");
            try {
                Date date = Calendar.getInstance().getTime();
                AbstractDao chatDao = DBHolder.getInstance().getDefSession().getChatDao();
                com.elbetec.praxis_app.chat.model.Chat chat = new Chat();
                chat.text = text;
                chat.date = date;
                chat.id = 0L;
                // isDoctor 0 marks the row as written by the patient; makeListInfos turns every
                // value other than 1 into a patient cell.
                chat.isDoctor = 0;
                chatDao.insert(chat);
                chatDao.save(chat);
                // The row is saved locally before sync is called, so the later update() shows the
                // message whether or not the sync has finished.
                ChatSource.sync();
                this.update();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(getContext(), AppHelper.getString("chat_text_is_empty"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When the list gains focus, hides the soft keyboard and then jumps to the last row. A
     * NullPointerException while hiding is sent as a "chat" analytics event through
     * FirebaseService instead of being thrown. Posting the selection defers it until the list has
     * handled its pending layout.
     */
    private void onListFocusChange(View _lw, boolean hasFocus) {
        Log.d(this.TAG, "OnFocusChange: " + Boolean.toString(hasFocus));
        if (hasFocus) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
            } catch (NullPointerException e) {
                Bundle params = new Bundle();
                params.putString("error", "by closing keyboard");
                ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("chat", params);
            }
            listView.post(() -> selectLastItem());
        }
    }

    /**
     * A smaller bottom edge than before means the list got shorter, for example when the input
     * area grows. In that case the last row is selected again so the newest message stays in view.
     * Example: ob 1800 and b 1100 posts the selection; a list that grows or keeps its size does
     * nothing.
     */
    private void onListLayoutChange(View _l, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        if (b < ob) {
            listView.post(() -> selectLastItemOnLayout());
        }
    }

    /**
     * Any app message of type "chat" triggers a full reload of the list; other types are ignored.
     */
    private void onAppMessage(AppMessageEvent evt) {
        if (evt.type.equals("chat")) {
            Log.d(this.TAG, "ams event in chats controller");
            update();
        }
        evt.message.equals("chat_push_received");
    }

    /**
     * Animates to the last adapter position; update() posts it after changing the adapter so the
     * new row count is used.
     */
    private void scrollToBottom() {
        listView.smoothScrollToPosition(this.adapter.getCount() - 1);
    }

    /**
     * Runs on the main thread for each scheduler result. Setting lastUpdate here means a scheduler
     * created later waits out the rest of the 30 seconds. The list is reloaded only when
     * "newItems" is a non-empty ArrayList; a missing key, another type or an empty list changes
     * nothing on screen.
     */
    private void onSchedulerTick(Result res) {
        Log.d(this.TAG, "got evt: " + res.message);
        this.lastUpdate = new Date();
        Object v = res.get("newItems");
        if (v instanceof ArrayList) {
            if (((ArrayList) v).size() > 0) {
                Log.d(this.TAG, "got new items, updating");
                this.update();
            }
        }
    }

    /**
     * Stores a patient row with text "pending_file_upload", the local file path as attachment and
     * an empty attachment name, then calls sync. It is called from processPhoto and attachFile on
     * an io thread, so it touches no views.
     */
    private void chatAttachmentSync(String path) {

            Date date = Calendar.getInstance().getTime();
            AbstractDao chatDao = DBHolder.getInstance().getDefSession().getChatDao();
            com.elbetec.praxis_app.chat.model.Chat chat = new Chat();

            chat.text =  "pending_file_upload";
            chat.date = date;
            chat.id = 0L;
            chat.isDoctor = 0;
            chat.attachment = path;
            chat.attachment_name = "";
            chatDao.save(chat);
            ChatSource.sync();

    }

    /**
     * Makes sure cache/photos/ exists (the mkdirs result is only logged) and names the file from
     * the current time to the second with the pattern yyyyMMdd_HHmmss. A file already at that
     * name, as when two images are chosen within the same second, is deleted so the target starts
     * empty. The path is put into the ServiceLocator before the picker or camera is opened.
     */
    private File createImageFile() throws IOException {
        File storageDir = MyApplication.getAppContext().getCacheDir();
        File tempImageFolder = new File(storageDir.getAbsolutePath() + "/photos/");
        if (!tempImageFolder.exists()) {
            boolean success = tempImageFolder.mkdirs();
            Log.d(TAG, "directory created: " + Boolean.toString(success));
        }

        String imageFileName = "pa_" + DateHelper.format(new Date(), "yyyyMMdd_HHmmss") +".jpg";
        File image = new File(tempImageFolder.getAbsolutePath() + "/" + imageFileName);
        if (image.exists()) {
            image.delete();
        }
        Log.d(TAG, "created temp file: " + image.getAbsolutePath());
        // remember the path, the activity result reads it back
        ServiceLocator.getInstance().put(CURRENTLY_TAKEN_PHOTO, image.getAbsolutePath());
        return image;
    }

    /**
     * The first delay is 30 minus the seconds since lastUpdate, clamped at 0, so showing the tab
     * again does not reload sooner than 30 seconds after the last result. Example: a result 12
     * seconds ago gives a first tick after 18 seconds, then one every 30; a result 45 seconds ago
     * gives -15, clamped to 0, so the reload runs at once. Each tick calls reloadRX(false) on an
     * io thread, and the results reach onSchedulerTick on the main thread.
     */
    private Disposable createPeriodicScheduler() {

        Date now = new Date();
        long diff = 30 - DateHelper.getDateDiff(this.lastUpdate, now, TimeUnit.SECONDS);
        if (diff < 0) {diff = 0;}
        Log.d(this.TAG, "date diff: " + diff);
        return Observable.interval(diff, 30, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).flatMap((t) -> {
            Log.d(this.TAG, "periodic sceduler. tick: " + String.valueOf(t));
            // The error is turned into an empty stream inside flatMap, so a failed reload only
            // drops that one tick. The same error on the outer chain would end the whole interval.
            return ChatSource.reloadRX(false).onErrorResumeNext((o) -> {
                Log.d(this.TAG, "resume next?");
                return Observable.empty();
            });
        }).observeOn(AndroidSchedulers.mainThread()).subscribe((evt) -> this.onSchedulerTick(evt), (err) -> Log.d(this.TAG, "got error by scheduler: " + err.getMessage()), () -> Log.d(this.TAG, "subscription finished"));
    }


    /**
     * Jumps without animation to the last adapter row; posted from the focus listener so it runs
     * after the list has been laid out.
     */
    private void selectLastItem() {
        listView.setSelection(this.adapter.getCount() - 1);
    }

    /**
     * Same jump to the last row, posted from the layout listener when the list has become shorter.
     */
    private void selectLastItemOnLayout() {
        listView.setSelection(this.adapter.getCount() - 1);
    }

    /**
     * Runs on an io thread. Reads the dimensions of the file at path, which is the same string as
     * target in the only caller. A positive width leads to scaleAndSave on target with 1500 and
     * that width; on success an attachment chat is queued and "success" is returned for
     * onPhotoSaved. A width of 0 or less deletes the target file and returns "". If scaleAndSave
     * returns false, the file is left in place and "" is returned.
     */
    private String processPhoto(String target, String path) {
        Log.d(TAG, "working with photo. thread: " + Thread.currentThread());
        Log.d(TAG, "getting dimensions from " + path);

        ImageUtils.Size size = ImageUtils.getImageSize(path);
        Log.d(TAG, "image received: " + size.width + "x" + size.height);
        int width = size.width;
        if (width > 0) {
            if (ImageUtils.scaleAndSave(target, 1500, width)) {
                // send file
                chatAttachmentSync(target);
                return "success";
            }
        } else {
            File image = new File(target);
            if (image.exists()) {
                image.delete();
            }
        }

        return "";
    }

    /**
     * Only the "success" result from processPhoto leads to a reload; "" leaves the list as it is.
     */
    private void onPhotoSaved(String res) {
        if (res.equals("success")) {
            Log.d(TAG, "save success, updating");
            this.update();
        }
    }

    /**
     * Walks the chats in the given order and adds a date row whenever the day string differs from
     * the previous chat's. Sorted input therefore gets one header per day, and since prev starts
     * as "", the first chat always gets one. Times use German formatting and the device time zone:
     * HH:mm for today, full date and time otherwise. Example: two chats yesterday and one today
     * give [date, row "dd.MM.yyyy HH:mm", row, date, row "HH:mm"]. An empty list returns no rows.
     */
    private List<ListInfo> makeListInfos(List<Chat> chats) {
        List<ListInfo> infos = new ArrayList<>();
        String prev = "";
        Locale locale = Locale.GERMANY;
        TimeZone tz = TimeZone.getDefault();
        String today = DateHelper.format(new Date(), "dd.MM.yyyy", locale, tz);
        ListInfoChatPatient patientCell;
        ListInfoChatDoctor doctorCell;

        for (Chat cnChat : chats) {
            String dstr = DateHelper.format(cnChat.date, "dd.MM.yyyy", locale, tz);
            if (!prev.equals(dstr)) {
                ListInfoChatDate cell = new ListInfoChatDate();
                cell.date = cnChat.date;
                infos.add(cell);
                prev = dstr;
            }

            String mdate;
            if (dstr.equals(today)) {
                mdate = DateHelper.format(cnChat.date, "HH:mm", locale, tz);
            } else {
                mdate = DateHelper.format(cnChat.date, "dd.MM.yyyy HH:mm", locale, tz);
            }

            ListInfo info;
            // Only isDoctor == 1 produces a doctor cell, which carries the doctor id and a weak
            // reference to the Chat; that Chat stays reachable through the items field until the
            // next update() replaces it.
            if (cnChat.isDoctor == 1) {
                doctorCell = new ListInfoChatDoctor();
                doctorCell.date = mdate;
                doctorCell.text = cnChat.text;
                doctorCell.docId = cnChat.doctorID;
                doctorCell.isClickable = false;
                doctorCell.attachmentUrl = cnChat.attachment;
                doctorCell.attachmentName = cnChat.attachment_name;
                doctorCell.cnUid = cnChat.uid;
                doctorCell.chat = new WeakReference<>(cnChat);
                info = doctorCell;
            } else {
                patientCell = new ListInfoChatPatient();
                patientCell.date = mdate;
                patientCell.text = cnChat.text;
                patientCell.isRead = cnChat.isRead;
                patientCell.isDelivered = cnChat.isDelivered;
                patientCell.isClickable = false;
                patientCell.attachmentUrl = cnChat.attachment;
                patientCell.attachmentName = cnChat.attachment_name;
                patientCell.cnUid = cnChat.uid;
                info = patientCell;
            }
            infos.add(info);
        }

        return infos;
    }

    /**
     * Depth-first walk from the given view that calls markAsRead on every ChatDoctorCell it finds.
     * Only row views that currently exist are reached, because a ListView keeps views just for the
     * rows it has on screen.
     */
    private void markReadOnElement(View v) {
        if (v instanceof ChatDoctorCell) {
            ((ChatDoctorCell)v).markAsRead();
        }

        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup)v;
            for (int i = 0; i < g.getChildCount(); i++) {
                markReadOnElement(g.getChildAt(i));
            }
        }
    }

    private void onFileClick() {
        String[] GET_CONTENT_TYPES = {"application/pdf", "image/*"};
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            fileIntent.setType("*/*");
            fileIntent.putExtra(Intent.EXTRA_MIME_TYPES, GET_CONTENT_TYPES);
        } else {
            String types = "";
            for(int i = 0; i < GET_CONTENT_TYPES.length; i++) {
                types += GET_CONTENT_TYPES[i] + "|";
            }
            fileIntent.setType(types.substring(0,types.length()-1));
        }
        try {
            startActivityForResult(Intent.createChooser(fileIntent, AppHelper.getString("pick_files_intent")), REQUEST_PICK_FILE);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getContext(), AppHelper.getString("no_files_manager"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reserves the cache target first, which also stores its path, and opens nothing if that
     * fails. The chooser offers the GET_CONTENT image picker, with the gallery ACTION_PICK intent
     * as an extra initial choice. Both report back under REQUEST_PICK_IMAGE.
     */
    private void onGalleryClick() {

        // Create the File where the picked image should go
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
            Log.e(TAG, "error by configuring temp image file: " + ex.getMessage());
        }
        // Continue only if the File was successfully created

        if (photoFile != null) {

            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.setType("image/*");

            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

            Intent chooserIntent = Intent.createChooser(getContentIntent, AppHelper.getString("take_from_gallery"));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

            startActivityForResult(chooserIntent, REQUEST_PICK_IMAGE);
        }
    }

    /**
     * Continues only when some activity can handle image capture. The target file is handed over
     * as a FileProvider content URI in EXTRA_OUTPUT, so the camera writes the full image into the
     * cache file whose path is already stored. onActivityResult therefore reads the file from
     * there rather than from the returned intent. The authority string has to match the provider
     * declared in the app manifest, otherwise getUriForFile throws.
     */
    private void onPhotoClick() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, "error by configuring temp image file: " + ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "com.elbetec.praxis_app.iin.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Runs on an io thread for picked files. An empty path returns "" and stores nothing.
     * Otherwise an attachment chat pointing at the original file path is queued, with no copy
     * made, and "success" is returned.
     */
    private String attachFile(String path) {
        String ret = "";
        if (path.length() > 0) {
            this.chatAttachmentSync(path);
            ret = "success";
        }
        return ret;
    }

    private void onFileSaved(String res) {
        if (res.equals("success")) {
            Log.d(TAG, "save success, updating");
            this.update();
        }
    }

    /**
     * Does nothing before onCreateView has created the list. Otherwise it rebuilds every row from
     * all stored chats on each call, with no incremental diff. The scroll is posted so it runs
     * after the ListView has taken the new count. It is called after sending, on chat app
     * messages, on scheduler results with new items, after attachments are stored and when the tab
     * becomes visible.
     */
    private void update() {
        if (this.listView == null) {return;}
        ChatSource model = ServiceLocator.getInstance().getService(ChatSource.class);
        this.items = model.loadAll(); // load table Data
        List<ListInfo> info = makeListInfos(this.items);
        this.adapter.setItems(info);
        this.adapter.notifyDataSetChanged(); // notify ListView about data changes
        listView.post(() -> scrollToBottom());
        Log.d(TAG, "items updated");
    }

    /**
     * The attach fly-out opens only when isAllowed() is true; otherwise a toast is shown.
     */
    private void showFlyOut(FlyOutView flyOutView, View view) {
        if (this.isAllowed()) {
            FlyOut fOut = new FlyOut(flyOutView);
            fOut.show();
        } else  {
            Toast.makeText(getContext(), "chat not enabled", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the fly-out and then dispatches on the action string. Photo and file first check their
     * permissions; if they are missing, the request goes out and onRequestPermissionsResult opens
     * the same action once it is granted. Gallery opens with no permission check, and an unknown
     * string only hides the fly-out.
     */
    private void onFlyOutAction(FlyOutView flyOutView, String type) {
        flyOutView.hide();
        if (type.equals("photo")) {
            if (MyApplication.instance.isPermitted(PHOTO_PERMISSIONS)) {
                onPhotoClick();
            } else {
                Log.d(TAG, "photo permissions denied");
                requestPermissions(PHOTO_PERMISSIONS, REQUEST_GRANT_PHOTO_PERMISSIONS);
            }
        } else if (type.equals("gallery")) {
            onGalleryClick();
        } else if (type.equals("file")) {
            if (MyApplication.instance.isPermitted(FILE_PERMISSIONS)) {
                onFileClick();
            } else {
                Log.d(TAG, "file permissions denied");
                requestPermissions(FILE_PERMISSIONS, REQUEST_GRANT_FILE_PERMISSIONS);
            }
        }
    }

    /**
     * False while the account is not ready, even when local chats exist. True when chat is
     * allowed. A ready account without chat permission is still allowed if at least one chat row
     * is stored locally. A failure while counting rows is printed and yields false.
     */
    @Override
    public Boolean isAllowed() {
        if (!MyApplication.instance.getLastAccountVersion().isReady) {
            return false;
        } else if (MyApplication.instance.getLastAccountVersion().isChatAllowed) {
            return true;
        } else {
            try {
                return (DBHolder.getInstance().getDefSession().getChatDao().count() > 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * For a gallery pick, the content stream is copied into the stored target path; for a capture,
     * the camera has already written there. The target is then handed to processPhoto on an io
     * thread, and the result reaches onPhotoSaved on the main thread. A cancelled result, or any
     * other result code, does nothing, and errors in that chain are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // captured or picked photo
        if ((requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_PICK_IMAGE) && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "image, ok");
            String target = (String) ServiceLocator.getInstance().get(CURRENTLY_TAKEN_PHOTO);
            // store photo
            if (requestCode == REQUEST_PICK_IMAGE) {
                Uri selectedImage = data.getData();
                // A picked result with no data URI ends the handling before any file is written or
                // processed.
                if (selectedImage == null) {return;}
                // Try-with-resources closes both streams, even when the copy fails. Copy errors
                // are only printed, and processing then goes on with whatever reached the target
                // file.
                try (InputStream is = getActivity().getApplicationContext().getContentResolver().openInputStream(selectedImage);
                     OutputStream outStream = new FileOutputStream(new File(target))) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at the end of the stream; only n bytes are written per
                    // round, so the last partial 8 KB chunk is not padded.
                    while ((n = is.read(buffer)) != -1) {
                        outStream.write(buffer, 0, n);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (target != null) {
                Log.d(TAG, "got saved image!");
                Observable.just(target).subscribeOn(Schedulers.io())
                        .map((spath) -> this.processPhoto(target, spath))
                        .observeOn(AndroidSchedulers.mainThread()).subscribe((res) -> this.onPhotoSaved(res), (err) -> {
                }, () -> {
                });
            }
        }

        // A picked file is accepted only when its MIME type contains "image" or "pdf". Otherwise
        // the pick_files_intent text is shown as a toast. A null path from UriUtils ends the
        // handling silently. attachFile runs on an io thread and onFileSaved on the main thread.
        if (requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Log.d(TAG, "File Uri: " + uri.toString());
            String mime = getContext().getContentResolver().getType(uri);
            if (mime != null && (mime.contains("image") || mime.contains("pdf"))) {
                // Get the Path
                String path = UriUtils.getPathFromUri(getContext(), uri);
                Log.d(TAG, "File Path: " + path);
                if (path != null) {
                    Log.d(TAG, "got saved image!");
                    Observable.just(path).subscribeOn(Schedulers.io())
                            .map((spath) -> this.attachFile(spath))
                            .observeOn(AndroidSchedulers.mainThread()).subscribe((res) -> this.onFileSaved(res), (err) -> {
                    }, () -> {
                    });
                }
            } else {
                Toast.makeText(getContext(), AppHelper.getString("pick_files_intent"),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the tree in order: the list with flex 1, a divider one density unit tall, the input
     * row, the fly-out and the banner. The input row starts hidden and the banner visible until
     * the first account event calls updateInputVisibility, which always shows exactly one of them.
     * Both are given bottom and horizontal positions of 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Log.d(this.TAG, "onCreateView");

        this.rootLayout = new LayoutNode(getContext());

        this.listView = new ListView(this.getContext());
        this.listView.setDividerHeight(0);
        this.listView.setDivider(null);
        this.listView.setCacheColorHint(Color.TRANSPARENT);
        this.listView.setSelector(new StateListDrawable());

        // Rows fill from the bottom, so a short conversation sits next to the input row instead of
        // at the top.
        this.listView.setStackFromBottom(true); //Set Scroll Position from bottom

        LayoutNode listLayout = new LayoutNode(this.listView);
        listLayout.setFlex(1f);
        this.rootLayout.appendChild(listLayout);

        LayoutNode divider = new LayoutNode(getContext());
        this.rootLayout.appendChild(divider);
        divider.setPosition(YogaEdge.HORIZONTAL, 0f);
        divider.setHeight(DisplayUtils.getDensityScale());
        divider.applyStyles(".lightGrayBackground");

        LayoutNode controlLayout = new LayoutNode(getContext());
        this.rootLayout.appendChild(controlLayout);
        controlLayout.setDisplay(YogaDisplay.NONE);
        controlLayout.setPosition(YogaEdge.BOTTOM, 0f);
        controlLayout.setPosition(YogaEdge.HORIZONTAL, 0f);
        controlLayout.setFlexDirection(YogaFlexDirection.ROW);
        controlLayout.setAlignItems(YogaAlign.FLEX_START);
        controlLayout.setPadding(YogaEdge.LEFT, DisplayUtils.dpToPxInt(20));
        controlLayout.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(10));
        controlLayout.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10));
        controlLayout.setPadding(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(30));
        controlLayout.view.setBackgroundColor(Color.WHITE);

        CircleIconButton attachButton = new CircleIconButton(this.getContext());
        attachButton.setCaption("\ue3b0");
        attachButton.applyCaptionStyles("label.icon.iconMaterial.colored");
        LayoutNode attachButtonLayout = attachButton.getLayout();
        attachButtonLayout.setWidth(DisplayUtils.dpToPxInt(30));
        attachButtonLayout.setHeight(DisplayUtils.dpToPxInt(30));
        attachButtonLayout.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
        controlLayout.appendChild(attachButtonLayout);

        FlyOutView flyOutView = new FlyOutView(this.getContext());
        flyOutView.hide();
        this.rootLayout.appendChild(flyOutView);
        attachButton.setOnClickListener((view) -> this.showFlyOut(flyOutView, view));
        // The fly-out subject emits action strings ("photo", "gallery", "file"); the subscription
        // is kept in disposables until onDestroy.
        Disposable fd = flyOutView.getSubject().subscribe((type) -> this.onFlyOutAction(flyOutView, type));
        this.disposables.add(fd);

        // The text field's flex of 10000 against this spacer's flex of 1 gives the field almost
        // all free space. Once the field reaches its 300 dp maximum width, the spacer takes what
        // is left, so the send button stays at the right end.
        LayoutNode space = new LayoutNode();
        space.setFlex(1f);
        controlLayout.appendChild(space);

        this.textField = new EditText(this.getContext());
        this.textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        this.textField.setFocusable(true);
        this.textField.setTextSize(14);
        this.textField.setPadding(20, 15, 20, 15);

        this.textLayout = new LayoutNode(this.textField);
        this.textLayout.setFlex(10000f);
        this.textLayout.setMaxWidth(DisplayUtils.dpToPxInt(300));
        this.textLayout.setMinWidth(DisplayUtils.dpToPxInt(100));
        this.textLayout.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(7));
        this.textLayout.setPadding(YogaEdge.TOP, 3f);

        ShadowImage textFieldBackground = new ShadowImage();
        textFieldBackground.borderRadius= DisplayUtils.dpToPxInt(8);
        textFieldBackground.borderWidth= DisplayUtils.dpToPxInt(1);

        textFieldBackground.borderColor= ThemeManager.getInstance().getColor(".colored", "color");


        this.textLayout.view.setBackground(textFieldBackground);
        controlLayout.appendChild(this.textLayout);

        CircleIconButton sendButton = new CircleIconButton(this.getContext());
        sendButton.setCaption("\ue5d8");
        sendButton.applyCaptionStyles("label.iconMaterial.white.middleIcon");
        sendButton.setPadding(1,0,0,0);

        ShadowImage sendButtonBackground = new ShadowImage();
        sendButtonBackground.backgroundColor = ThemeManager.getInstance().getColor(".colored", "color");
        sendButtonBackground.borderRadius= DisplayUtils.dpToPxInt(15);

        sendButton.setBackground(sendButtonBackground);

        LayoutNode sendNode = new LayoutNode(sendButton);
        sendNode.setWidth(DisplayUtils.dpToPxInt(30));
        sendNode.setHeight(DisplayUtils.dpToPxInt(30));
        controlLayout.appendChild(sendNode);
        sendButton.setOnClickListener((v) -> this.sendMessage(v));

        // After each edit the field is resized to one extra line height above its line count,
        // capped once it reaches 4 lines. Example with a line height of 40 px: 1 line gives 80, 3
        // lines give 160, and 4 or more lines give 200. applyToChildren pushes the new height to
        // the views.
        this.textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int lc = textField.getLineCount();
                int lh = textField.getLineHeight();

                if (lc >= 4) {
                    textLayout.setHeight(lh * 4 + lh);

                } else {
                    textLayout.setHeight(lc * lh + lh);

                }
                rootLayout.applyToChildren();
            }
        });

        // Banner shown while chat is not usable; updateInputVisibility swaps it with the input
        // row.
        LayoutNode infoMessageLayout = new LayoutNode(getContext());
        this.rootLayout.appendChild(infoMessageLayout);
        infoMessageLayout.setDisplay(YogaDisplay.FLEX);
        infoMessageLayout.setPosition(YogaEdge.BOTTOM, 0f);
        infoMessageLayout.setPosition(YogaEdge.HORIZONTAL, 0f);
        infoMessageLayout.setJustifyContent(YogaJustify.CENTER);
        infoMessageLayout.setHeight(DisplayUtils.dpToPxInt(45));
        infoMessageLayout.view.setBackgroundColor(Color.WHITE);

        TextLabel infoMessage = new TextLabel(this.getContext());
        infoMessage.setLabelText(AppHelper.getString("chat_is_unavailable"));
        infoMessage.applyStyles("label.centered");
        infoMessageLayout.appendChild(infoMessage);

        this.listView.setAdapter(this.adapter);
        // Focus and shrinking layout both move the list back to the last row; see
        // onListFocusChange and onListLayoutChange.
        this.listView.setOnFocusChangeListener((lw, hasFocus) -> this.onListFocusChange(lw, hasFocus));
        this.listView.addOnLayoutChangeListener((l, left, top, right, bottom, ol, ot, or, ob) -> {
            this.onListLayoutChange(l, left, top, right, bottom, ol, ot, or, ob);
        });

        // App messages are handled on the main thread. An error upstream is turned into an empty
        // stream, so the listener completes quietly instead of reaching the error handler.
        Disposable bag = ServiceLocator.getInstance().getService(AppMessageService.class).getSubject().observeOn(AndroidSchedulers.mainThread()).onErrorResumeNext((e) -> {
            Log.e(this.TAG, "error in appMessageService");
            return Observable.empty();
        }).subscribe((e) -> this.onAppMessage(e), (err) -> Log.e(this.TAG, "some error in appmessage listener:" + err.getMessage()), () -> Log.d(this.TAG, "appMessageListener is disposed"));
        this.disposables.add(bag);

        // Each account version updates which of the banner and the input row is visible; errors
        // end this listener the same way.
        Disposable bag2 = ServiceLocator.getInstance().getService(AccountSource.class).getSubject().observeOn(AndroidSchedulers.mainThread()).onErrorResumeNext((e) -> {
            Log.e(this.TAG, "error in AccountSource");
            return Observable.empty();
        }).subscribe((e) -> this.updateInputVisibility(infoMessageLayout, controlLayout, e), (err) -> Log.d(this.TAG, "some error in account listener: " + err.getMessage()), () -> Log.d(this.TAG, "account listener is disposed"));
        this.disposables.add(bag2);

        // The global layout listener calls updateLayoutSize on every pass, which keeps the Yoga
        // layout in step with the container size; the first layout is computed here only when a
        // container was given.
        rootLayout.view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            updateLayoutSize(container);
        });
        if (container != null) {
            rootLayout.calculateLayout(container.getWidth(), container.getHeight());
            rootLayout.applyToChildren();
        }

        return rootLayout.view;
    }

    @Override
    public void onDestroy() {
        // The collected subscriptions and the periodic scheduler are released here; the
        // reachability listener is handled by onPause.
        this.disposables.dispose();
        if (this.scheduledListener != null)
            this.scheduledListener.dispose();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(this.TAG, "chat screen paused");
        // Relies on onResume having created the reachability subscription beforehand.
        this.networkListener.dispose();
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perms, int[] grantRes) {
        // Any denied permission, or an empty results array, ends handling here, and nothing is
        // opened.
        if (grantRes.length == 0) {
            return;
        }
        // Every entry must be PERMISSION_GRANTED before the camera or file picker is reopened for
        // the matching request code.
        for (int grantRe : grantRes) {
            if (grantRe != PackageManager.PERMISSION_GRANTED) {
                // permission was not granted
                return;
            }
        }
        if (reqCode == REQUEST_GRANT_PHOTO_PERMISSIONS) {
            onPhotoClick();
        }
        if (reqCode == REQUEST_GRANT_FILE_PERMISSIONS) {
            onFileClick();
        }
        super.onRequestPermissionsResult(reqCode, perms, grantRes);
    }

    @Override
    public void onResume() {
        // Each resume creates a new reachability subscription, which onPause disposes. Subscribing
        // and observing on io keeps ChatSource.sync() off the main thread.
        super.onResume();
        Log.d(this.TAG, "chat screen resumed is chat visible? " + MyApplication.instance.isChatVisible);
        // sync pending messages whenever the app comes online
        this.networkListener = ServiceLocator.getInstance().getService(ReachabilityMonitor.class).getState()
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe((re) -> {
                    // Every reachable state emitted by the monitor calls sync, including the state
                    // present when the subscription starts.
                    if (re.isReachable()) {
                        Log.d(this.TAG, "chat - app is online, try to sync messages");
                        ChatSource.sync();
                    }
                }, (e) -> Log.e(this.TAG, "error in reachability listener"),
                        () -> Log.d(this.TAG, "reachability listener is finished"));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(this.TAG, "chat visibility changed to " + isVisibleToUser);
        // Publishes the visibility through MyApplication.isChatVisible, so code outside this
        // fragment can read whether the chat is on screen.
        MyApplication.instance.isChatVisible = isVisibleToUser;
        // On show, the list is reloaded, the existing doctor cells are marked as read, and the
        // scheduler is restarted. Disposing the old one first keeps a single interval running. On
        // hide, only the scheduler is stopped.
        if (isVisibleToUser) {
            this.update();
            // recursive mark children as read
            this.markReadOnElement(this.listView);
            // create reload scheduler
            if (this.scheduledListener != null)
                this.scheduledListener.dispose();
            this.scheduledListener = this.createPeriodicScheduler();

        } else {
            if (this.scheduledListener != null)
                this.scheduledListener.dispose();
        }
    }
}
