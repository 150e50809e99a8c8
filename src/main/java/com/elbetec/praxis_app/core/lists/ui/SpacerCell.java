/*
 * Empty transparent cell whose content has no padding and a fixed height in dp, so 10 gives 10 dp
 * in pixels.
 */
package com.elbetec.praxis_app.core.lists.ui;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaEdge;

import app.form.layout.DisplayUtils;

public class SpacerCell extends CellWithMargin {

    public SpacerCell(Context context, float height) {
        super(context);

        contLo.view.setBackgroundColor(Color.TRANSPARENT);
        contLo.setPadding(YogaEdge.ALL, 0f);
        contLo.setHeight(DisplayUtils.dpToPx(height));
    }
}
