/*
 * A list row with a name label that takes the remaining width and a 32 dp icon label to its right;
 * setChecked shows or clears the icon glyph, and setText replaces the name.
 */
package com.elbetec.praxis_app.messages.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class CalendarCell extends CellWithMargin {

    private TextLabel nameLbl;

    private TextLabel iconLbl;

    public CalendarCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        nameLbl = new TextLabel(context);
        contLo.appendChild(nameLbl);
        nameLbl.applyStyles("label.black");
        nameLbl.setFlex(1);

        iconLbl = new TextLabel(context);
        contLo.appendChild(iconLbl);

        iconLbl.setWidth(DisplayUtils.dpToPxInt(32));
        iconLbl.setHeight(DisplayUtils.dpToPxInt(32));
        // The negative vertical and right margins let the 32 dp icon reach 5 dp past the row's top
        // and bottom and 10 dp past its right edge, while the left margin keeps 10 dp between icon
        // and name.
        iconLbl.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(-5));
        iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-10));
        iconLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));

        iconLbl.applyStyles("label.iconCamera.bigIcon.darkColored");

        // New cells start with the glyph set, the same state that setChecked(true) gives.
        iconLbl.setLabelText("\uE81D");
    }

    public void setChecked(Boolean flag){

        if(flag){
            iconLbl.setLabelText("\uE81D");
        }
        else{
            iconLbl.setLabelText("");
        }
    }

    public void setText(String text){
        nameLbl.setLabelText(text);
        // Marks the label for a new Yoga measurement, since the new text can change its size.
        nameLbl.dirty();
    }
}
