/*
 * Describes a non-clickable header row whose title and subtitle are shown as given rather than
 * looked up as resource keys. createView builds a HeaderCell, setupView applies the centering flag
 * and then both texts, and setCentered returns this so it can be chained after construction.
 */
package com.elbetec.praxis_app.core.lists;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ui.HeaderCell;

public class HeaderListinfo extends ListInfo {

    public String subtitle;
    public Boolean centered = false;

    public HeaderListinfo() {
        this.type = "header";
        this.isClickable = false;
        this.isLongClickable = false;
    }

    public HeaderListinfo(String name, String subtitle) {
        this();
        this.name = name;
        this.subtitle = subtitle;
        this.type = "header";
    }

    public HeaderListinfo setCentered() {
        return setCentered(true);
    }

    public HeaderListinfo setCentered(Boolean centered) {
        this.centered = centered;
        return this;
    }

    @Override
    public void setupView(View v) {
        // Any other kind of view is left untouched.
        if (v instanceof HeaderCell) {
            HeaderCell cell = (HeaderCell) v;
            cell.alignCenter(centered);
            cell.setTexts(name, subtitle);
        }
    }

    @Override
    public View createView(ViewGroup parent) {
        return new HeaderCell(parent.getContext());
    }
}
