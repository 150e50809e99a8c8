/*
 * A pressable row that shows an icon label and then a caption label, and dims both to half opacity
 * while it is pressed. The constructor creates and styles the two labels. onAttachToLayout places
 * them in a centered row. onDown and onUp switch their alpha as a press starts and ends.
 */
package com.elbetec.praxis_app.home.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import app.form.layout.DisplayUtils;
import app.form.layout.PressableView;
import app.form.layout.TextLabel;

public class DoctorIconButton extends PressableView {

    private TextLabel iconLbl;
    private TextLabel captionLbl;

    public DoctorIconButton(Context context) {
        super(context);

        iconLbl = new TextLabel(getContext());
        iconLbl.applyStyles("label.icon.IBIcon");
        iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));

        captionLbl = new TextLabel(getContext());
        captionLbl.applyStyles("label.IBLabel");
    }

    @Override
    public void onAttachToLayout() {
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);
        // Appending order sets the icon to the left of the caption; the icon's right margin is the
        // only gap between them.
        layout.appendChild(iconLbl);
        layout.appendChild(captionLbl);
    }

    @Override
    public void onDown() {
        // Only dims when a click listener is registered, so a button with no action shows no press
        // feedback; onUp restores full opacity unconditionally, which changes nothing if it was
        // never dimmed.
        if (hasOnClickListeners()) {
            captionLbl.view.setAlpha(0.5f);
            iconLbl.view.setAlpha(0.5f);
        }
    }

    @Override
    public void onUp() {
        captionLbl.view.setAlpha(1.0f);
        iconLbl.view.setAlpha(1.0f);
    }

    public void setIcon(String icon) {
        iconLbl.setLabelText(icon);
    }

    public void setCaption(String caption) {
        captionLbl.setLabelText(caption);
        captionLbl.dirty();
    }

}
