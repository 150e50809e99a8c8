package com.elbetec.praxis_app.account;

import com.elbetec.praxis_app.core.lists.ListAdapter;

/**
 * List adapter of the role screen. It remembers the key of the chosen role, and RoleListInfo
 * checks the row whose name equals it; "" means nothing is chosen yet.
 */
public class RolesListAdapter extends ListAdapter {
    public String selectedRole = "";
}
