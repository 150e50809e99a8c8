/*
 * Builds a selectable list row: a stretching column stacks a black type line over a gray name
 * line, followed on the right by an optional sync icon and a check icon. setTexts fills both
 * lines, setChecked swaps the check glyph and its color style, and setConnected shows or hides the
 * sync icon. The cell keeps no state of its own, so each setter simply overwrites what was shown.
 */
package com.elbetec.praxis_app.logbook.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class LogbookSelectCell extends CellWithMargin {

    private TextLabel typeLbl;
    private TextLabel nameLbl;
    private TextLabel iconLbl;
    private TextLabel syncLbl;


    public LogbookSelectCell(Context context)
    {
        super(context);


        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        LayoutNode col = new LayoutNode();
        col.setFlexDirection(YogaFlexDirection.COLUMN);
        col.setFlex(1);
        col.setAlignItems(YogaAlign.STRETCH);
        // The -2dp vertical margin pulls the two stacked lines slightly into the row, which
        // tightens the cell height.
        col.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(-2));
        contLo.appendChild(col);


        typeLbl = new TextLabel(context);
        col.appendChild(typeLbl);
        typeLbl.applyStyles("label.black");


        nameLbl = new TextLabel(context);
        col.appendChild(nameLbl);
        nameLbl.applyStyles("label.gray");


        syncLbl = new TextLabel(context);
        contLo.appendChild(syncLbl);
        syncLbl.setWidth(DisplayUtils.dpToPxInt(32));
        syncLbl.setHeight(DisplayUtils.dpToPxInt(32));
        syncLbl.applyStyles("label.bigIcon.grayColored.iconMaterial");
        syncLbl.setLabelText("");
        // Display NONE removes the sync icon from layout entirely, so until setConnected(true) is
        // called the text column also takes its 32dp.
        syncLbl.setDisplay(YogaDisplay.NONE);


        iconLbl = new TextLabel(context);
        contLo.appendChild(iconLbl);
        iconLbl.setWidth(DisplayUtils.dpToPxInt(32));
        // The negative vertical margins let the icon overhang the row by 5dp at top and bottom.
        // The +10 left and -10 right pair shifts it 10dp toward the right edge while keeping a
        // 10dp gap from the text.
        iconLbl.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(-5));
        iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-10));
        iconLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
        iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
        iconLbl.setLabelText("");
    }


    public void setChecked(Boolean isChecked)
    {
        // Unboxing the Boolean means a null argument throws NullPointerException. True selects the
        // dark style, and false restores the light gray style set in the constructor.
        if(isChecked)
        {
            iconLbl.setLabelText("");
            iconLbl.applyStyles("label.iconMaterial.bigIcon.darkColored");
        } else
        {
            iconLbl.setLabelText("");
            iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
        }
    }


    public void setConnected(Boolean isConnected)
    {
        if(isConnected)
        {
            syncLbl.setDisplay(YogaDisplay.FLEX);
        } else
        {
            syncLbl.setDisplay(YogaDisplay.NONE);
        }
    }


    public void setTexts(String type, String name)
    {
        typeLbl.setLabelText(type);
        typeLbl.dirty();

        nameLbl.setLabelText(name);
        nameLbl.dirty();
    }
}
