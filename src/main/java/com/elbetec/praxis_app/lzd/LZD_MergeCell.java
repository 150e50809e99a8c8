/*
 * Builds a vertical list cell with a header above body text, padded 20dp at top and bottom.
 * setValues sets both texts at once.
 */
package com.elbetec.praxis_app.lzd;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class LZD_MergeCell extends CellWithMargin {

    private TextLabel headerLbl;
    private TextLabel textLbl;


    public LZD_MergeCell(Context context) {

        super(context);

        contLo.setFlexDirection(YogaFlexDirection.COLUMN);
        // STRETCH makes both labels span the full width, so wrapped text uses the whole row.
        contLo.setAlignItems(YogaAlign.STRETCH);
        contLo.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(20));


        headerLbl = new TextLabel(getContext());
        contLo.appendChild(headerLbl);
        headerLbl.applyStyles("label.header1.black");
        // The 5dp bottom margin separates the header from the text below it.
        headerLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(5));



        textLbl = new TextLabel(getContext());
        contLo.appendChild(textLbl);
        textLbl.applyStyles("label.black");
    }


    public void setValues(String header, String text)
    {
        headerLbl.setLabelText(header);
        textLbl.setLabelText(text);
    }
}
