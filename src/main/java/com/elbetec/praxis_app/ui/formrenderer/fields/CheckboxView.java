/*
 * Multi-select field: one toggle row per option, under an optional title, separator line and
 * subtitle. A row click toggles that row, applies two exclusion rules, and writes all active keys
 * back to the form as one string in List.toString form, such as "[a, b]". applyField reads that
 * string back by stripping the brackets and splitting on ", ", so both methods must keep the same
 * format. Rows follow the iteration order of the options map, which is also the order of keys in
 * the stored value.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutHost;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;
import app.form.Field2;
import app.form.element.OptionListElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckboxView extends FieldView {
    private final static String TAG = "CheckboxView:";

    private final List<CheckboxViewRow> rows = new ArrayList<>();
    private final TextLabel captionLbl;
    private final TextLabel subcaptionLbl;
    /**
     * Separator under the title; it is shown and hidden together with the title.
     */
    private final LayoutNode grayLine;

    public CheckboxView(Field2 field, Context context) {
        super(field, context);

        Log.d(TAG, "draw CheckboxView");

        setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(4));

        LayoutNode container = new LayoutNode(context);
        container.view.setBackgroundColor(Color.WHITE);
        container.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        container.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(16));
        container.setFlexDirection(YogaFlexDirection.COLUMN);
        container.setAlignItems(YogaAlign.STRETCH);
        appendChild(container);

        // title (we hide if empty)
        this.captionLbl = new TextLabel(context);
        this.captionLbl.applyStyles("label.black");
        this.captionLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(8));
        container.appendChild(this.captionLbl);

        // subtitle (we hide if empty)
        this.subcaptionLbl = new TextLabel(context);
        this.subcaptionLbl.applyStyles("label.darkGray");
        this.subcaptionLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(8));
        container.appendChild(this.subcaptionLbl);

        // and the group line
        this.grayLine = new LayoutNode(context);
        this.grayLine.setHeight(DisplayUtils.dpToPxInt(1));
        this.grayLine.applyStyles(".lightGrayBackground");
        this.grayLine.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(5));
        container.appendChild(this.grayLine);

        // listen to clicks to handle state
        final View.OnClickListener onClickListener = view -> onRowClicked(view);

        // setup rows depending on options
        if (field instanceof OptionListElement) {
            for (Map.Entry<String, String> entry : ((OptionListElement) field).options.entrySet()) {
                String code = entry.getKey();
                String description = entry.getValue();

                CheckboxViewRow row = new CheckboxViewRow(code, description, context);
                row.getButton().setOnClickListener(onClickListener);
                this.rows.add(row);
                container.appendChild(row);
            }
        }

        createErrorBlock(context);
    }

    private void onRowClicked(View view) {
        // hide the keyboard and drop focus first
        Activity activity = (Activity) view.getContext();
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
            focusedView.clearFocus();
        }

        // Only clicks whose view hosts a CheckboxViewRow are handled; any other click is ignored.
        if (view instanceof LayoutHost) {
            LayoutNode ln = ((LayoutHost) view).getLayout();
            if (ln instanceof CheckboxViewRow) {
                CheckboxViewRow row = (CheckboxViewRow) ln;

                // toggle active state
                row.setActive(!row.isActive);
                // Activating a key that contains "excl" clears every row and then re-activates
                // this one, so it ends up the only active row. Example: rows "y1", "n", "excl";
                // with "y1" and "n" active, clicking "excl" leaves only "excl" active.
                if (row.isActive && row.key.contains("excl")) {
                    // selected excl, so all disable
                    for (CheckboxViewRow others : this.rows) {
                        others.setActive(false);
                    }
                    // again, set new state
                    row.setActive(true);
                }
                // Activating a key that contains the letter "y" clears only the rows whose keys
                // contain "excl"; other active rows stay. Example: with "excl" active, clicking
                // "y1" stores "[y1]".
                if (row.isActive && row.key.contains("y")) {
                    // selected yes, then disable all excl
                    for (CheckboxViewRow others : this.rows) {
                        if (others.key.contains("excl")) {
                            others.setActive(false);
                        }
                    }
                }

                // update value by collecting all selected keys
                List<String> selectedValues = new ArrayList<>();
                // Keys are collected in row order, not click order, so clicking "n" and then "y1"
                // still stores "[y1, n]".
                for (int i = 0; i < this.rows.size(); i++) {
                    if (this.rows.get(i).isActive) {
                        selectedValues.add(this.rows.get(i).key);
                    }
                }
                // When no row is active an empty string is stored rather than "[]".
                if (selectedValues.size() != 0) {
                    getField().getForm().setValue(getField().name, selectedValues.toString());
                } else {
                    getField().getForm().setValue(getField().name, "");
                }
                Log.d(TAG, "CheckboxView: " + selectedValues.toString());
            }
        }
    }

    @Override
    public void applyField(boolean reset, boolean reload) {
        super.applyField(reset, reload);

        Field2 field = getField();
        if (field == null) {
            return;
        }

        // Title and subtitle visibility is refreshed on every call, not only on reload.
        if (!field.title.isEmpty()) {
            this.captionLbl.setDisplay(YogaDisplay.FLEX);
            this.grayLine.setDisplay(YogaDisplay.FLEX);
            this.captionLbl.setLabelText(field.getNiceTitle());
            this.captionLbl.dirty();
        } else {
            this.captionLbl.setDisplay(YogaDisplay.NONE);
            this.grayLine.setDisplay(YogaDisplay.NONE);
        }

        if (!field.subtitle.isEmpty()) {
            this.subcaptionLbl.setDisplay(YogaDisplay.FLEX);
            this.subcaptionLbl.setLabelText(field.subtitle);
            this.subcaptionLbl.dirty();
        } else {
            this.subcaptionLbl.setDisplay(YogaDisplay.NONE);
        }

        // Row states are rebuilt from the value only on reload: all rows are cleared, then each
        // stored key is re-activated.
        if (reload && field instanceof OptionListElement) {
            // set all to false
            for (CheckboxViewRow other : this.rows) {
                other.setActive(false);
            }

            // enable all that have keys for value
            if (field.value.length() > 2) {
                String inner = field.value.substring(1, field.value.length() - 1);
                String[] keys = inner.split(", ");
                for (String key : keys) {
                    CheckboxViewRow row = getRow(key);
                    // Keys without a matching row are skipped.
                    if (row != null) {
                        row.setActive(true);
                    }
                }
            }
        }

    }

    /**
     * Linear search by exact key; returns null when no row has that key.
     */
    public CheckboxViewRow getRow(String key) {
        for (CheckboxViewRow row : this.rows) {
            if (row.key.equals(key)) {
                return row;
            }
        }
        return null;
    }
}
