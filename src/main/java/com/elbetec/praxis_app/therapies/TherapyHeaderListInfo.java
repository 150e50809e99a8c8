/*
 * List row describing a therapy header: createView builds a TherapyHeaderCell, and setupView fills
 * it with the therapy name, an optional patient-name subtitle and the icon and arrow flags. Both
 * flags default to true, and callers may switch them off before the row is bound.
 */
package com.elbetec.praxis_app.therapies;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.views.TherapyHeaderCell;

public class TherapyHeaderListInfo extends ListInfo {
    private Therapy therapy;
    public boolean hasIcon;
    public boolean hasArrow;

    public TherapyHeaderListInfo(Therapy therapy) {
        hasIcon = true;
        hasArrow = true;
        this.therapy = therapy;
        type = this.getClass().getName();
    }

    @Override
    public View createView(ViewGroup parent) {
        return new TherapyHeaderCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        if (view instanceof TherapyHeaderCell) {
            TherapyHeaderCell cell = (TherapyHeaderCell)view;
            String subtitle = null;
            Account activeAccount = MyApplication.instance.getLastAccountVersion();
            // The patient's full name is shown as subtitle only when an active account exists, is
            // ready and has a role other than "myself"; otherwise the subtitle stays null.
            if (activeAccount != null && activeAccount.isReady.booleanValue() && !activeAccount.role.equals("myself")) {
                subtitle = therapy.getPatient().getFullName();
            }
            cell.setTexts(therapy.name, subtitle);
            cell.setIconsState(hasIcon, hasArrow);
            return;
        }
        return;
    }
}
