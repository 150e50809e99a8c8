/*
 * Supplies one settings row and, on a tap, asks for confirmation before starting the remote
 * account deletion behind a progress dialog. The dialog is stored in the SettingsFragment's
 * progress field so that the fragment, not this class, can close it once the server answers.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.settings.fragments.SettingsFragment;

import de.elbetec.libs.common.AppHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings entry "delete_account" in the Account group, always shown. After a confirmation the
 * account is deleted on the server. TabActivity handles account_deleted (wipe, start screen);
 * SettingsFragment handles cannot_delete_account and dismisses the progress dialog set here.
 */
public class SettingsDeleteAccountActivity implements ServiceListItem {
    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();
        ListInfo li = new ListInfo();
        li.icon = "\ue872";
        li.name = "delete_account";
        li.group = "Account";
        // classname is this class's name, so a tap on the row is routed back to this item's
        // onItemClick.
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
        AlertDialog.Builder alert = new AlertDialog.Builder(fragment.getActivity());
        alert.setMessage(AppHelper.getString("delete_account_question"));
        // The progress dialog is assigned to the fragment before deleteRemotely starts, so it is
        // in place for whoever closes it; the cast requires the hosting fragment to be a
        // SettingsFragment.
        alert.setPositiveButton(R.string.yes, (dialog, which) -> {
            ((SettingsFragment) fragment).progress = ProgressDialogHelper.show(fragment.getActivity(), AppHelper.getString("progress_dialog_generic_message"));
            MyApplication.instance.getAccount().deleteRemotely();
        });
        // A null listener lets "no" simply close the dialog without doing anything.
        alert.setNegativeButton(R.string.no, null);
        alert.show();
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo listInfo) {

    }
}
