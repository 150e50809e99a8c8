/*
 * Contributes one service-menu entry that opens ChildHealthCheckReminderActivity on click. Long
 * clicks do nothing, and isAllowed always returns true. getListInfos returns a fresh single-item
 * list on every call.
 */
package com.elbetec.praxis_app.childhealthcheck;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;

import java.util.ArrayList;
import java.util.List;

public class ChildHealthCheckService implements ServiceListItem {
    @Override
    public void onItemLongClick(Fragment fragment, ListInfo listInfo) {
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo listInfo) {
        Intent intent = new Intent(fragment.getActivity(), ChildHealthCheckReminderActivity.class);
        fragment.startActivity(intent);
    }

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> lInfos = new ArrayList<>();
        ListInfo li = new ListInfo();

        // The icon is a glyph code. classname stores this class's fully qualified name so the
        // entry can be traced back to this service.
        li.icon = "\ue88f";
        li.name = "my_service_menu_reminder_name";
        li.group = "info_services_group";
        li.classname = this.getClass().getName();
        lInfos.add(li);

        return lInfos;
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

}
