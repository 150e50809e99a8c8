/*
 * A tappable row for a chat attachment, holding an icon, the file name, a hidden spinner and a
 * percentage label. The owning cell sets attachmentUrl and cnUid before a tap. A tap runs a
 * download on an IO thread: UrlPrefixer makes the url absolute, then NetworkManager.downloadFileRx
 * emits progress and success results. Those results are handled on the main thread. On success,
 * the file is found in the app cache directory by its hash and offered through a chooser to view
 * or send it. The downloadActive flag keeps a second download from starting while one runs.
 */
package com.elbetec.praxis_app.chat.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.core.views.ShadowImage;

import de.elbetec.libs.common.Result;

import app.form.layout.PressableView;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.List;

public class AttachmentButton extends LayoutNode {
  /**
   * This is set when a download starts and cleared only by the error handler or by completion;
   * while it is true, taps are ignored.
   */
  private boolean downloadActive = false;

  private static final String TAG = "chat:";

  private TextLabel fileName;
  private LayoutNode progress;
  private TextLabel progressPercentage;
  /**
   * A null value makes taps do nothing. The url may be relative, because UrlPrefixer adds the base
   * URL before the download.
   */
  public String attachmentUrl;
  /**
   * This is sent to the download as the "cnuid" string; the constructor sets it to 0L.
   */
  public Long cnUid;

  /**
   * Collects each download subscription started by a tap.
   */
  private CompositeDisposable disposable = new CompositeDisposable();

  /**
   * Swaps the spinner and the file name. The name is hidden through alpha rather than display, so
   * it keeps its layout space and the row height does not jump.
   */
  public void setBusy(boolean isBusy) {
    if (isBusy) {
      progress.show();
      fileName.view.setAlpha(0);
    } else {
      progress.hide();
      fileName.view.setAlpha(1);
    }
  }

  public void setText(String name) {
    // dirty() marks the label for re-measuring so the layout picks up the new text length.
    fileName.setLabelText(name);
    fileName.dirty();
  }

