/*
 * Renders a fieldset as one centered column, full width but capped at 360dp, holding one FieldView
 * per field in order; each field view is also recorded in renderedLayouts.
 */
package com.elbetec.praxis_app.ui.formrenderer;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.elbetec.praxis_app.ui.formrenderer.whitefields.fields.FieldView;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.Field2;
import app.form.Fieldset;
import app.form.FormRenderer;

import java.util.ArrayList;
import java.util.List;

public class WhiteFieldsFormRenderer extends FormRenderer {

    @Override
    public List<LayoutNode> renderFieldset(Fieldset fs, Context context) {
        List<LayoutNode> layouts = new ArrayList<>();
        if (fs.disabled) {
            // A disabled fieldset renders nothing; an enabled one with no fields still returns the
            // empty column.
            return layouts;
        }

        LayoutNode mainLayout = new LayoutNode(context);
        mainLayout.setAlignSelf(YogaAlign.CENTER);
        // The percent width combined with a max width makes the column fill narrow screens and
        // stop at 360dp on wider ones.
        mainLayout.setWidthPercent(100);
        mainLayout.setMaxWidth(DisplayUtils.dpToPxInt(360));

        for (Field2 field : fs.fields) {
            FieldView fieldView = FieldView.create(field, context);
            renderedLayouts.add(fieldView);
            mainLayout.appendChild(fieldView);
        }
        layouts.add(mainLayout);
        return layouts;
    }
}
