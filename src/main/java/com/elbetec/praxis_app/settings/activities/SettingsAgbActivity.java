/*
 * Supplies one "data_privacy" entry for the section_information group of a service list. Clicking
 * it sends an ACTION_VIEW intent for the URL read from the settings_agb_url string, which opens it
 * in a matching app such as a browser. The entry is always allowed, and a long click does nothing.
 */
package com.elbetec.praxis_app.settings.activities;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;

import de.elbetec.libs.common.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingsAgbActivity implements ServiceListItem {
    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();
        ListInfo li = new ListInfo();
        li.icon = "\ue2c8";
        li.name = "data_privacy";
        li.group = "section_information";
        li.classname = getClass().getName();
        list.add(li);
        return list;
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo listInfo) {
        // The URL comes from the string lookup at click time, so changing that string changes the
        // target without changing code.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.getString("settings_agb_url")));
        fragment.startActivity(browserIntent);
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo listInfo) {

    }
}
