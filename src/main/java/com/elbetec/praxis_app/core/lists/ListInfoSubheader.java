/*
 * Non-clickable subheader row rendered in a SubheaderCell. setupView shows the localized string
 * for name, and falls back to name itself when that lookup comes back empty.
 */
package com.elbetec.praxis_app.core.lists;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ui.SubheaderCell;

import de.elbetec.libs.common.AppHelper;

public class ListInfoSubheader extends ListInfo {

    public ListInfoSubheader() {
        this.type = "subheader";
        this.isClickable = false;
    }

    @Override
    public void setupView(View v) {
        if (v instanceof SubheaderCell) {
            SubheaderCell cell = (SubheaderCell) v;
            String str       = AppHelper.getString(name);
            str = str.isEmpty() ? name : str;
            cell.setText(str);
        }
    }

    @Override
    public View createView(ViewGroup parent) {
        return new SubheaderCell(parent.getContext());
    }
}
