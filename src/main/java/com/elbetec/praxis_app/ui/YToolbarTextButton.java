/*
 * Layout node whose view is a CaptionButton styled with the "toolbarbutton" caption rule and given
 * 5dp of right padding. setCaption and setOnClickListener pass straight through to that button.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.view.View;

import com.facebook.yoga.YogaEdge;

import app.form.layout.CaptionButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;

public class YToolbarTextButton extends LayoutNode {

    public YToolbarTextButton(Context context) {
        super(new CaptionButton(context));

        getButton().applyCaptionStyles("toolbarbutton");
        setPadding(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(5));
    }

    public CaptionButton getButton() {
        // The cast holds because the constructor passes a CaptionButton as this node's view.
        return (CaptionButton) view;
    }

    public void setCaption(String text) {
        getButton().setCaption(text);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        getButton().setOnClickListener(listener);
    }
}