  public AttachmentButton(Context context) {
    // The root view is a PressableView, so the whole row receives the click listener set below.
    super(new PressableView(context));
    cnUid = 0L;

    ShadowImage bgImage = new ShadowImage();
    // Alpha 100 of 255 gives a semi-transparent gray background.
    bgImage.backgroundColor = Color.argb(100, 128, 128, 128);
    bgImage.borderRadius = DisplayUtils.dpToPxInt(5);
    view.setBackground(bgImage);

    setMinHeight(DisplayUtils.dpToPxInt(30));
    setFlexDirection(YogaFlexDirection.ROW);
    setAlignItems(YogaAlign.FLEX_START);
    setPositionType(YogaPositionType.RELATIVE);
    setPadding(YogaEdge.ALL, DisplayUtils.dpToPxInt(5));

    TextLabel icon = new TextLabel(context);
    appendChild(icon);
    icon.applyStyles("label.icon.bigIcon.iconCamera.almostBlack");
    icon.setLabelText("\uE830");
    icon.setWidth(DisplayUtils.dpToPxInt(30));
    icon.setHeight(DisplayUtils.dpToPxInt(30));
    icon.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));

    fileName = new TextLabel(context);
    fileName.applyStyles("label.almostBlack");
    fileName.setFlex(1);
    fileName.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(6));
    fileName.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(5));
    appendChild(fileName);


    getButton().setOnClickListener(this::startDownload);

    ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
    progressBar.setIndeterminate(true);
    // The drawable is mutated before tinting, so the gray filter applies only to this bar's copy
    // and not to a drawable shared with other progress bars.
    Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
    drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
    progressBar.setProgressDrawable(drawable);
    progress = new LayoutNode(progressBar);
    appendChild(progress);
    progress.setPositionType(YogaPositionType.ABSOLUTE);
    progress.setWidth(DisplayUtils.dpToPxInt(25));
    progress.setHeight(DisplayUtils.dpToPxInt(25));
    // The spinner's left edge sits at 50% of the row width, and the -15dp margin pulls the 25dp
    // spinner back to about the centre; it overlays the name rather than taking row space.
    progress.setPositionPercent(YogaEdge.LEFT, 50);
    progress.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(-15));
    progress.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(8));
    progress.hide();

    // Pinned to the bottom-right corner; it stays empty until a WAIT result brings progress.
    progressPercentage = new TextLabel(context);
    progressPercentage.applyStyles("label.small.almostBlack.alignRight");
    progressPercentage.setPositionType(YogaPositionType.ABSOLUTE);
    progressPercentage.setHeight(DisplayUtils.dpToPxInt(15));
    progressPercentage.setWidth(DisplayUtils.dpToPxInt(50));
    progressPercentage.setPosition(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(2));
    progressPercentage.setPosition(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(5));
    appendChild(progressPercentage);

  }


  private void startDownload(View v) {
    Log.d(TAG, "got attachment url: " + attachmentUrl);

    // Taps during a running download, or on an upload still in progress (no url), are ignored.
    // Only the error path or completion clears the flag.
    if (downloadActive || attachmentUrl == null) {
      Log.d(TAG, "download is active, cancelling");
      return;
    }

    downloadActive = true;
    // The pipeline input carries the url and cnUid as a Result. A null cnUid would be sent as the
    // text "null".
    Result input = new Result("go", Result.ResultStatus.WAIT);
    input.put("url", attachmentUrl);
    input.put("cnuid", "" + cnUid);

    // Subscribed on the IO scheduler for the network call and observed on the main thread, because
    // onDownloadState and the error handler touch views.
    Disposable bag = Observable.just(input)
        .subscribeOn(Schedulers.io())
        .map(UrlPrefixer.INSTANCE)
        .flatMap(in -> NetworkManager.downloadFileRx((String)in.get("url"), (String)in.get("cnuid")))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            result -> onDownloadState(result),
            e -> {
              // On error, the UI is reset and the flag cleared so the user can tap again.
              Log.d(TAG, "got error " + e.getMessage());
              setBusy(false);
              progressPercentage.setLabelText("");
              downloadActive = false;
            },
            this::onDownloadFinished);

    disposable.add(bag);
  }

  private PressableView getButton() {
    return (PressableView)view;
  }

  /**
   * A WAIT result shows the spinner and its percentage: progress 42 gives "42 %", while a missing
   * or non-Integer progress shows "0 %". A SUCCESS result hides the spinner and opens the file;
   * any other status is ignored here.
   */
  private void onDownloadState(Result result) {
    if (result.status == Result.ResultStatus.WAIT) {
      int progress = 0;
      Object progressObject = result.get("progress");
      if (progressObject instanceof Integer) {
        progress = (Integer) result.get("progress");
      }

      setBusy(true);
      progressPercentage.setLabelText("" + progress + " %");

    } else if (result.status == Result.ResultStatus.SUCCESS) {
      setBusy(false);
      progressPercentage.setLabelText("");
      Log.d(TAG, "download completed, share it! " + result.get("hash"));
      try {
        String hash = (String)result.get("hash");
        // The downloaded file is expected in the app cache directory under its hash as the file
        // name.
        File fileToShare = new File(MyApplication.getAppContext().getCacheDir().getAbsoluteFile() + "/" + hash);
        Uri uri = FileProvider.getUriForFile(MyApplication.getAppContext(),
          "com.elbetec.praxis_app.iin.fileprovider", fileToShare);
        Intent i = new Intent();
        String mimeType = NetworkManager.getMimeType(uri);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.setType(mimeType);
        Log.d(TAG, "sharing mime type: " + mimeType);
        // For a PDF, the code first asks whether any installed activity handles ACTION_VIEW for
        // this type. If one does, the file is opened for viewing; if none does, it falls back to
        // ACTION_SEND.
        if (mimeType.equals("application/pdf")) {
          i.setAction(Intent.ACTION_VIEW);
          Context con = MyApplication.getAppContext();
          List<ResolveInfo> resInfoList = con.getPackageManager().queryIntentActivities(i, 0);
          if (resInfoList.size() == 0) {
            i.setAction(Intent.ACTION_SEND);
          } else {
            Log.d(TAG, "there is pdf reader");
            i.setDataAndType(uri, mimeType);
          }


        } else if (mimeType.contains("image/")) {
          i.setAction(Intent.ACTION_VIEW);
          i.setDataAndType(uri, mimeType);

        } else {
          // All other types are offered for sending.
          i.setAction(Intent.ACTION_SEND);
        }
        // temporarily grant read permission
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser title is the file name, which is the hash.
        Intent shareIntent = Intent.createChooser(i, fileToShare.getName());
        view.getContext().startActivity(shareIntent);
      } catch (Exception ex) {
        // Any exception while building or starting the intent is only logged; the spinner was
        // already hidden above.
        Log.d(TAG, "Exception while trying to write file for sharing: " + ex.getMessage());
      }
    }
  }

  private void onDownloadFinished() {
    // Only the flag is cleared here, since the SUCCESS result already reset the UI.
    downloadActive = false;
    Log.d(TAG, "download finished");
  }

}
