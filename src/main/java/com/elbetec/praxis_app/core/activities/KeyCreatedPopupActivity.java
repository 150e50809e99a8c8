/*
 * Screen shown after a security key is created: a headline, an info card, and three actions. "Save
 * key" renders the key as a QR bitmap, scales it, writes it to the app cache and opens the share
 * chooser. "Send email" waits for a ready account and sends the secure key, showing the result or
 * error in a dialog. "Skip" just finishes the activity. Both Rx chains are added to the inherited
 * disposables.
 */
package com.elbetec.praxis_app.core.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.content.FileProvider;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.KeystoreService;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import app.form.layout.CaptionButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

public class KeyCreatedPopupActivity extends ToolbarActivity {

    protected static final String TAG = "tab:";

    /**
     * Writes the bitmap to cache/images/qr_code.png, replacing any earlier file, and returns a
     * content URI for it from the FileProvider authority. The authority must match the provider
     * declared for the app. On IOException it logs and returns null; RxJava's map rejects a null
     * result, so the caller's error handler shows a dialog.
     */
    private Uri saveBitmapForSharing(Bitmap bmp) {
        File cachePath = new File(getCacheDir(), "images");
        Uri contentUri = null;

        try {
            cachePath.mkdirs(); // don't forget to make the directory
            File imagePath = new File(cachePath, "qr_code.png");
            try (FileOutputStream stream = new FileOutputStream(imagePath)) { // overwrites this image every time
                // PNG is lossless, so the quality value 90 has no effect here.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, stream);
                stream.flush();
            }

            contentUri = FileProvider.getUriForFile(this, "com.elbetec.praxis_app.iin.fileprovider", imagePath);

        } catch (IOException e) {
            Log.d(TAG, "IOException while trying to write file for sharing: " + e.getMessage());
        }
        return contentUri;
    }

    private void shareImage(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the app chosen in the chooser open the content URI without its own
        // storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/png");

        startActivity(Intent.createChooser(intent, null));
    }

    private void onSendEmailClick(View view) {
        // The progress dialog is dismissed on success, on error, and in doOnDispose, so it does
        // not outlive a chain disposed with the activity.
        ProgressDialog progressDialog = ProgressDialogHelper.show(this, AppHelper.getString("progress_dialog_generic_message"));
        // The account stream is filtered to ready accounts and passed through the notifier. Each
        // one is then combined with the first reachability state via AccountKeyCreatedHandler.
        // take(1) after that flatMap lets only the first handled account go on to sendSecurityKey,
        // so later account emissions do not send the key again. Results switch to the main thread
        // before any dialog is built.
        disposables.add(ServiceLocator.getInstance().getService(AccountSource.class)
                .getSubject()
                .subscribeOn(Schedulers.io())
                .filter(account -> account.isReady)
                .map(AccountKeyCreatedNotifier.INSTANCE)
                .flatMap(account -> ServiceLocator.getInstance().getService(ReachabilityMonitor.class).getState().take(1)
                        .map(new AccountKeyCreatedHandler(account)))
                .take(1)
                .flatMap(account -> account.sendSecurityKey(ServiceLocator.getInstance().getService(KeystoreService.class).secureKey))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(() -> ProgressDialogHelper.dismiss(progressDialog))
                .subscribe(value -> {
                    ProgressDialogHelper.dismiss(progressDialog);
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(view.getContext());
                    // The value emitted by sendSecurityKey is shown directly as the dialog
                    // message.
                    builder.setMessage(value);
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
                    builder.show();
                }, throwable -> {
                    ProgressDialogHelper.dismiss(progressDialog);
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage(throwable.getMessage());
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
                    builder.show();
                }));
    }

    private void onSkipClick(View view) {
        finish();
    }

    private void onSaveKeyClick(View view) {
        // Observable.just evaluates keyAsQRCode immediately on the calling thread. Only the
        // scaling, file writing and sharing steps run on the io scheduler and main thread.
        disposables.add(Observable.just(ServiceLocator.getInstance().getService(KeystoreService.class).keyAsQRCode())
                .subscribeOn(Schedulers.io())
                .map(bmp -> Bitmap.createScaledBitmap(bmp, 10 * bmp.getWidth(), 10 * bmp.getHeight(), false)) // scale image
                .map(this::saveBitmapForSharing)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::shareImage, throwable -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage(throwable.getMessage());
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
                    builder.show();
                }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "KeyCreatedPopupActivity");

