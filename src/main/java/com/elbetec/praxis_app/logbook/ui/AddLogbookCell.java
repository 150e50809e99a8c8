/*
 * Builds a single-row list cell with a flexible white text label on the left and a fixed 24dp icon
 * label on the right, on the ".darkHlBar" style. Callers fill it through setText and setIcon after
 * construction.
 */
package com.elbetec.praxis_app.logbook.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.ThemeManager;
import app.form.layout.TextLabel;

public class AddLogbookCell extends CellWithMargin {

    private TextLabel nameLbl;
    private TextLabel iconLbl;


    public AddLogbookCell(Context context)
    {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        ThemeManager.getInstance2().applyStyle(contLo.view, ".darkHlBar");


        nameLbl = new TextLabel(context);
        contLo.appendChild(nameLbl);
        // Flex 1 gives the name all the width the 24dp icon leaves free, so long text narrows
        // instead of pushing the icon out.
        nameLbl.setFlex(1);
        nameLbl.applyStyles("label.white");

        iconLbl = new TextLabel(context);
        contLo.appendChild(iconLbl);
        iconLbl.setWidth(DisplayUtils.dpToPxInt(24));
        iconLbl.setHeight(DisplayUtils.dpToPxInt(24));
        iconLbl.applyStyles("label.icon.white");

    }


    public void setIcon(String icon)
    {
        iconLbl.setLabelText(icon);
        // The label is marked dirty after its text changes so the next layout pass can re-measure
        // it.
        iconLbl.dirty();
    }


    public void setText(String text)
    {
        nameLbl.setLabelText(text);
        nameLbl.dirty();
    }

}
