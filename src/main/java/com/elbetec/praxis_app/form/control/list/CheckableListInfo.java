/*
 * Describes one checkable row for the list adapter: its caption, the key it reports when picked,
 * and whether it is currently checked, and binds these onto a CheckableCell.
 */
package com.elbetec.praxis_app.form.control.list;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;

public class CheckableListInfo extends ListInfo {
    public boolean checked = false;
    public String key;

    public CheckableListInfo() {
        super();

        isClickable = true;
        isLongClickable = true;
    }

    public CheckableListInfo(String name, String key, boolean checked) {
        this();

        this.name = name;
        this.key = key;
        this.checked = checked;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new CheckableCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // Views of another type are left untouched, so a recycled view of another type is never
        // cast.
        if (view instanceof CheckableCell) {
            CheckableCell cell = (CheckableCell) view;

            cell.setName(name);
            cell.markActive(checked);
        }
    }
}
