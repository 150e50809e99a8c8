/*
 * A link row with a single-line caption that is cut off with an ellipsis at the end; clicking it
 * opens the url field in an external viewer. The constructor subscribes openLink to the button's
 * click stream. setOn and setOff dim the caption and restore it as the button's state changes.
 */
package com.elbetec.praxis_app.home.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.yoga.YogaEdge;

import app.form.layout.DisplayUtils;
import app.form.layout.TouchButton;
import app.form.layout.TextLabel;

import io.reactivex.rxjava3.disposables.Disposable;

public class DoctorLinkButton extends TouchButton {

    private TextLabel captionLbl;
    public String url = "";

    public DoctorLinkButton(Context context) {
        super(context);

        setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(5));
        setPadding(YogaEdge.LEFT, DisplayUtils.dpToPxInt(32));

        captionLbl = new TextLabel(context);
        captionLbl.applyStyles("label.colored");
        captionLbl.getTextView().setMaxLines(1);
        captionLbl.getTextView().setEllipsize(TextUtils.TruncateAt.END);
        appendChild(captionLbl);

        //subscribe to click events
        Disposable clickSubscription = onClick().subscribe(this::openLink);
        // The subscription is kept in the inherited disposables collection rather than dropped.
        this.disposables.add(clickSubscription);
    }

    private void openLink(TouchButton btn) {
        String url = this.url;

        if (url.startsWith("www.")) {
            url = "http://" + url;
        }
        // Only http and https links are opened; any other value does nothing, including the
        // initial empty string. The field must not be null, because startsWith is called on it
        // directly.
        if (url.startsWith("http://") || url.startsWith("https://")) {

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            this.getContext().startActivity(i);
        }
    }

    public void setCaption(String caption) {
        captionLbl.setLabelText(caption);
        captionLbl.dirty();
    }

    @Override
    public void setOff() {
        captionLbl.view.setAlpha(1f);

    }

    @Override
    public void setOn() {
        captionLbl.view.setAlpha(0.5f);

    }
}
