/*
 * Extends a circular icon button with a text label beside the icon. The label is created in the
 * constructor, so setButtonText works at any time. It joins the layout only in onAttachToLayout,
 * which also widens the row and aligns it to the start. Press and release dim and restore the
 * label along with the base button's own feedback.
 */
package com.elbetec.praxis_app.chat.views.flyout;

import android.content.Context;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaJustify;

import app.form.layout.DisplayUtils;
import app.form.layout.CircleIconButton;
import app.form.layout.TextLabel;

public class Y42Button extends CircleIconButton {
    protected TextLabel captionLblText;

    public Y42Button(Context context) {
        super(context);
        // The inherited caption label gets an icon-font style because setCaption receives a glyph
        // code, not words.
        captionLbl.applyStyles("label.icon.iconMaterial.colored");

        captionLblText = new TextLabel(getContext());
        captionLblText.applyStyles("label.colored");
        // A 10dp left margin separates the text from the circular icon.
        captionLblText.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();
        layout.setMinWidth(DisplayUtils.dpToPxInt(360));
        layout.setJustifyContent(YogaJustify.FLEX_START);
        // The label is appended after the base class has attached, so it follows the base class's
        // own children in the row.
        layout.appendChild(captionLblText);
    }

    @Override
    public void onDown() {
        super.onDown();
        // Half alpha while pressed; onUp restores full opacity, so both overrides must stay
        // paired.
        captionLblText.view.setAlpha(.5f);
    }

    @Override
    public void onUp() {
        super.onUp();
        captionLblText.view.setAlpha(1);
    }

    public void setButtonText(String text) {
        captionLblText.setLabelText(text);
    }
}
