/*
 * Service list entry for the in-app video consultation, offered only when the doctor is present
 * and lacks the hasNewOVS flag. A tap first checks the permissions listed in
 * OVSVideoActivity.MANDATORY_PERMISSIONS. If any is missing, it asks for them through the fragment
 * and stops; otherwise it opens the lobby screen.
 */
package com.elbetec.praxis_app.videochat;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;
import com.elbetec.praxis_app.videochat.activities.OVSVideoActivity;

import java.util.ArrayList;
import java.util.List;

public class InternalOVS implements ServiceListItem {
    public static final int REQUEST_GRANT_VIDEO_CHAT_PERMISSIONS = 0x4D4/*1236*/;

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();
        ListInfo item = new ListInfo();
        item.icon = "\ue04b";
        item.name = "OVS_Section_name";
        item.group = "general_services_group";
        item.classname = this.getClass().getName();
        list.add(item);
        return list;
    }

    @Override
    public boolean isAllowed() {
        Account account = MyApplication.instance.getLastAccountVersion();
        // Mirror of ExternalOVS.isAllowed with hasNewOVS negated; a null doctor still disallows.
        return account.isReady && account.isOVSAllowed && (account.doctor != null && !account.doctor.hasNewOVS);
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo info) {

    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo info) {
        // No lobby is opened after asking; the fragment receives the outcome under
        // REQUEST_GRANT_VIDEO_CHAT_PERMISSIONS.
        if (!MyApplication.instance.isPermitted(OVSVideoActivity.MANDATORY_PERMISSIONS)) {
            requestVideoChatPermissions(fragment);
            return;
        }

        fragment.startActivity(new Intent(fragment.getActivity(), OVSLobbyActivity.class));
    }

    void requestVideoChatPermissions(Fragment fragment) {
        fragment.requestPermissions(OVSVideoActivity.MANDATORY_PERMISSIONS,
                REQUEST_GRANT_VIDEO_CHAT_PERMISSIONS);
    }
}
