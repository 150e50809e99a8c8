/*
 * Builds a one-row list cell with a flexible black caption and a 32dp icon on the right. The icon
 * glyph is fixed in the constructor, so only the caption changes afterwards, through setCaption.
 */
package com.elbetec.praxis_app.lzd;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class LZD_AddLogbookCell extends CellWithMargin {

    private TextLabel captionLbl;
    private TextLabel iconLbl;


    public LZD_AddLogbookCell(Context context)
    {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        captionLbl = new TextLabel(context);
        contLo.appendChild(captionLbl);
        captionLbl.applyStyles("label.black");
        // Flex 1 gives the caption whatever width the icon and its margins leave.
        captionLbl.setFlex(1);



        iconLbl = new TextLabel(context);
        contLo.appendChild(iconLbl);
        iconLbl.setWidth(DisplayUtils.dpToPxInt(32));
        // The -1dp vertical margins let the icon overhang the row slightly. The +10 left and -10
        // right pair shifts it 10dp toward the right edge.
        iconLbl.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(-1));
        iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-10));
        iconLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
        iconLbl.applyStyles("label.icon.bigIcon.darkColored");
        iconLbl.setLabelText("");

    }


    public void setCaption(String caption)
    {
        captionLbl.setLabelText(caption);
    }


}
