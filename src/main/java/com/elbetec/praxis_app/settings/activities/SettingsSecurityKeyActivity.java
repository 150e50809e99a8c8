/*
 * Settings screen that shows the state of the device's security key as a QR code and message, and
 * offers only the actions that fit that state. The activity also acts as a ServiceListItem: it
 * lists itself in a settings group and opens a new instance of itself when tapped. onCreate builds
 * a Yoga layout in which the QR image, the message and five buttons all start hidden. It then
 * subscribes to the KeystoreService subject through a KeystoreEventHandler, which is given the
 * activity, those nodes, the service and the QR size; onKeystoreEvent takes those same values plus
 * an event and reveals what the state calls for. Button actions run RxJava chains on the io
 * scheduler and deliver on the main thread, where they show or dismiss the shared progressDialog.
 * Every subscription goes into one CompositeDisposable that onDestroy disposes.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.KeystoreService;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SettingsSecurityKeyActivity extends ToolbarActivity implements ServiceListItem {
  /**
   * Request code passed with the camera/QR permission request; onRequestPermissionsResult starts
   * the scan only when the callback carries this code.
   */
  private static final int REQUEST_GRANT_QRCODESCAN_PERMISSIONS = 1245;

  /**
   * Holds the keystore subscription and every action chain, so disposing it in onDestroy stops
   * callbacks from touching views of a destroyed activity.
   */
  private final CompositeDisposable disposable = new CompositeDisposable();
  /**
   * Shared by create, recheck and e-mail; each action overwrites it, so a second action started
   * before the first ends leaves the earlier dialog unreachable from here.
   */
  private ProgressDialog progressDialog;

  @Override
  public List<ListInfo> getListInfos() {
    List<ListInfo> list = new ArrayList<>();

    ListInfo info = new ListInfo();
    info.icon = "\ue0da";
    info.name = "security_key";
    info.group = "section_security";
    info.classname = getClass().getName();

    list.add(info);

    return list;
  }

  @Override
  public boolean isAllowed() {
    return true;
  }

  @Override
  public void onItemClick(Fragment fragment, ListInfo listInfo) {
    Intent intent = new Intent(fragment.getActivity(), getClass());
    fragment.startActivity(intent);
  }

  @Override
  public void onItemLongClick(Fragment fragment, ListInfo listInfo) {

  }

  protected static final String TAG = "ks:";

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    toolbar.setTitle(AppHelper.getString("security_key"));

    // Empty node that requests focus at start, so initial focus rests on it instead of on any
    // later view.
    LayoutNode firstView = new LayoutNode(this);
    root.appendChild(firstView);
    firstView.view.setFocusable(true);
    firstView.view.setFocusableInTouchMode(true);
    firstView.view.requestFocus();

    ScrollView scrollView = new ScrollView(this);
    LayoutNode scroll = new LayoutNode(scrollView);
    root.appendChild(scroll);
    scroll.setFlex(1);
    scroll.setFlexDirection(YogaFlexDirection.COLUMN);
    scroll.setAlignItems(YogaAlign.STRETCH);

    scroll.setOverflow(YogaOverflow.SCROLL);

    LayoutNode column = new LayoutNode(this);
    scroll.appendChild(column);
    column.setAlignItems(YogaAlign.STRETCH);
    column.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(25));

    TextLabel title = new TextLabel(this);
    column.appendChild(title);
    title.setLabelText(AppHelper.getString("security_key").toUpperCase());
    title.applyStyles("label.colored");
    title.setMargin(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
    title.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10));

    LayoutNode container = new LayoutNode(this);
    column.appendChild(container);
    container.view.setBackgroundColor(Color.WHITE);

    container.setAlignItems(YogaAlign.CENTER);
    container.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
    container.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(30));

    ImageView qrCodeImage = new ImageView(this);
    qrCodeImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    LayoutNode qrCodeImageView = new LayoutNode(qrCodeImage);
    container.appendChild(qrCodeImageView);
    // Pixel size used both for the image node's width and height and as the target when scaling
    // the QR bitmap in onKeystoreEvent.
    int qrCodeSize = DisplayUtils.dpToPxInt(200);
    qrCodeImageView.setWidth(qrCodeSize);
    qrCodeImageView.setHeight(qrCodeSize);
    // Hidden until an OK or OKOLD event with a non-empty key arrives.
    qrCodeImageView.setDisplay(YogaDisplay.NONE);

    TextLabel message = new TextLabel(this);
    container.appendChild(message);
    message.applyStyles("label.black.centered");
    message.setWidthPercent(100);
    message.setMaxWidth(DisplayUtils.dpToPxInt(600));
    message.setAlignSelf(YogaAlign.CENTER);
    message.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(10));
    message.setDisplay(YogaDisplay.NONE);

    LayoutNode actions = new LayoutNode(this);
    column.appendChild(actions);
    actions.setAlignSelf(YogaAlign.CENTER);
    actions.setWidthPercent(100);
    actions.setMaxWidth(DisplayUtils.dpToPxInt(392));
    actions.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(20));
    actions.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));

    // One variable is reused for all five buttons; each listener calls a method and does not read
    // the variable, and each LayoutNode is kept for the event handler to show or hide.
    GreenButton button;

    button = new GreenButton(this);
    LayoutNode saveKeyNode = new LayoutNode(button);
    actions.appendChild(saveKeyNode);
    saveKeyNode.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(13));
    saveKeyNode.setDisplay(YogaDisplay.NONE);
    button.setCaption(AppHelper.getString("ks_save_key"), false);
    button.setOnClickListener(v -> {
      shareKeyQRCode(v);
    });

    button = new GreenButton(this);
    LayoutNode sendEmailNode = new LayoutNode(button);
    actions.appendChild(sendEmailNode);
    sendEmailNode.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(13));
    sendEmailNode.setDisplay(YogaDisplay.NONE);
    button.setCaption(AppHelper.getString("ks_send_email"), false);
    button.setOnClickListener(v -> {
      sendKeyByEmail(v);
    });

    button = new GreenButton(this);
    LayoutNode recheckNode = new LayoutNode(button);
    actions.appendChild(recheckNode);
    recheckNode.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(13));
    recheckNode.setDisplay(YogaDisplay.NONE);
    button.setCaption(AppHelper.getString("ks_recheck_keystore"), false);
    button.setOnClickListener(v -> {
      recheckKeystore(v);
    });

    button = new GreenButton(this);
    LayoutNode scanNode = new LayoutNode(button);
    actions.appendChild(scanNode);
    scanNode.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(13));
    scanNode.setDisplay(YogaDisplay.NONE);
    button.setCaption(AppHelper.getString("ks_scan_new_key"), false);
    button.setOnClickListener(v -> {
      scanNewKey(v);
    });

    button = new GreenButton(this);
    LayoutNode createKeyNode = new LayoutNode(button);
    actions.appendChild(createKeyNode);
    createKeyNode.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(13));
    createKeyNode.setDisplay(YogaDisplay.NONE);
    button.setCaption(AppHelper.getString("ks_create_new_key"), false);
    button.setOnClickListener(v -> {
      showCreateKeyConfirmation(v);
    });

    KeystoreService service = ServiceLocator.getInstance().getService(KeystoreService.class);
    // observeOn the main thread is required because the handler changes view visibility and text.
    disposable.add(service.getSubject()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new KeystoreEventHandler(
            this,
            scanNode,
            createKeyNode,
            recheckNode,
            saveKeyNode,
            sendEmailNode,
            message,
            qrCodeImageView,
            service,
            qrCodeSize
        )));

    attachLayoutListeners();
    // The root is only attached here; its Yoga layout is calculated later in onFirstLayoutPass and
    // onLayoutChange.
    addContentView(root.view, new YogaLayout.LayoutParams(-1, -1));
  }

  /**
   * Hides every node and clears the text first, so nothing from an earlier state stays visible;
   * then each state check turns on only its own nodes. The checks are independent ifs, and any
   * state not matched leaves the screen blank apart from the title.
   */
  void onKeystoreEvent(LayoutNode scanNode, LayoutNode createKeyNode, LayoutNode recheckNode,
      LayoutNode saveKeyNode, LayoutNode sendEmailNode, TextLabel message, LayoutNode qrCodeImageView,
      KeystoreService service, int qrCodeSize, KeystoreService.Event event) {
    Log.d(TAG, "got keystore event");

    scanNode.setDisplay(YogaDisplay.NONE);
    createKeyNode.setDisplay(YogaDisplay.NONE);
    recheckNode.setDisplay(YogaDisplay.NONE);
    saveKeyNode.setDisplay(YogaDisplay.NONE);
    sendEmailNode.setDisplay(YogaDisplay.NONE);
    message.setDisplay(YogaDisplay.NONE);
    message.setLabelText("");
    qrCodeImageView.setDisplay(YogaDisplay.NONE);

    // The QR code is shown only when the service holds a non-empty key and the state is OK or
    // OKOLD; a key in any other state stays hidden.
    if (service.secureKey != null && service.secureKey.length != 0) {
      if (event.state == KeystoreService.State.OK || event.state == KeystoreService.State.OKOLD) {
        Log.d(TAG, "got key, displaying image");
        Bitmap qrCodeImage = service.keyAsQRCode();
        float imageHeight = qrCodeImage.getHeight();
        // Division is in float, then rounded up, so the scaled bitmap is at least the target size;
        // e.g. target 600 px and a 37 px code give 600 / 37 = 16.2, ceil 17, a 629 px bitmap that
        // CENTER_INSIDE shrinks to fit.
        int scaleFactor = (int) Math.ceil(qrCodeSize / imageHeight);
        Log.d(TAG, "scale factor: " + qrCodeSize + " / " + imageHeight + " = " + scaleFactor);
        // Filtering is off, so each QR module is enlarged by pixel duplication and keeps hard
        // edges.
        qrCodeImage = Bitmap.createScaledBitmap(qrCodeImage, qrCodeImage.getWidth() * scaleFactor, qrCodeImage.getHeight() * scaleFactor, false);
        ((ImageView) qrCodeImageView.view).setImageBitmap(qrCodeImage);
        qrCodeImageView.setDisplay(YogaDisplay.FLEX);
      }
    }

    // OK allows saving and e-mailing the key but offers no recheck.
    if (event.state == KeystoreService.State.OK) {
      message.setLabelText(AppHelper.getString("ks_kestore_is_ok"));
      message.setDisplay(YogaDisplay.FLEX);
      saveKeyNode.setDisplay(YogaDisplay.FLEX);
      sendEmailNode.setDisplay(YogaDisplay.FLEX);
    }

    // OKOLD offers the same save and e-mail actions plus a recheck.
    if (event.state == KeystoreService.State.OKOLD) {
      message.setLabelText(AppHelper.getString("ks_kestore_can_be_old"));
      message.setDisplay(YogaDisplay.FLEX);
      recheckNode.setDisplay(YogaDisplay.FLEX);
      saveKeyNode.setDisplay(YogaDisplay.FLEX);
      sendEmailNode.setDisplay(YogaDisplay.FLEX);

      if (event.justCreated) {
        // That's additional checking for newly created key
        service.checkStatus();
      }
    }

    // Both secret-key states show the same message and only the recheck button.
    if (event.state == KeystoreService.State.SECRETKEYMISSING) {
      message.setLabelText(AppHelper.getString("ks_wo_internet"));
      message.setDisplay(YogaDisplay.FLEX);
      recheckNode.setDisplay(YogaDisplay.FLEX);
    }

    if (event.state == KeystoreService.State.SECRETKEYPRESENT) {
      message.setLabelText(AppHelper.getString("ks_wo_internet"));
      message.setDisplay(YogaDisplay.FLEX);
      recheckNode.setDisplay(YogaDisplay.FLEX);
    }

    // Key cannot be decrypted: the user may scan an existing key or create a new one.
    if (event.state == KeystoreService.State.CANNOTDECRYPT) {
      message.setLabelText(AppHelper.getString("ks_cannot_decrypt"));
      message.setDisplay(YogaDisplay.FLEX);
      scanNode.setDisplay(YogaDisplay.FLEX);
      createKeyNode.setDisplay(YogaDisplay.FLEX);
    }

    if (event.state == KeystoreService.State.CANNOTDECRYPTOLD) {
      message.setLabelText(AppHelper.getString("ks_cannot_decrypt_old"));
      message.setDisplay(YogaDisplay.FLEX);
      recheckNode.setDisplay(YogaDisplay.FLEX);
    }

    // CORRUPT shows only the create button, with no message.
    if (event.state == KeystoreService.State.CORRUPT) {
      createKeyNode.setDisplay(YogaDisplay.FLEX);
    }

    if (event.state == KeystoreService.State.CORRUPTOLD) {
      message.setLabelText(AppHelper.getString("ks_cannot_decrypt_old"));
      message.setDisplay(YogaDisplay.FLEX);
      recheckNode.setDisplay(YogaDisplay.FLEX);
    }

    // Visibility changes take effect only once the root layout is recalculated and applied.
    refreshLayout();
  }

  private void refreshLayout() {
    // Reuses the current size of the root view; before the first layout pass both are 0.
    onLayoutChange(root.view.getWidth(), root.view.getHeight());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    Log.d(TAG, "disposing...");
    disposable.dispose();
  }

  /**
   * Cancel has no listener, so it only closes the dialog; OK hands over to onConfirmKeyCreation.
   */
  private void showCreateKeyConfirmation(View v) {
    Log.d(TAG, "ks: create new key button clicked");

    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
    builder.setMessage(AppHelper.getString("ks_confirm_key_creation_title") + "\n" +
        AppHelper.getString("ks_confirm_key_creation"));
    builder.setPositiveButton(R.string.ok, (dialo, id) -> {
      onConfirmKeyCreation(v, dialo, id);
    });
    builder.setNegativeButton(R.string.cancel, null);
    builder.show();
  }

  private void onConfirmKeyCreation(View v, DialogInterface dialog, int id) {
    dialog.dismiss();
    progressDialog = ProgressDialog.show(v.getContext(), "", AppHelper.getString("ks_creating_new_key"));
    // take(1) keeps only the first result; both the result and error paths dismiss the progress
    // dialog, while completion only logs.
    Disposable d = ServiceLocator.getInstance().getService(KeystoreService.class).createNewKey()
        .take(1L)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(stringResult -> {
          onCreateKeyResult(stringResult);
        }, e -> {
          onCreateKeyError(v, e);
        }, () -> {
          Log.d(TAG, "ks: creating new key finished");
        });
    disposable.add(d);
  }

  /**
   * Only logs and closes the progress dialog; the screen itself is not changed here.
   */
  private void onCreateKeyResult(String stringResult) {
    Log.d(TAG, "ks: creating new key result: " + stringResult);

    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  /**
   * Shows the exception message under a fixed title after closing the progress dialog.
   */
  private void onCreateKeyError(View v, Throwable e) {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
    builder.setTitle(AppHelper.getString("ks_create_key_error"));
    builder.setMessage(e.getMessage());
    builder.setPositiveButton(AppHelper.getString("ok"), (dialog, which) -> {
      dialog.dismiss();
    });
    builder.show();
  }

  private void scanNewKey(View v) {
    // Scans at once when the QR permissions are held; otherwise asks for them, and the scan starts
    // from onRequestPermissionsResult.
    if (!MyApplication.instance.isPermitted(TeleMedOVSService.QRCODE_PERMISSIONS)) {
      requestPermissionsOld(TeleMedOVSService.QRCODE_PERMISSIONS, REQUEST_GRANT_QRCODESCAN_PERMISSIONS);
    } else {
      startQRScan();
    }
  }

  private void startQRScan() {
    Intent intent = new Intent(this, SettingsSecurityKeyScanActivity.class);
    // Scanning runs in a separate activity, started for a result with request code 100.
    startActivityForResult(intent, 100);
  }

  /**
   * Waits for the first account whose isReady is true, passes it through
   * SecurityKeyAccountUpdater, then combines it with the reachability state via
   * SecurityKeyResultApplier. take(1) lets only the first combined value go on to sendSecurityKey;
   * its string result or any error ends up in a dialog that also closes the progress dialog.
   */
  private void sendKeyByEmail(View v) {
    progressDialog = ProgressDialogHelper.show(this, AppHelper.getString("progress_dialog_generic_message"));
    disposable.add(ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
        .subscribeOn(Schedulers.io())
        .filter(account -> account.isReady)
        .map(SecurityKeyAccountUpdater.INSTANCE)
        .flatMap(account -> ServiceLocator.getInstance()
            .getService(ReachabilityMonitor.class)
            .getState()
            .map(new SecurityKeyResultApplier(account))
        )
        .take(1L)
        .flatMap(account -> {
          // The key bytes are read when this step runs, not at the time of the click.
          byte[] securityKey = ServiceLocator.getInstance().getService(KeystoreService.class).secureKey;
          return account.sendSecurityKey(securityKey);
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            o -> showMessageDialog(v, o),
            t -> showErrorDialog(v, t)
        ));
  }

  /**
   * Uses only the first reachability state; an unreachable network throws inside map, which RxJava
   * turns into onError, so the user sees the no-internet text via onRecheckError.
   */
  private void recheckKeystore(View v) {
    progressDialog = ProgressDialogHelper.show(this, AppHelper.getString("progress_dialog_generic_message"));

    ReachabilityMonitor reachabilityMonitor = ServiceLocator.getInstance().getService(ReachabilityMonitor.class);
    disposable.add(reachabilityMonitor
        .getState()
        .take(1L)
        .subscribeOn(Schedulers.io())
        .map(monitorStatus -> {
          if (monitorStatus.isReachable()) {
            return ServiceLocator.getInstance().getService(KeystoreService.class);
          } else {
            throw new RuntimeException(AppHelper.getString("ks_no_internet"));
          }
        })
        .flatMap(KeystoreService::checkRemoteStatusRX)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            o -> {
              onRecheckResult(o);
            },
            t -> {
              onRecheckError(v, t);
            }
        ));
  }

  /**
   * Only closes the progress dialog; any change of screen state has to come through the keystore
   * subject.
   */
  private void onRecheckResult(String o) {
    Log.d(TAG, "rx: normal result: " + o);
    ProgressDialogHelper.dismiss(progressDialog);
    return;
  }

  private void onRecheckError(View v, Throwable t) {
    Log.d(TAG, "rx: error result: " + t.getMessage());
    ProgressDialogHelper.dismiss(progressDialog);

    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
    builder.setMessage(t.getMessage());
    builder.setPositiveButton(R.string.ok, (dialog, id) -> {
      dialog.dismiss();
    });
    builder.show();
  }

  /**
   * Error path for both the e-mail and QR share chains; it closes the progress dialog before
   * showing the message.
   */
  private void showErrorDialog(View v, Throwable t) {
    ProgressDialogHelper.dismiss(progressDialog);

    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
    builder.setMessage(t.getMessage());
    builder.setPositiveButton(R.string.ok, (dialog, id) -> dialog.dismiss());
    builder.show();
  }

  /**
   * Shows the string returned by sendSecurityKey.
   */
  private void showMessageDialog(View v, String result) {
    ProgressDialogHelper.dismiss(progressDialog);

    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
    builder.setMessage(result);
    builder.setPositiveButton(R.string.ok, (dialog, id) -> dialog.dismiss());
    builder.show();
  }

  /**
   * Writes the bitmap as PNG to images/qr_code.png in the cache dir and returns a content URI, or
   * null after an IOException; PNG is lossless, so the quality value 90 has no effect.
   */
  private Uri saveImage(Bitmap image) {
    Uri uri = null;

    File directory = new File(this.getCacheDir(), "images");
    try {
      directory.mkdirs();
      File file = new File(directory, "qr_code.png");
      FileOutputStream fout = new FileOutputStream(file);
      image.compress(Bitmap.CompressFormat.PNG, 90, fout);
      fout.flush();
      fout.close();
      // The authority must match a FileProvider declared in the manifest that covers the cache
      // images directory, or getUriForFile throws IllegalArgumentException.
      uri = FileProvider.getUriForFile(this, "com.elbetec.praxis_app.iin.fileprovider", file);
    } catch (IOException e) {
      Log.d(TAG, "IOException while trying to write file for sharing: " + e.getMessage());
    }

    return uri;
  }

  /**
   * The read-URI grant lets the app chosen in the chooser open the content URI; the chooser gets
   * no title.
   */
  private void shareImage(Uri uri) {
    Intent i = new Intent();
    i.setAction(Intent.ACTION_SEND);
    i.putExtra(Intent.EXTRA_STREAM, uri);
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    i.setType("image/png");

    startActivity(Intent.createChooser(i, null));
  }

  /**
   * Same file and URI as saveImage, but try-with-resources closes the stream even when compress or
   * flush fails. Each call overwrites the previous qr_code.png.
   */
  private Uri writeQrCodeFile(Bitmap image) {
    File directory = new File(this.getCacheDir(), "images");
    Uri uri = null;

    try {
      directory.mkdirs();
      File file = new File(directory, "qr_code.png");
      try (FileOutputStream fout = new FileOutputStream(file)) {
        image.compress(Bitmap.CompressFormat.PNG, 90, fout);

        fout.flush();
      }

      uri = FileProvider.getUriForFile(this, "com.elbetec.praxis_app.iin.fileprovider", file);
    } catch (IOException e) {
      Log.d(TAG, "IOException while trying to write file for sharing: " + e.getMessage());
    }

    // A null return here reaches an RxJava map, which turns it into a NullPointerException and
    // routes it to showErrorDialog.
    return uri;
  }

  private void shareKeyQRCode(View v) {
    // Observable.just evaluates keyAsQRCode on the calling main thread at click time; only scaling
    // and file writing run on io.
    disposable.add(Observable.just(ServiceLocator.getInstance().getService(KeystoreService.class).keyAsQRCode())
        .subscribeOn(Schedulers.io())
        .map(qrCode -> Bitmap.createScaledBitmap(qrCode, qrCode.getWidth() * 10, qrCode.getHeight() * 10, false))
        .map(bitmap -> {
          return writeQrCodeFile(bitmap);
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(uri -> {
          shareImage(uri);
        }, t -> showErrorDialog(v, t)));
  }

  @Override
  protected void onFirstLayoutPass(int width, int height) {
    super.onFirstLayoutPass(width, height);

    root.calculateLayout(width, height);
    root.apply();
  }

  @Override
  protected void onLayoutChange(int width, int height) {
    super.onLayoutChange(width, height);

    root.calculateLayout(width, height);
    root.apply();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == REQUEST_GRANT_QRCODESCAN_PERMISSIONS) {
      if (grantResults.length == 0) {
        return;
      }
      for (int grantResult : grantResults) {
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
          return;
        }
      }

      startQRScan();
    }
  }
}
