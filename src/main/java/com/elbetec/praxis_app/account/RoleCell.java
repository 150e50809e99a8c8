/*
 * List row with a stretching name label and a fixed-width icon label on its right, centered in one
 * row. setChecked swaps the icon glyph and style between the checked and unchecked forms, and the
 * constructor starts the row unchecked.
 */
package com.elbetec.praxis_app.account;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class RoleCell extends CellWithMargin {

    private TextLabel nameLbl;
    private TextLabel iconLbl;

    public RoleCell(Context context) {
        super(context);
        // configure container
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);
        // add label
        nameLbl = new TextLabel(context);
        contLo.appendChild(nameLbl);
        nameLbl.applyStyles("label.black");
        // Flex 1 lets the name take all the width the 32dp icon leaves.
        nameLbl.setFlex(1);
        // add icon label
        iconLbl = new TextLabel(context);
        contLo.appendChild(iconLbl);
        // apply yoga dims
        iconLbl.setWidth(DisplayUtils.dpToPxInt(32));
        // Negative margins pull the icon outward by 5dp above and below and 10dp to the right; the
        // left margin keeps it 10dp from the name.
        iconLbl.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(-5));
        iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-10));
        iconLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
        iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
        iconLbl.setLabelText("\ue835");
    }

    /**
     * aBoolean must be non-null, since it is unboxed; false restores the glyph and style the
     * constructor set.
     */
    public void setChecked(Boolean aBoolean) {
        if (aBoolean) {
            iconLbl.setLabelText("\ue834");
            iconLbl.applyStyles("label.iconMaterial.bigIcon.darkColored");
        } else {
            iconLbl.setLabelText("\ue835");
            iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
        }
    }

    public void setText(String text) {
        nameLbl.setLabelText(text);
        // Marks the label for a new layout pass, since new text can change its measured size.
        nameLbl.dirty();
    }
}
