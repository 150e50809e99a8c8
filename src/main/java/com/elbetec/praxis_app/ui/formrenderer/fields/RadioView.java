/*
 * Renders a form field as a captioned list of radio rows, one per entry of the field's options map
 * when the field is a TextInputElement, followed by an error block. A click on a row hides the
 * soft keyboard, marks only that row active and writes the row's key into the form under the
 * field's name. applyField works the other way: it refreshes the caption and subtitle and, on a
 * value sync for type "radio", re-marks the row whose key equals the field value. The rows list is
 * the state that both paths share.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.chat.views.flyout.Y42Button;

import de.elbetec.libs.common.AppHelper;

import app.form.Field2;
import app.form.element.TextInputElement;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutHost;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RadioView extends FieldView {
    private final TextLabel captionLbl;
    private final TextLabel subcaptionLbl;
    /**
     * Holds every row in the order the options map iterated them; both click handling and value
     * sync clear and set selection through this list.
     */
    private final List<RadioViewRow> rows = new ArrayList<>();

    public RadioView(Field2 field, Context context) {
        super(field, context);

        // general layout
        this.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(4));

        LayoutNode node = new LayoutNode(context);
        node.view.setBackgroundColor(Color.WHITE);
        node.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        node.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(16));
        node.setFlexDirection(YogaFlexDirection.COLUMN);
        node.setAlignItems(YogaAlign.STRETCH);
        appendChild(node);

        // caption
        this.captionLbl = new TextLabel(context);
        this.captionLbl.applyStyles("label.black");
        this.captionLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(8));
        node.appendChild(this.captionLbl);

        // sub caption
        this.subcaptionLbl = new TextLabel(context);
        this.subcaptionLbl.applyStyles("label.darkGray");
        this.subcaptionLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(8));
        node.appendChild(this.subcaptionLbl);

        // When the "infoactivity" property is present, its value is taken as a fully qualified
        // activity class name and an info button is added that launches that class.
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
                    // Class.forName resolves the class only at click time, so a wrong name fails
                    // per click rather than at construction.
                    i = new Intent(context, Class.forName(className));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.d("class name: ", "not found");
                }
                // When the class was not found, i stays null and the click only logs.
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

        // rows
        View.OnClickListener onClickListener = v -> onRowClicked(v);
        // Only TextInputElement fields supply options, so any other field type gets a caption with
        // no rows.
        if (field instanceof TextInputElement){
            TextInputElement radioField = (TextInputElement)field;
            for (Map.Entry<String, String> entry : radioField.options.entrySet()) {
                String radioKey = entry.getKey();
                String radioVal = entry.getValue();

                RadioViewRow row = new RadioViewRow(radioKey, radioVal, context);
                // The listener goes on the row's button view rather than on the row node, so
                // onRowClicked receives that button as v.
                row.getButton().setOnClickListener(onClickListener);
                this.rows.add(row);
                node.appendChild(row);
            }
        }

        // error label
        createErrorBlock(context);
    }

    /**
     * Radio clicks can arrive while a text field elsewhere in the form still has focus, so the
     * keyboard is hidden and focus cleared before the selection changes.
     */
    private void onRowClicked(View v) {
        // hide keyboard
        Activity activity = (Activity)v.getContext();
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Uses this field view's own window token, which shares a window with the focused
            // view, and passes 0 for no hide flags.
            imm.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
            view.clearFocus();
        }

        // set selected radio value
        if ( v instanceof LayoutHost) {
            LayoutNode node = ((LayoutHost)v).getLayout();
            if (node instanceof RadioViewRow) {
                // deselect all rows
                for (RadioViewRow row : this.rows) {
                    row.setActive(false);
                }
                // select clicked row
                RadioViewRow clickedRow = (RadioViewRow)node;
                clickedRow.setActive(true);
                // Stores the option key, not its display value, so the form value matches the keys
                // that getRow compares in applyField.
                getField().getForm().setValue(getField().name, clickedRow.key);
            }
        }
    }

    @Override
    public void applyField(boolean fullsync, boolean doValueSync) {
        super.applyField(fullsync, doValueSync);
        Field2 field = getField(); if (field==null) return;
        this.captionLbl.setLabelText(field.getNiceTitle());
        this.captionLbl.dirty();
        if (!field.subtitle.isEmpty()) {
            this.subcaptionLbl.setDisplay(YogaDisplay.FLEX);
            this.subcaptionLbl.setLabelText(field.subtitle);
            this.subcaptionLbl.dirty();
        } else {
            this.subcaptionLbl.setDisplay(YogaDisplay.NONE);
        }
        // Selection is resynced only when the caller asks for a value sync and the field type is
        // exactly "radio".
        if (doValueSync && field.type.equals("radio")) {
            for(RadioViewRow row: this.rows) {
                row.setActive(false);
            }
            // With a null or unknown value getRow returns null, so every row stays inactive.
            RadioViewRow activeRow = this.getRow(field.value);
            if (activeRow!=null) activeRow.setActive(true);
        }
    }

    /**
     * Linear scan that returns the first row whose key equals rowKey, or null when none matches; a
     * null rowKey never matches because equals is called on the row's key.
     */
    public RadioViewRow getRow(String rowKey) {
        for(RadioViewRow row: this.rows) {
            if (!row.key.equals(rowKey)) continue;
            return row;
        }
        return null;
    }

}
