/*
 * Builds a list cell in the Yoga layout contLo that it inherits from CellWithMargin. The row holds
 * a flexible column with two labels, a right-aligned column with two labels and a fixed-width icon
 * label. All labels are created and placed once in the constructor. setData only swaps texts and
 * colors, so one cell can be reused for any reading. The color given to setData tints the
 * percentage and the icon together, and every label is then marked dirty so the layout measures
 * its new text.
 */
package com.elbetec.praxis_app.lzd.asthma.ui;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

/**
 * Row for one peak flow reading: date and time of day on the left, the value and its percentage
 * of the best value on the right, then the trend icon in the traffic light color.
 */
public class EventCell extends CellWithMargin {

    private TextLabel dateLbl;
    private TextLabel timeLbl;
    private TextLabel valueLbl;
    private TextLabel percentLbl;
    private TextLabel iconLbl;

    public EventCell(Context context) {
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        LayoutNode textColumn = new LayoutNode();
        contLo.appendChild(textColumn);
        textColumn.setFlexDirection(YogaFlexDirection.COLUMN);
        textColumn.setAlignItems(YogaAlign.STRETCH);
        // Flex 1 makes this column take the width that the value column and the 32 dp icon leave,
        // which keeps both of them at the right edge.
        textColumn.setFlex(1);

        dateLbl = new TextLabel(getContext());
        dateLbl.applyStyles("label.black");
        textColumn.appendChild(dateLbl);

        timeLbl = new TextLabel(getContext());
        timeLbl.applyStyles("label.gray");
        textColumn.appendChild(timeLbl);

        LayoutNode valueColumn = new LayoutNode();
        contLo.appendChild(valueColumn);
        valueColumn.setFlexDirection(YogaFlexDirection.COLUMN);
        // FLEX_END lines the value and the percentage up on the column's right side.
        valueColumn.setAlignItems(YogaAlign.FLEX_END);

        valueLbl = new TextLabel(getContext());
        valueLbl.applyStyles("label.black.rightAligned");
        valueColumn.appendChild(valueLbl);

        percentLbl = new TextLabel(getContext());
        percentLbl.applyStyles("label.rightAligned");
        valueColumn.appendChild(percentLbl);

        iconLbl = new TextLabel(getContext());
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.bigIcon");
        iconLbl.setWidth(DisplayUtils.dpToPxInt(32));
        // The 10 dp left margin keeps the icon apart from the value column.
        iconLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
    }

    /**
     * color is a "#rrggbb" string; the percentage and the icon are drawn in it.
     */
    public void setData(String date, String time, String value, String percent, String icon, String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. Because
        // this runs before any label is touched, a bad color leaves the cell showing its previous
        // data unchanged.
        int textColor = Color.parseColor(color);

        dateLbl.setLabelText(date);
        timeLbl.setLabelText(time);
        valueLbl.setLabelText(value);
        percentLbl.setLabelText(percent);
        percentLbl.getTextView().setTextColor(textColor);
        iconLbl.setLabelText(icon);
        iconLbl.getTextView().setTextColor(textColor);

        // Marking each label dirty after all texts are set makes the layout measure every label
        // again, since new text can change its size.
        dateLbl.dirty();
        timeLbl.dirty();
        valueLbl.dirty();
        percentLbl.dirty();
        iconLbl.dirty();
    }
}
