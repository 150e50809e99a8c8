/*
 * Builds a list row once in the constructor and refills it per event in setData. The left column
 * stacks three labels and the right side holds a fixed-width icon label. The time and plan lines
 * go through setLine, which hides a line when it has no text. Because cells are reused, each call
 * must set every line again, including empty ones, or an earlier row's text and visibility would
 * remain.
 */
package com.elbetec.praxis_app.lzd.stomachache.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

/**
 * Row for one stomachache event: date, time and medication note stacked on the left, the intensity
 * icon on the right. Lines without text are hidden.
 */
public class EventCell extends CellWithMargin {

    private TextLabel dateLbl;
    private TextLabel timeLbl;
    private TextLabel planLbl;
    private TextLabel iconLbl;

    public EventCell(Context context) {
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        LayoutNode textColumn = new LayoutNode();
        contLo.appendChild(textColumn);
        textColumn.setFlexDirection(YogaFlexDirection.COLUMN);
        textColumn.setAlignItems(YogaAlign.STRETCH);
        // Flex 1 gives the text column all the width left after the icon and its margin.
        textColumn.setFlex(1);

        dateLbl = new TextLabel(getContext());
        dateLbl.applyStyles("label.black");
        textColumn.appendChild(dateLbl);

        timeLbl = new TextLabel(getContext());
        timeLbl.applyStyles("label.gray");
        textColumn.appendChild(timeLbl);

        planLbl = new TextLabel(getContext());
        planLbl.applyStyles("label.gray");
        textColumn.appendChild(planLbl);

        iconLbl = new TextLabel(getContext());
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.iconCamera.bigIcon");
        iconLbl.setWidth(DisplayUtils.dpToPxInt(32));
        iconLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
    }

    /**
     * Only the date and icon are marked dirty here, because setLine already marks the two optional
     * lines.
     */
    public void setData(String date, String time, String planText, String icon, int color) {
        dateLbl.setLabelText(date);
        // A null or empty time hides its line, so the plan note moves up beneath the date.
        setLine(timeLbl, time);
        setLine(planLbl, planText);
        iconLbl.setLabelText(icon);
        iconLbl.getTextView().setTextColor(color);

        dateLbl.dirty();
        iconLbl.dirty();
    }

    private void setLine(TextLabel label, String text) {
        // Null and an empty string are treated alike.
        boolean empty = text == null || text.isEmpty();
        // The text is cleared even when the line is hidden, so a reused cell keeps no stale text.
        label.setLabelText(empty ? "" : text);
        // Display NONE removes the label from the layout entirely, leaving no gap. FLEX brings it
        // back when a later event has text.
        label.setDisplay(empty ? YogaDisplay.NONE : YogaDisplay.FLEX);
        label.dirty();
    }
}
