/*
 * A padded block that holds one label styled as a field error message; setText replaces the
 * message.
 */
package com.elbetec.praxis_app.ui.formrenderer.form;

import android.content.Context;

import com.facebook.yoga.YogaEdge;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class ErrorBlock extends LayoutNode {

    private final TextLabel label;

    public ErrorBlock(Context context) {
        super(context);

        // 16dp on both sides, 2dp above the message and 5dp below it.
        this.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        this.setPadding(YogaEdge.TOP,        DisplayUtils.dpToPxInt(2));
        this.setPadding(YogaEdge.BOTTOM,      DisplayUtils.dpToPxInt(5));

        this.label = new TextLabel(context);

        this.label.applyStyles("label.fieldError");

        this.appendChild(label);
    }

    public void setText(String text) {
        this.label.setLabelText(text);
        // Marked dirty so the layout can re-measure the label for the new text.
        this.label.dirty();

    }
}
