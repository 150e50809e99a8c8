/*
 * Edits a single-line text value, showing a 100dp caption beside an input that fills the rest of
 * the row. setField sets up the caption, password masking, hint, text, enabled state and input
 * type from the field. The text watcher writes each edit back as trimmed text and also fires
 * triggerChange when the field is a StringField. Because setField calls setText, the watcher also
 * runs during setField if field is already set by then, so a loaded value is written back trimmed.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.StringField;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class StringControl extends Control
{
    private TextLabel captionLbl;
    private EditText valueLbl;

    private String TAG="StringControl";

    public StringControl(Context context)
    {
        super(context);
    }

    @Override
    protected void createUI()
    {
        super.createUI();

        // The control itself is focusable so it can take focus instead of the EditText.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        LayoutNode root = getLayout();
        root.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        root.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
        root.setFlexDirection(YogaFlexDirection.ROW);
        root.setAlignItems(YogaAlign.CENTER);

        captionLbl = new TextLabel(getContext());
        captionLbl.setWidth(DisplayUtils.dpToPxInt(100));
        captionLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
        captionLbl.applyStyles("label.black");
        root.appendChild(captionLbl);

        LayoutNode inputCont = new LayoutNode();
        inputCont.setFlex(1); // takes the remaining width of the row
        inputCont.setFlexDirection(YogaFlexDirection.COLUMN);
        root.appendChild(inputCont);

        valueLbl = new EditText(getContext());
        valueLbl.setId(R.id.absolute);
        // View state is saved and restored by id, and other controls use this same id, so saving
        // is off and the text comes only from setField.
        valueLbl.setSaveEnabled(false);
        valueLbl.setInputType(InputType.TYPE_CLASS_TEXT);
        valueLbl.setFocusableInTouchMode(true);
        valueLbl.setFocusable(true);
        valueLbl.setNextFocusUpId(R.id.absolute);
        valueLbl.setNextFocusLeftId(R.id.absolute);
        valueLbl.setGravity(Gravity.CENTER_VERTICAL);
        valueLbl.setPadding(0,0,0,0);
        valueLbl.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Each edit overwrites field.value with the trimmed text, so " ab " is stored as
                // "ab".
                if (field != null)
                {
                    field.value = s.toString().trim();

                    if (field instanceof StringField)
                        ((StringField) field).triggerChange();
                }
            }
        });

        LayoutNode textLayout = new LayoutNode(valueLbl);
        textLayout.applyStyles("text-field");
        textLayout.setMinHeight(DisplayUtils.dpToPxInt(30));
        inputCont.appendChild(textLayout);
    }

    @Override
    public void setField(Field value)
    {
        super.setField(value);
        String caption= value.getCaption();
        // An empty caption hides the label, the two password captions mask the input, and any
        // other caption is shown as given.
        switch (caption){
            case "":
                captionLbl.setDisplay(YogaDisplay.NONE);
                break;
            case "Passwort":
                captionLbl.setDisplay(YogaDisplay.FLEX);
                captionLbl.setLabelText(caption);
                valueLbl.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
            case "Passwort wiederholen":
                captionLbl.setDisplay(YogaDisplay.FLEX);
                captionLbl.setLabelText(caption);
                valueLbl.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
            default:
                captionLbl.setDisplay(YogaDisplay.FLEX);
                captionLbl.setLabelText(caption);
        }
               valueLbl.setHint(value.getPlaceholder());
        valueLbl.setText(value.value);
        // Only a disabled field changes the EditText: input is turned off and the text greyed.
        if(!value.enabled){
            valueLbl.setEnabled(value.enabled);
            valueLbl.setTextColor(Color.GRAY);
        }
        if (value instanceof StringField)
        {
            // Applied after the rest so the field's own input type replaces the default
            // TYPE_CLASS_TEXT set in createUI.
            valueLbl.setInputType(((StringField) value).inputType);
        }
    }

}
