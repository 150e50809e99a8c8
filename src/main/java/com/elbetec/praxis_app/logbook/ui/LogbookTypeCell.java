/*
 * Builds a one-row list cell for choosing a type, with a flexible black name label beside a 32dp
 * camera-style icon label. setText changes the name, and setChecked changes only the icon text,
 * never its style.
 */
package com.elbetec.praxis_app.logbook.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class LogbookTypeCell extends CellWithMargin {

    private TextLabel nameLbl;
    private TextLabel iconLbl;


    public LogbookTypeCell(Context context)
    {
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        nameLbl = new TextLabel(context);
        contLo.appendChild(nameLbl);
        nameLbl.setFlex(1);
        nameLbl.applyStyles("label.black");


        iconLbl = new TextLabel(context);
        contLo.appendChild(iconLbl);
        iconLbl.setWidth(DisplayUtils.dpToPxInt(32));
        iconLbl.setHeight(DisplayUtils.dpToPxInt(32));
        // The icon is 32dp high, but -5dp top and bottom margins make it count as 22dp toward the
        // row height. The +10/-10 horizontal pair shifts it 10dp to the right.
        iconLbl.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(-5));
        iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-10));
        iconLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
        iconLbl.applyStyles("label.iconCamera.bigIcon.darkColored");
        iconLbl.setLabelText("");
    }


    public void setChecked(Boolean isChecked)
    {
        // A null Boolean throws NullPointerException on unboxing here.
        if(isChecked)
        {
            iconLbl.setLabelText("");
        } else
        {
            iconLbl.setLabelText("");
        }
    }


    public void setText(String text)
    {
        nameLbl.setLabelText(text);
        nameLbl.dirty();
    }

}