        toolbar.setTitle(AppHelper.getString("security_key"));
        // No up arrow is shown, so the screen offers only its own buttons in the toolbar area.
        toolbar.setDisplayHomeAsUpEnabled(false);

        ScrollView scrollView = new ScrollView(this);
        LayoutNode lScrollView = new LayoutNode(scrollView);
        // Flex 1 lets the scroll view take the root's free space, so long text scrolls instead of
        // being clipped.
        lScrollView.setFlex(1f);
        root.appendChild(lScrollView);

        LayoutNode lRoot = new LayoutNode(this);
        lScrollView.appendChild(lRoot);
        lRoot.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(20));

        TextLabel tLabel = new TextLabel(this); //headline
        lRoot.appendChild(tLabel);
        tLabel.applyStyles("label.colored.uppercased");
        tLabel.setLabelText(AppHelper.getString("ks_just_created_header"));
        tLabel.setMargin(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        tLabel.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10));

        LayoutNode lCardInfoText = new LayoutNode(this);
        lRoot.appendChild(lCardInfoText);
        lCardInfoText.view.setBackgroundColor(Color.WHITE);
        lCardInfoText.setPadding(YogaEdge.VERTICAL,DisplayUtils.dpToPxInt(20));
        lCardInfoText.setPadding(YogaEdge.HORIZONTAL,DisplayUtils.dpToPxInt(16));

        tLabel = new TextLabel(this);
        lCardInfoText.appendChild(tLabel);
        tLabel.applyStyles("label.black.centered");
        tLabel.setLabelText(AppHelper.getString("ks_just_created_infotext"));
        // Full width, capped at 600dp and centered, keeps the info text in a readable column on
        // wide screens.
        tLabel.setWidthPercent(100);
        tLabel.setMaxWidth(DisplayUtils.dpToPxInt(600));
        tLabel.setAlignSelf(YogaAlign.CENTER);

        LayoutNode lButtons = new LayoutNode(this); //wrapper
        lRoot.appendChild(lButtons);
        lButtons.setAlignSelf(YogaAlign.CENTER);
        lButtons.setWidthPercent(100);
        // Yoga counts padding inside the width, so a 392dp cap with 16dp on each side leaves at
        // most 360dp for the buttons.
        lButtons.setMaxWidth(DisplayUtils.dpToPxInt(392));
        lButtons.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        lButtons.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(20));
        lButtons.setFlexDirection(YogaFlexDirection.COLUMN);

        GreenButton rootButton = new GreenButton(this);
        LayoutNode lRootButton = new LayoutNode(rootButton);
        lButtons.appendChild(lRootButton);
        lRootButton.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(13));
        lRootButton.setDisplay(YogaDisplay.FLEX);
        rootButton.setCaption(AppHelper.getString("ks_save_key"), false);
        rootButton.setOnClickListener(this::onSaveKeyClick);


        rootButton = new GreenButton(this);
        lRootButton = new LayoutNode(rootButton);
        lButtons.appendChild(lRootButton);
        lRootButton.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(13));
        lRootButton.setDisplay(YogaDisplay.FLEX);
        rootButton.setCaption(AppHelper.getString("ks_send_email"), false);
        rootButton.setOnClickListener(this::onSendEmailClick);


        // A text-only button, styled and centered to stand apart from the two green primary
        // actions.
        CaptionButton cButton = new CaptionButton(this);
        cButton.setCaption(AppHelper.getString("ks_skip_using_key"), false);
        cButton.applyCaptionStyles("label.darkColored.centered");
        LayoutNode lButton2 = cButton.getLayout();
        lButtons.appendChild(lButton2);
        lButton2.setAlignSelf(YogaAlign.CENTER);
        lButton2.setHeight(DisplayUtils.dpToPxInt(40));
        lButton2.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(5));
        lButton2.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(13));

        cButton.setOnClickListener(this::onSkipClick);

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Same pattern as onLayoutChange: compute the Yoga layout for the new bounds, then apply
        // it to the views.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
