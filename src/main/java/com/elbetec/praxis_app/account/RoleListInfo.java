/*
 * List entry that creates RoleCell rows and fills them: the label shows the localized text for
 * this entry's name key, and the row is checked when that key equals the adapter's selectedRole.
 */
package com.elbetec.praxis_app.account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.core.lists.ListInfo;

import de.elbetec.libs.common.AppHelper;

public class RoleListInfo extends ListInfo {

    @Override
    public View createView(ViewGroup parent) {
        return new RoleCell(parent.getContext());
    }

    @Override
    public void setupView(View view, ViewGroup viewGroup, BaseAdapter adapter) {
        // apply cell-relevant setup
        setupView(view);
        if (view instanceof RoleCell) {
            ((RoleCell) view).setText(AppHelper.getString(name));
            // Only a RolesListAdapter supplies a selection; with other adapters the check state is
            // left as it was.
            if (adapter instanceof RolesListAdapter) {
                RolesListAdapter rAdapter = (RolesListAdapter) adapter;
                ((RoleCell) view).setChecked(name.equals(rAdapter.selectedRole));
            }
        }
    }
}
