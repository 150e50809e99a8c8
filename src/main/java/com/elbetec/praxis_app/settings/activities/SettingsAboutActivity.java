/*
 * Supplies one "about" entry for the section_information group of a service list. Clicking the
 * entry opens TextViewActivity with the view_url extra "ueberdieapp". The entry is always allowed,
 * and a long click does nothing.
 */
package com.elbetec.praxis_app.settings.activities;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;

import java.util.ArrayList;
import java.util.List;

public class SettingsAboutActivity implements ServiceListItem {
    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();
        ListInfo li = new ListInfo();
        li.icon = "\ue88f";
        li.name = "about";
        li.group = "section_information";
        // Stores the concrete class name in the entry, alongside its name, group and icon.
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
        Intent intent = new Intent(fragment.getActivity(), TextViewActivity.class);
        intent.putExtra("view_url", "ueberdieapp");
        fragment.startActivity(intent);
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo listInfo) {

    }
}
