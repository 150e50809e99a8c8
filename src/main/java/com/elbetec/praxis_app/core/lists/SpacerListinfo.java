package com.elbetec.praxis_app.core.lists;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ui.SpacerCell;

/**
 * Transparent gap of height dp, 10 by default. It has no content to set up.
 */
public class SpacerListinfo extends ListInfo {

    public float height = 10;

    public SpacerListinfo() {
        // Its own view type, so ListView never hands a spacer an item's cell or the reverse.
        this.type = "spacer";
    }

    public SpacerListinfo(float height) {
        this();
        this.height = height;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new SpacerCell(parent.getContext(), height);
    }

    @Override
    public void setupView(View v) {
    }
}
