/*
 * List entry, not an activity, that places an in_web_view item under section_information. On click
 * it opens the address stored in the string resource settings_webView with an ACTION_VIEW intent,
 * so an app that handles that URI shows the page.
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

public class SettingsWebsiteActivity implements ServiceListItem {

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> ret = new ArrayList<>();

        ListInfo info = new ListInfo();
        info.icon = "\uE894";
        info.name = "in_web_view";
        info.group = "section_information";
        info.classname = getClass().getName();
        ret.add(info);

        return ret;
    }

    @Override
    public boolean isAllowed() {
        // Always shown; no permission or state is checked.
        return true;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo item) {
        // If no installed app handles the URI, startActivity throws ActivityNotFoundException, and
        // nothing here catches it.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.getString("settings_webView")));
        fragment.startActivity(i);
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo item) {
    }
}
