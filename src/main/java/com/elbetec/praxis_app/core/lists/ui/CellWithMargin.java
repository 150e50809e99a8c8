/*
 * Base cell laid out by a Yoga node tree: a root node wrapping this view holds one content node,
 * white and padded 16 dp sideways and 10 dp top and bottom, that subclasses fill.
 */
package com.elbetec.praxis_app.core.lists.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaOverflow;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;

public class CellWithMargin extends RelativeLayout {
    private static final String TAG = "CellWithMargin";

    protected LayoutNode rootLo;
    protected LayoutNode contLo;

    public CellWithMargin(Context context) {
        super(context);

        rootLo = new LayoutNode(this);

        rootLo.setOverflow(YogaOverflow.SCROLL);

        contLo = new LayoutNode(context);

        rootLo.appendChild(contLo);

        // white background
        contLo.view.setBackgroundColor(Color.WHITE);

        // paddings
        contLo.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        contLo.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
    }


    public void calcSize(int width) {
        rootLo.calculateLayout(width, DisplayUtils.dpToPxInt(10));
        // The cell's height becomes the content's computed height plus the density scale, so 80 px
        // of content at density 2 gives 82.
        rootLo.applyWithHeight((int) contLo.getLayoutHeight() + DisplayUtils.getDensityScale());
    }
}
