/*
 * A list row with a date above a gray time text on the left and a colored icon text on the right.
 * setData fills all three labels and sets the icon color each time it is called.
 */
package com.elbetec.praxis_app.lzd.schlaf.ui;

import android.content.Context;
import android.util.Log;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class EventCell extends CellWithMargin {

    private TextLabel dateLbl;
    private TextLabel timeLbl;
    private TextLabel iconLbl;

    public EventCell(Context context) {
        super(context);
        // Row direction with centered alignment keeps the icon vertically centered beside the two
        // text lines.
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        LayoutNode textColumn = new LayoutNode();
        contLo.appendChild(textColumn);
        textColumn.setFlexDirection(YogaFlexDirection.COLUMN);
        textColumn.setAlignItems(YogaAlign.STRETCH);
        textColumn.setFlex(1);
        textColumn.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(-2));

        dateLbl = new TextLabel(getContext());
        dateLbl.applyStyles("label.black");
        textColumn.appendChild(dateLbl);

        timeLbl = new TextLabel(getContext());
        timeLbl.applyStyles("label.gray");
        textColumn.appendChild(timeLbl);


        // The icon text is added after the flexible text column, so it stays at the right edge at
        // a fixed 32 dp width.
        iconLbl = new TextLabel(getContext());
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.iconCamera.bigIcon.darkColored");
        iconLbl.setWidth(DisplayUtils.dpToPxInt(32));

        iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-3));
        iconLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
    }

    /**
     * color is applied straight to the icon's TextView as a packed color int, replacing the color
     * set by the style.
     */
    public void setData(String dateStr, String timeStr, String event, int color) {
        Log.d("EventCell", "Im setData");
        dateLbl.setLabelText(dateStr);
        timeLbl.setLabelText(timeStr);
        iconLbl.setLabelText(event);
        iconLbl.getTextView().setTextColor(color);
    }
}
