/*
 * Base row for white-style form fields, plus a factory that picks a subclass from the field's type
 * string. create builds a CaptionView for "caption" or a StringView for "string" and runs its
 * first applyField pass. Any other type gets a plain FieldView with no applyField call. applyField
 * shows or hides the row from the field's disabled flag, and subclasses call it before doing their
 * own work.
 */
package com.elbetec.praxis_app.ui.formrenderer.whitefields.fields;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.ui.formrenderer.BasicFieldView;

import app.form.Field2;
import app.form.layout.DisplayUtils;

public class FieldView extends BasicFieldView {
    public FieldView(Field2 field, Context context) {
        super(field, context);

        // The negative bottom margin pulls the next row up by one dp, so stacked rows overlap by
        // that amount.
        setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(-1));
        view.setBackgroundColor(Color.WHITE);
    }

    public static FieldView create(Field2 field, Context context) {
        FieldView retVal = null;

        if(field.type.equals("caption")) {
            retVal = new CaptionView(field, context);
            retVal.applyField(false, true);
        } else if(field.type.equals("string")) {
            retVal = new StringView(field, context);
            retVal.applyField(false, true);
        } else {
            retVal = new FieldView(field, context);
        }

        return retVal;
    }

    public void applyField(boolean renderErrors, boolean firstRun) {
        Field2 field = getField();
        if(field != null) {
            // Disabled fields use display NONE, so they are hidden and take no space in the
            // layout.
            if (field.disabled) {
                setDisplay(YogaDisplay.NONE);
            } else {
                setDisplay(YogaDisplay.FLEX);
            }

            if(!field.noValue && renderErrors) {
                if(field.isValid() == false) {
                    String err = field.errors.get(0);
                } else {
                    clearErrors();
                }
            }
        } else {
            Log.e("frm:", "no field!!");
        }
    }

    public void clearErrors() {

    }
}
