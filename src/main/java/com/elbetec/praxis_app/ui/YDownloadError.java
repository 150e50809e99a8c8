/*
 * Full-size, centered error screen with a message and a retry GreenButton, both texts read from
 * AppHelper strings. A retry tap marks the button busy and then forwards the tap to the listener
 * set through setOnClickListener. Further taps are dropped while the button stays busy. Nothing in
 * this class clears the busy state, so another retry needs setBusy(false) from outside, for
 * example on the button passed to the listener.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class YDownloadError extends LayoutNode {

    private static final String TAG = "doc:";
    private GreenButton button;
    private TextLabel text;

    private View.OnClickListener onClickListener;

    private void onRetryClicked(View view) {

        // The instanceof check guards the cast; taps from any other view do nothing.
        if(view instanceof GreenButton) {

            if (button.isBusy()) {
                Log.d(TAG, "is busy, disabling...");
                return;
            }

            GreenButton button1 = (GreenButton) view;
            // Busy is set before the listener runs, so a second tap during the listener's work is
            // stopped by the check above.
            button1.setBusy(true);

            if (onClickListener != null){
                Log.d(TAG, "got listener!");
                onClickListener.onClick(button1);
            }

        }
    }

    public YDownloadError(Context context) {
        super(context);

        setFlex(1f);
        setFlexDirection(YogaFlexDirection.COLUMN);
        setAlignItems(YogaAlign.CENTER);
        setJustifyContent(YogaJustify.CENTER);

        LayoutNode container = new LayoutNode();
        container.setFlexDirection(YogaFlexDirection.COLUMN);
        container.setAlignItems(YogaAlign.STRETCH);
        container.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        container.setWidthPercent(100f);
        // Full width, capped at 360dp: in a 400dp-wide parent the container is 360dp, and in a
        // 300dp parent it is 300dp, with 16dp padding on each side.
        container.setMaxWidth(DisplayUtils.dpToPxInt(360));
        appendChild(container);

        text = new TextLabel(context);
        text.applyStyles("label.colored.centered");
        text.setLabelText(AppHelper.getString("download_error_message"));
        text.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(20));
        container.appendChild(text);

        button = new GreenButton(context);
        button.setCaption(AppHelper.getString("download_error_retry"));
        button.setOnClickListener(v -> onRetryClicked(v));
        container.appendChild(new LayoutNode(button));
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
