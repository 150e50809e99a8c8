/*
 * Draws one selectable list row: a name label that takes all spare width on the left and a
 * fixed-size icon label on the right, whose visibility marks the row as checked. CheckableListInfo
 * creates the cell and, on each bind, passes it a name through setName and the checked flag
 * through markActive.
 */
package com.elbetec.praxis_app.form.control.list;

import android.content.Context;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class CheckableCell extends CellWithMargin {
    private static final String TAG = "Ycell";

    public TextLabel nameLbl;

    public TextLabel iconLbl;

    public CheckableCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);

        nameLbl = new TextLabel(context);
        nameLbl.applyStyles("label.black");
        nameLbl.setFlex(1);

        contLo.appendChild(nameLbl);

        iconLbl = new TextLabel(context);
        iconLbl.applyStyles("label.iconCamera.bigIcon.darkColored");

        iconLbl.setLabelText("\ue81d");
        iconLbl.setWidth(DisplayUtils.dpToPxInt(32));
        iconLbl.setHeight(DisplayUtils.dpToPxInt(32));
        // The -5 dp vertical and right margins pull the 32 dp icon box outward by 5 dp on those
        // edges.
        iconLbl.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(-5));
        iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-5));
        contLo.appendChild(iconLbl);
    }

    public void markActive(Boolean active){
        if (active) {
            iconLbl.show();
        } else {
            iconLbl.hide();
        }
    }

    public void setName(String name) {
        nameLbl.setLabelText(name);
        nameLbl.dirty();
    }
}
