/*
 * Single-line text input row: an EditText wrapped in a layout node and kept in step with its form.
 * Typing flows one way, from the text watcher into the form by field name. applyField flows the
 * other way, copying the hint, keyboard type and, on the first run only, the stored value into the
 * EditText, with the watcher detached meanwhile.
 */
package com.elbetec.praxis_app.ui.formrenderer.whitefields.fields;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;

import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.R;

import app.form.Field2;
import app.form.Form2;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;

public class StringView extends FieldView {
    private final TextWatcher textChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Because of the trim, leading or trailing spaces never reach the form, and input of
            // only spaces is stored as an empty string.
            String value = s.toString().trim();

            Field2 field = getField();
            if(field != null) {
                Form2 form = field.getForm();
                if (form != null) {
                    form.setValue(field.name, value);
                }
            }
        }
    };

    private final EditText valueLbl;

    public StringView(Field2 field, Context context) {
        super(field, context);

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(6));
        setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(8));

        applyStyles("text-field-frame");

        valueLbl = new EditText(getContext());
        valueLbl.setId(R.id.absolute);
        // Automatic state saving is off, so the shown text comes only from the field value set in
        // applyField.
        valueLbl.setSaveEnabled(false);
        valueLbl.setInputType(InputType.TYPE_CLASS_TEXT);
        valueLbl.setFocusableInTouchMode(true);
        valueLbl.setFocusable(true);
        // Up and left focus moves point at this EditText's own id, so those moves stay on this
        // input.
        valueLbl.setNextFocusUpId(R.id.absolute);
        valueLbl.setNextFocusLeftId(R.id.absolute);
        valueLbl.setGravity(Gravity.CENTER_VERTICAL);
        valueLbl.setPadding(0, 0, 0, 0);

        LayoutNode valueLblNode = new LayoutNode(valueLbl);
        valueLblNode.applyStyles("text-field");
        valueLblNode.setMinHeight(DisplayUtils.dpToPxInt(30));
        appendChild(valueLblNode);
    }

    @Override
    public void applyField(boolean renderErrors, boolean firstRun) {
        super.applyField(renderErrors, firstRun);

        // Detaching first keeps setText below from feeding the stored value back into the form.
        // Re-adding at the end leaves exactly one registered watcher, however often applyField
        // runs.
        valueLbl.removeTextChangedListener(textChangeListener);

        Field2 field = getField();
        if(field != null) {
            String hint = field.getNiceHint();
            valueLbl.setHint(hint);

            // Each call starts from plain text, so flags from an earlier call do not carry over.
            // "secure" must be exactly "true", and a "keyboard" value other than the three cases
            // leaves the type unchanged.
            int inputType = InputType.TYPE_CLASS_TEXT;
            if(field.properties.containsKey("secure") && field.properties.get("secure").equals("true")) {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }

            if(field.properties.containsKey("keyboard")) {
                switch (field.properties.get("keyboard")) {
                    case "numbers":
                        inputType |= InputType.TYPE_CLASS_NUMBER;
                        break;
                    case "email":
                        inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                        break;
                    case "url":
                        inputType |= InputType.TYPE_TEXT_VARIATION_URI;
                        break;
                }
            }
            valueLbl.setInputType(inputType);

            // Later runs keep whatever the user has typed instead of overwriting it with the field
            // value.
            if(firstRun) {
                valueLbl.setText(field.value);
            }
        }

        valueLbl.addTextChangedListener(textChangeListener);
    }
}
