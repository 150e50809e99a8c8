/*
 * Lays out one group of form fields as a vertical list inside a scrolling node and passes
 * visibility and error updates to each field view. The constructor wraps a column pane in a
 * ScrollView-backed node and adds one FieldView per field, in list order. The update methods loop
 * over the pane's children, update those that are FieldViews, then apply the changes to the pane's
 * children once.
 */
package com.elbetec.praxis_app.ui.formrenderer.form;

import android.content.Context;
import android.util.Log;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.ui.formrenderer.fields.FieldView;

import app.form.Field2;
import app.form.FieldGroup;
import app.form.FormRenderer;
import app.form.layout.LayoutNode;

import java.util.List;

public class FieldGroupBlock extends LayoutNode implements FormRenderer.VisibilityAware, FormRenderer.ErrorMarkable {

    /**
     * Stays empty when the block is built from a bare field list.
     */
    public String name = "";
    /**
     * Column of field views; updates go through its children, because this node's own direct child
     * is the scroll node.
     */
    private LayoutNode pane;


    public FieldGroupBlock(FieldGroup group, Context context) {
        this(group.fields, context);
        this.name = group.name;
    }

    public FieldGroupBlock(List<Field2> fields, Context context) {
        super(context);

        // The scroll node flexes to fill this block, so fields taller than the block scroll
        // instead of overflowing.
        LayoutNode scrollPane = new LayoutNode(new ScrollView(context));
        scrollPane.setFlex(1);
        scrollPane.setOverflow(YogaOverflow.SCROLL);
        this.appendChild(scrollPane);

        pane = new LayoutNode(context);
        pane.setFlexDirection(YogaFlexDirection.COLUMN);
        pane.setAlignItems(YogaAlign.STRETCH);

        scrollPane.appendChild(pane);

        for (Field2 field : fields) {
            /** Add all fields to pane **/
            pane.appendChild(FieldView.create(field, context));
        }
    }

    @Override
    public void applyFieldsVisibility() {
        applyFields(false, false);
    }

    /**
     * markErrors passes showErrors as true, and applyFieldsVisibility passes false for both flags;
     * forceHide is handed to each field unchanged.
     */
    public void applyFields(boolean showErrors, boolean forceHide) {
        for (LayoutNode n : pane.getChildren()) {
            if (n instanceof FieldView) {

                FieldView view = (FieldView) n;
                view.applyField(showErrors, forceHide);
            }
        }
        // Runs once after all fields are updated, not once per field.
        pane.applyToChildren();
    }

    @Override
    public void clearErrrors() {
        for (LayoutNode _n : pane.getChildren()) {
            if (_n instanceof FieldView) {
                FieldView n = (FieldView) _n;
                n.clearErrors();
            }
        }
        pane.applyToChildren();
    }

    @Override
    public void markErrors() {
        Log.d("frm:", "marking errors!");
        applyFields(true, false);
    }
}
