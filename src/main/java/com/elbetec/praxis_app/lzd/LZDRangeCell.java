/*
 * Builds a list cell with a black caption label followed by a gray value label, both filled
 * together by setData.
 */
package com.elbetec.praxis_app.lzd;

import android.content.Context;

import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class LZDRangeCell extends CellWithMargin {

    private app.form.layout.TextLabel captionLbl;
    private app.form.layout.TextLabel valueLbl;


    public LZDRangeCell(Context context) {

        super(context);


        captionLbl = new TextLabel(getContext());
        captionLbl.applyStyles("label.black");
        // The 2dp bottom margin separates the caption from the value.
        captionLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(2));
        contLo.appendChild(captionLbl);


        valueLbl = new TextLabel(getContext());
        valueLbl.applyStyles("label.gray");
        contLo.appendChild(valueLbl);
    }


    public void setData(String caption, String value)
    {
        captionLbl.setLabelText(caption);
        // Each label is marked dirty after its text changes so the next layout pass re-measures
        // it, which matters for multi-line values.
        captionLbl.dirty();

        valueLbl.setLabelText(value);
        valueLbl.dirty();
    }
}
