/*
 * Renders a one-line text field as a horizontal row, with a caption at least 100dp wide on the
 * left and an EditText on the right that fills the rest. Each edit is trimmed and written straight
 * into the form under the field's name. applyField refreshes the caption and, for MultilineElement
 * fields, the hint. It picks the keyboard input type from the "secure" and "keyboard" properties
 * and can push the field value back into the input.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;

import app.form.Field2;
import app.form.Form2;
import app.form.element.MultilineElement;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class StringView extends FieldView {
    private final TextLabel captionLbl;
    private final EditText valueLbl;

    public StringView(Field2 field, Context context) {
        super(field, context);

        // general layout
        LayoutNode node = new LayoutNode(context);
        node.view.setBackgroundColor(Color.WHITE);
        node.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        node.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
        node.setFlexDirection(YogaFlexDirection.ROW);
        node.setAlignItems(YogaAlign.CENTER);
        appendChild(node);

        // caption
        this.captionLbl = new TextLabel(context);
        this.captionLbl.setMinWidth(DisplayUtils.dpToPxInt(100));
        this.captionLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
        this.captionLbl.applyStyles("label.black");
        node.appendChild(this.captionLbl);

        // content area
        LayoutNode contentArea = new LayoutNode();
        contentArea.setFlex(1.0f);
        contentArea.setFlexDirection(YogaFlexDirection.COLUMN);
        node.appendChild(contentArea);

        // value input
        this.valueLbl = new EditText(context);
        // Every input built here gets the same id, and state saving is turned off so Android's
        // restore does not copy one field's text into another. The value comes back from
        // applyField instead.
        this.valueLbl.setId(R.id.absolute);
        this.valueLbl.setSaveEnabled(false);
        this.valueLbl.setInputType(InputType.TYPE_CLASS_TEXT);
        this.valueLbl.setFocusableInTouchMode(true);
        this.valueLbl.setFocusable(true);
        this.valueLbl.setNextFocusUpId(R.id.absolute);
        this.valueLbl.setNextFocusLeftId(R.id.absolute);
        this.valueLbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        this.valueLbl.setPadding(0,0,0,0);
        // Only afterTextChanged acts; the other two callbacks are required by TextWatcher and do
        // nothing.
        this.valueLbl.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable text) {
                // update field value
                String value = text.toString().trim();
                // The listener returns without writing when the view has no field or the field has
                // no form.
                Field2 field = getField(); if (field==null) return;
                Form2 form = field.getForm(); if (form==null) return;
                form.setValue(field.name, value);
            }
        });
        LayoutNode tvNode = new LayoutNode(valueLbl);
        tvNode.applyStyles("text-field");
        tvNode.setMinHeight(DisplayUtils.dpToPxInt(30));
        tvNode.setFlex(1.0f);
        contentArea.appendChild(tvNode);

        // error label
        createErrorBlock(context);
    }

    @Override
    public void applyField(boolean fullsync, boolean doValueSync) {
        super.applyField(fullsync, doValueSync);
        Field2 field = getField(); if (field==null) return;
        this.captionLbl.setLabelText(field.getNiceTitle());
        this.captionLbl.dirty();

        // hints
        if (field instanceof MultilineElement) {
            MultilineElement ml = (MultilineElement)field;
            this.valueLbl.setHint(ml.properties.get("hint"));
        }

        // value
        int type = InputType.TYPE_CLASS_TEXT;
        // secure
        if (field.properties.containsKey("secure") && field.properties.get("secure").equals("true")) {
            type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        // keyboard type
        if (field.properties.containsKey("keyboard")) {
            // "numbers" and "date" replace the whole type and drop any password flag, while "url"
            // and "email" OR their variation onto the current type. For example, secure plus
            // "email" yields TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD |
            // TYPE_TEXT_VARIATION_EMAIL_ADDRESS. Unknown values leave the type unchanged.
            switch (field.properties.get("keyboard")) {
                case "numbers":
                    type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED;
                    break;
                case "date":
                    type = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
                    break;
                case "url":
                    type |= InputType.TYPE_TEXT_VARIATION_URI;
                    break;
                case "email":
                    type |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    break;
            }
        }
        this.valueLbl.setInputType(type);
        // setText also fires afterTextChanged, so a value sync writes the trimmed field value back
        // to the form.
        if (doValueSync) {
            this.valueLbl.setText(field.value);
        }
    }

}
