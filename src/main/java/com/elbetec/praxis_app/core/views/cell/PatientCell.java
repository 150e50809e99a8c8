/*
 * Builds a list cell row with the name and a date line stacked on the left and a fixed 32 dp icon
 * label on the right, whose glyph setChecked shows or clears. The icon starts with its glyph set,
 * so a new cell shows as checked until setChecked(false) is called.
 */
package com.elbetec.praxis_app.core.views.cell;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class PatientCell extends CellWithMargin {

    private TextLabel nameLbl;
    private TextLabel dateLbl;
    private TextLabel iconLbl;

    public PatientCell(Context context) {
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        LayoutNode lo = new LayoutNode();
        lo.setFlex(1);
        lo.setFlexDirection(YogaFlexDirection.COLUMN);
        lo.setAlignItems(YogaAlign.STRETCH);
        contLo.appendChild(lo);

        nameLbl = new TextLabel(context);
        lo.appendChild(nameLbl);
        nameLbl.applyStyles("label.black");

        dateLbl = new TextLabel(context);
        lo.appendChild(dateLbl);
        dateLbl.applyStyles("label.date");

        iconLbl = new TextLabel(context);
        contLo.appendChild(iconLbl);

        iconLbl.setWidth(DisplayUtils.dpToPxInt(32));
        iconLbl.setHeight(DisplayUtils.dpToPxInt(32));
        // Negative vertical and right margins let the icon overhang its slot instead of adding to
        // the row height.
        iconLbl.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(-5));
        iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-10));
        iconLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
        iconLbl.applyStyles("label.iconCamera.bigIcon.darkColored");
        iconLbl.setLabelText("\ue81d");

    }

    /**
     * A null argument throws on unboxing. An empty string keeps the fixed-size label in place but
     * blank, so the row layout does not shift.
     */
    public void setChecked(Boolean checked) {
        if (checked) {
            iconLbl.setLabelText("\ue81d");
        } else {
            iconLbl.setLabelText("");
        }
    }

    public void setDate(String s) {
        dateLbl.setLabelText(s);
        // dirty makes Yoga remeasure the label for the new text.
        dateLbl.dirty();
    }

    public void setText(String s) {
        nameLbl.setLabelText(s);
        nameLbl.dirty();
    }

}
