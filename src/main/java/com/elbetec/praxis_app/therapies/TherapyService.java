/*
 * Registers the therapy service as an entry in the services list: getListInfos returns a single
 * item with an icon glyph, a name key and a group key, and clicking that item opens
 * TherapyServiceActivity.
 */
package com.elbetec.praxis_app.therapies;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.therapies.activities.TherapyServiceActivity;

import java.util.ArrayList;
import java.util.List;

public class TherapyService implements ServiceListItem {
    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();
        ListInfo service = new ListInfo();
        service.icon = "\ue855";
        service.name = "therapy_service_name";
        service.group = "general_services_group";
        // The classname records which ServiceListItem produced the entry.
        service.classname = this.getClass().getName();
        list.add(service);
        return list;
    }

    @Override
    public boolean isAllowed() {
        // The entry is offered unconditionally.
        return true;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo listInfo) {
        Intent intent = new Intent(fragment.getActivity(), TherapyServiceActivity.class);
        fragment.startActivity(intent);
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo listInfo) {

    }
}
