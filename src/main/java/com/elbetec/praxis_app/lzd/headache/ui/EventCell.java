/*
 * Builds a list row once in the constructor and refills it per event in setData. The row's
 * container sets a flexible text column beside a fixed-width icon label. setData may run again and
 * again on a reused cell, so it sets every label each time and marks each label dirty.
 */
package com.elbetec.praxis_app.lzd.headache.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

/**
 * Row for one headache event: date and duration stacked on the left, the intensity icon on the right.
 */
public class EventCell extends CellWithMargin {

    private TextLabel dateLbl;
    private TextLabel durationLbl;
    private TextLabel iconLbl;

    public EventCell(Context context) {
        super(context);
        // contLo comes from CellWithMargin. A row direction with centered items keeps the icon
        // vertically centered against the two stacked text lines.
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        LayoutNode textColumn = new LayoutNode();
        contLo.appendChild(textColumn);
        textColumn.setFlexDirection(YogaFlexDirection.COLUMN);
        textColumn.setAlignItems(YogaAlign.STRETCH);
        // Flex 1 lets the text column take all width left after the icon and its margin, which
        // keeps the icon at the right edge.
        textColumn.setFlex(1);

        dateLbl = new TextLabel(getContext());
        dateLbl.applyStyles("label.black");
        textColumn.appendChild(dateLbl);

        durationLbl = new TextLabel(getContext());
        durationLbl.applyStyles("label.gray");
        textColumn.appendChild(durationLbl);

        iconLbl = new TextLabel(getContext());
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.iconCamera.bigIcon");
        // A fixed 32 dp width keeps the icons aligned from row to row, whatever glyph is shown.
        iconLbl.setWidth(DisplayUtils.dpToPxInt(32));
        iconLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
    }

    /**
     * icon is the intensity glyph, drawn in color.
     */
    public void setData(String date, String duration, String icon, int color) {
        dateLbl.setLabelText(date);
        durationLbl.setLabelText(duration);
        iconLbl.setLabelText(icon);
        iconLbl.getTextView().setTextColor(color);

        // Changing text does not re-measure the layout nodes. Marking each label dirty makes the
        // next layout pass size it for its new text.
        dateLbl.dirty();
        durationLbl.dirty();
        iconLbl.dirty();
    }
}
