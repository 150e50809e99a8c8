/*
 * Renders an empty, transparent block whose minimum height comes from a SpacerField's height,
 * leaving vertical space between the form's other controls.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.Color;

import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.SpacerField;

import app.form.layout.DisplayUtils;

public class SpacerControl extends Control
{
    public SpacerControl(Context context)
    {
        super(context);
    }

    @Override
    protected void createUI()
    {
        super.createUI();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void setField(Field value)
    {
        super.setField(value);
        if (value instanceof SpacerField)
        {
            SpacerField f = (SpacerField) value;
            // The field's height is in dp and is converted to pixels here.
            getLayout().setMinHeight(DisplayUtils.dpToPxInt(f.height));
        }
    }
}
