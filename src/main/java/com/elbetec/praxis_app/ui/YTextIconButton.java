/*
 * White pressable row with a fixed-width icon label on the left and a caption label filling the
 * rest. The labels are created in the constructor but are only added in onAttachToLayout. That
 * method also sets the row direction and padding on the node the button is attached to. Pressing
 * dims the caption to 80% and plays haptic feedback, and releasing restores full opacity.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.HapticFeedbackConstants;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import app.form.layout.DisplayUtils;
import app.form.layout.PressableView;
import app.form.layout.TextLabel;

public class YTextIconButton extends PressableView {

    protected TextLabel iconLbl;
    protected TextLabel captionLbl;

    public YTextIconButton(Context context) {
        super(context);

        setBackgroundColor(Color.WHITE);

        iconLbl = new TextLabel(getContext());
        // A fixed 32dp width plus a 10dp right margin keeps captions aligned across buttons,
        // whatever the icon text is.
        iconLbl.setWidth(DisplayUtils.dpToPxInt(32));
        iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));

        captionLbl = new TextLabel(getContext());
        captionLbl.setFlex(1f);
    }

    public void applyCaptionStyles(String ruleName) {
        captionLbl.applyStyles(ruleName);
    }

    public void applyIconStyles(String ruleName) {
        iconLbl.applyStyles(ruleName);
    }

    public String getCaption() {
        // Returns the text the caption's TextView shows right now; no separate copy is kept.
        return captionLbl.getTextView().getText().toString();
    }

    @Override
    public void onAttachToLayout() {
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);
        layout.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
        layout.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));

        layout.appendChild(iconLbl);
        layout.appendChild(captionLbl);
    }

    @Override
    public void onDown() {
        captionLbl.view.setAlpha(0.8f);
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    @Override
    public void onUp() {
        captionLbl.view.setAlpha(1f);
    }

    public void setCaption(String caption) {
        captionLbl.setLabelText(caption);
        // Marks the label dirty so its size is recomputed for the new text.
        captionLbl.dirty();
    }

    public void setIcon(String icon) {
        iconLbl.setLabelText(icon);
        iconLbl.dirty();
    }

}
