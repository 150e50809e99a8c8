package com.elbetec.praxis_app.services;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.lists.ListInfo;

import java.util.List;

/**
 * A row provider of the services and settings lists. The classes are named in the strings
 * "service_items" and "settings_items" and made by name, so each has a public no-arg constructor.
 * A row's classname names the item that handles its clicks (ListInfo.getServiceListItem).
 */
public interface ServiceListItem {

    /**
     * False leaves the item out of the list.
     */
    boolean isAllowed();

    /**
     * The rows to show, grouped by their group. May return null for no rows.
     */
    List<ListInfo> getListInfos();

    void onItemClick(Fragment fragment, ListInfo info);

    /**
     * Only called for rows with isLongClickable set.
     */
    void onItemLongClick(Fragment fragment, ListInfo info);
}
