/*
 * Renders a text field as a caption above an input that sits in a GrowingTextViewContainer with a
 * 1dp themed left border. Each edit first lets the container adjust its height and then writes the
 * trimmed text into the form under the field's name. applyField sets the caption from the field's
 * raw title and, on a value sync, copies the field value into the input.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.ui.formrenderer.LeftBorderDrawable;
import com.elbetec.praxis_app.ui.formrenderer.form.GrowingTextViewContainer;

import app.form.Field2;
import app.form.Form2;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;
import app.form.layout.ThemeManager;

public class TextView extends FieldView {
    private final EditText valueLbl;
    private final TextLabel captionLbl;

    public TextView(Field2 field, Context context) {
        super(field, context);

        // general layout
        LayoutNode node = new LayoutNode(context);
        node.view.setBackgroundColor(Color.WHITE);
        node.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        node.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
        node.setFlexDirection(YogaFlexDirection.COLUMN);
        node.setAlignItems(YogaAlign.STRETCH);
        appendChild(node);

        // caption
        this.captionLbl = new TextLabel(context);
        this.captionLbl.applyStyles("label.black");
        this.captionLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(8));
        node.appendChild(this.captionLbl);

        // The container supplies the EditText, and adjustFieldHeight resizes the input as text is
        // entered.
        GrowingTextViewContainer tvContainer = new GrowingTextViewContainer(context);
        LayoutNode textAreaNode = new LayoutNode(tvContainer);
        textAreaNode.setPadding(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
        // The border width and colour are set on the drawable before it becomes the node's
        // background; the colour is looked up in the theme under "leftbordergray" with
        // "background".
        LeftBorderDrawable border = new LeftBorderDrawable();
        textAreaNode.setMinHeight(DisplayUtils.dpToPxInt(30));
        border.borderWidth = DisplayUtils.dpToPxInt(1);
        border.borderColor = ThemeManager.getInstance2().getColor2("leftbordergray","background");
        textAreaNode.view.setBackground(border);
        node.appendChild(textAreaNode);

        // value input
        this.valueLbl = tvContainer.getValueView();
        this.valueLbl.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable text) {
                // update field value
                String value = text.toString().trim();
                // Height is adjusted before the null checks, so the input resizes even when no
                // field or form is attached.
                tvContainer.adjustFieldHeight();
                Field2 field = getField(); if (field==null) return;
                Form2 form = field.getForm(); if (form==null) return;
                form.setValue(field.name, value);
            }
        });

        // error label
        createErrorBlock(context);
    }

    @Override
    public void applyField(boolean fullsync, boolean doValueSync) {
        super.applyField(fullsync, doValueSync);
        Field2 field = getField(); if (field==null) return;
        // Uses field.title directly rather than getNiceTitle as the other field views do.
        this.captionLbl.setLabelText(field.title);
        this.captionLbl.dirty();
        // value
        if (doValueSync) {
            this.valueLbl.setText(field.value);
        }
    }

}
