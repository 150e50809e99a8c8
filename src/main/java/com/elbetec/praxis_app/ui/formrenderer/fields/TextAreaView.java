/*
 * Renders a text field as a column with a caption, an optional info button, a separator and an
 * EditText. Each edit is trimmed and written into the form under the field's name. If the
 * "infoactivity" property is set, the button launches that activity class and passes the "infokey"
 * property as the "key" extra. applyField refreshes the caption and, for MultilineElement fields,
 * the hint, chooses the keyboard type from the "secure" and "keyboard" properties and can push the
 * field value into the input.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.chat.views.flyout.Y42Button;

import de.elbetec.libs.common.AppHelper;

import app.form.Field2;
import app.form.Form2;
import app.form.element.MultilineElement;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class TextAreaView extends FieldView {
    private final TextLabel captionLbl;
    private final EditText valueLbl;

    public TextAreaView(Field2 field, Context context) {
        super(field, context);

        // general layout
        LayoutNode node = new LayoutNode(context);
        node.view.setBackgroundColor(Color.WHITE);
        node.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        node.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(16));
        node.setFlexDirection(YogaFlexDirection.COLUMN);
        node.setAlignItems(YogaAlign.STRETCH);
        appendChild(node);

        // caption
        this.captionLbl = new TextLabel(context);
        this.captionLbl.setMinWidth(DisplayUtils.dpToPxInt(100));
        this.captionLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
        this.captionLbl.applyStyles("label.black");
        node.appendChild(this.captionLbl);

        // The property value is taken as a fully qualified activity class name and resolved only
        // when the button is clicked.
        if (field.properties.containsKey("infoactivity")) {
            String className = field.properties.get("infoactivity");
            Y42Button button = new Y42Button(context);
            node.appendChild(button.getLayout());
            button.setCaption("\ue807");
            button.setButtonText(AppHelper.getString("lzd_info_btn"));
            button.applyCaptionStyles("label.icon.iconCamera.bigIcon.colored");
            button.setOnClickListener(v -> {
                Intent i = null;
                try {
                    i = new Intent(context, Class.forName(className));
                    // The extra is added only when "infokey" is present, and the target activity
                    // reads it under the name "key".
                    if (field.properties.containsKey("infokey")) {
                        String infoKey = field.properties.get("infokey");
                        i.putExtra("key", infoKey);
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.d("class name: ", "not found");
                }
                // i is null only when the class lookup failed, and then nothing is started.
                if (i != null) {
                    context.startActivity(i);
                }
            });
        }

        // sep line
        LayoutNode sepLine = new LayoutNode(context);
        sepLine.setHeight(DisplayUtils.dpToPxInt(1));
        sepLine.applyStyles(".lightGrayBackground");
        sepLine.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(5));
        node.appendChild(sepLine);

        // content area
        LayoutNode contentArea = new LayoutNode();
        contentArea.setFlex(1.0f);
        contentArea.setFlexDirection(YogaFlexDirection.COLUMN);
        node.appendChild(contentArea);

        // value input
        this.valueLbl = new EditText(context);
        // All inputs share this id, so saving is disabled to keep Android's restore from copying
        // text between fields; applyField restores the value instead.
        this.valueLbl.setId(R.id.absolute);
        this.valueLbl.setSaveEnabled(false);
        this.valueLbl.setInputType(InputType.TYPE_CLASS_TEXT);
        this.valueLbl.setFocusableInTouchMode(true);
        this.valueLbl.setFocusable(true);
        this.valueLbl.setNextFocusUpId(R.id.absolute);
        this.valueLbl.setNextFocusLeftId(R.id.absolute);
        // Text is aligned to the end edge and centred vertically.
        this.valueLbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        this.valueLbl.setPadding(0,0,0,0);
        this.valueLbl.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Trims before storing, so surrounding whitespace never reaches the form. The write is
            // skipped when the field or its form is missing.
            @Override public void afterTextChanged(Editable text) {
                // update field value
                String value = text.toString().trim();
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
            // A present "keyboard" key must map to a non-null value, because a switch on a null
            // String throws. "numbers" and "date" overwrite the type, including any password flag,
            // while "url" and "email" add their variation to it, and other values keep it.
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
        // setText triggers afterTextChanged, so syncing in the field value also stores its trimmed
        // form back into the form.
        if (doValueSync) {
            this.valueLbl.setText(field.value);
        }
    }

}
