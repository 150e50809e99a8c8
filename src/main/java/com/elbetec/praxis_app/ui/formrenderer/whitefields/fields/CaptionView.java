/*
 * Renders a form field as a centered caption: a transparent, padded row holding one text label
 * with the field's title. The label is filled only on the first applyField run, so later runs
 * leave the caption text as it is.
 */
package com.elbetec.praxis_app.ui.formrenderer.whitefields.fields;

import android.content.Context;

import com.facebook.yoga.YogaEdge;

import app.form.Field2;
import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class CaptionView extends FieldView {
    private final TextLabel captionLbl;

    public CaptionView(Field2 field, Context context) {
        super(field, context);

        // Zero is a fully transparent color and replaces the white background that the parent
        // constructor set.
        view.setBackgroundColor(0);

        setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(27));
        setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(6));
        setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(16));


        captionLbl = new TextLabel(context);
        captionLbl.applyStyles("label.darkColored.centered");

        appendChild(captionLbl);
    }

    @Override
    public void applyField(boolean renderErrors, boolean firstRun) {
        super.applyField(renderErrors, firstRun);

        Field2 field = getField();

        if(field != null && firstRun) {
            captionLbl.setLabelText(field.getNiceTitle());
            captionLbl.dirty();
        }
    }
}
