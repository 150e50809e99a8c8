/*
 * Provides a menu entry rather than a screen: it implements only ServiceListItem and adds one item
 * to the information section, offered to every user. A click opens the URL from the
 * "settings_datenschutz_url" string in an app that handles ACTION_VIEW.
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

public class SettingsDatenschutzActivity implements ServiceListItem {

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();
        ListInfo item = new ListInfo();
        item.icon = "\ue8e8";
        item.name = "datenschutz";
        item.group = "section_information";
        item.classname = getClass().getName();
        list.add(item);
        return list;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo listInfo) {
        // The URL is read from the strings at click time, and Uri.parse does not validate it.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.getString("settings_datenschutz_url")));
        fragment.startActivity(i);
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo listInfo) {
        // nothing to do
    }

    @Override
    public boolean isAllowed() {
        return true;
    }
}
