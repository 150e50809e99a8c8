/*
 * Subheader cell with one white label filling a centered row styled .darkHlBar. setText replaces
 * the label text and dirties its node so the next calcSize measures the new text.
 */
package com.elbetec.praxis_app.core.lists.ui;

import android.content.Context;
import android.widget.TextView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;

import app.form.layout.LayoutNode;
import app.form.layout.ThemeManager;

public class SubheaderCell extends CellWithMargin {
    private TextView nameLbl;
    private LayoutNode nameLo;

    public SubheaderCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);
        ThemeManager.getInstance2().applyStyle(contLo.view, ".darkHlBar");

        // name
        nameLbl = new TextView(context);
        // The plain TextView gets its own LayoutNode so Yoga can size it with flex 1.
        nameLo = new LayoutNode(nameLbl);
        contLo.appendChild(nameLo);
        nameLo.setFlex(1f);
        ThemeManager.getInstance2().applyStyle(nameLbl, "label.white");

    }

    public void setText(String name) {
        nameLbl.setText(name);
        nameLo.dirty();
    }
}
