/*
 * Builds a white pressable bar in Yoga flex layout: a flexible two-line text column followed by a
 * fixed-width arrow label. The labels are created and styled in the constructor but only placed
 * into the layout tree in onAttachToLayout, so they appear once the view is attached. setLabels
 * can change both texts at any time afterwards. onDown and onUp dim the bar while it is pressed.
 */
package com.elbetec.praxis_app.lzd.asthma.ui;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.PressableView;
import app.form.layout.TextLabel;

/**
 * The best value bar above the asthma list: the current best value as header, the patient's name
 * below it, and an arrow. A tap opens the best value screen.
 */
public class AsthmaPFButton extends PressableView {

    private TextLabel headerLbl;
    private TextLabel subtitleLbl;
    private TextLabel arrowLbl;

    public AsthmaPFButton(Context context) {
        super(context);

        setBackgroundColor(Color.WHITE);

        headerLbl = new TextLabel(getContext());
        headerLbl.applyStyles("label.black");

        subtitleLbl = new TextLabel(getContext());
        subtitleLbl.applyStyles("label.gray");

        arrowLbl = new TextLabel(getContext());
        arrowLbl.applyStyles("label.icon.gray");
        arrowLbl.setLabelText("\ue315");
    }

    @Override
    public void onAttachToLayout() {
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);
        layout.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
        layout.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));

        LayoutNode textColumn = new LayoutNode();
        layout.appendChild(textColumn);
        textColumn.setFlexDirection(YogaFlexDirection.COLUMN);
        textColumn.setAlignItems(YogaAlign.STRETCH);
        // Flex 1 gives the text column all width the 24 dp arrow leaves, so the arrow sits at the
        // right edge.
        textColumn.setFlex(1);
        textColumn.appendChild(headerLbl);
        textColumn.appendChild(subtitleLbl);

        layout.appendChild(arrowLbl);
        arrowLbl.setWidth(DisplayUtils.dpToPxInt(24));
    }

    @Override
    public void onDown() {
        // 80% opacity while pressed; onUp restores full opacity.
        setAlpha(0.8f);
    }

    @Override
    public void onUp() {
        setAlpha(1f);
    }

    public void setLabels(String header, String subtitle) {
        headerLbl.setLabelText(header);
        // Each label is marked dirty after its text changes so the layout measures the new text
        // again.
        headerLbl.dirty();
        subtitleLbl.setLabelText(subtitle);
        subtitleLbl.dirty();
    }
}
