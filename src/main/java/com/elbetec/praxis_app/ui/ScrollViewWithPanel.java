/*
 * Wraps an Android ScrollView in a layout node that takes the parent's free space and holds a
 * single column panel. Content is added to panel rather than to this node, since a ScrollView
 * accepts one direct child.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;

import app.form.layout.LayoutNode;

public class ScrollViewWithPanel extends LayoutNode {

    public LayoutNode panel;

    public ScrollViewWithPanel(Context context) {
        super(new ScrollView(context));

        setFlex(1f);
        setOverflow(YogaOverflow.SCROLL);

        appendChild(panel = new LayoutNode(context));
        panel.configure((panel) -> {
            panel.setFlexDirection(YogaFlexDirection.COLUMN);
            // Stretch makes each child of the panel take the panel's full width.
            panel.setAlignItems(YogaAlign.STRETCH);
        });
    }

    public ScrollView getScrollView() {
        return (ScrollView) this.view;
    }
}
