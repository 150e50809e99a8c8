/*
 * Styles a CaptionButton as a rounded dark-bar button with a centered white caption and gives it
 * press feedback. Pressing halves the caption's opacity and drops the elevation from 3dp to 1dp,
 * and releasing restores both.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.os.Build;

import app.form.layout.CaptionButton;
import app.form.layout.DisplayUtils;
import app.form.layout.ThemeManager;

public class GreenButton extends CaptionButton {

    public GreenButton(Context context) {
        super(context);

        ThemeManager.getInstance().applyStyle(this, ".darkBar.rounded");
        captionLbl.applyStyles("label.header2.centered.whiteColored");

        // setElevation exists only from API level 21, so older devices get no shadow.
        if(Build.VERSION.SDK_INT >= 21) {
            setElevation(DisplayUtils.dpToPxInt(3));
        }

    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        // The 40dp minimum height is set on the layout node the button is attached to, reached
        // here through layout.
        layout.setMinHeight(DisplayUtils.dpToPxInt(40));
    }

    @Override
    public void onDown() {
        captionLbl.view.setAlpha(0.5f);
        if(Build.VERSION.SDK_INT >= 21) {
            setElevation(DisplayUtils.dpToPxInt(1));
        }
    }

    @Override
    public void onUp() {
        captionLbl.view.setAlpha(1f);
        if(Build.VERSION.SDK_INT >= 21) {
            setElevation(DisplayUtils.dpToPxInt(3));
        }
    }

}
