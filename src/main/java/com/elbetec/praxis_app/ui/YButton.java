/*
 * Layout node whose view is a PressableView, with the view's layout field pointing back to this
 * node. Only the constructor that wraps an existing view calls its onAttachToLayout hook.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;

import app.form.layout.LayoutNode;
import app.form.layout.PressableView;

public class YButton extends LayoutNode {

    public YButton(Context context) {
        PressableView button = new PressableView(context);
        this.view = button;
        button.layout = this;
    }

    public YButton(PressableView pressableView) {
        this.view = pressableView;
        pressableView.layout = this;
        pressableView.onAttachToLayout();
    }

    public PressableView getButton() {
        return (PressableView) this.view;
    }
}
