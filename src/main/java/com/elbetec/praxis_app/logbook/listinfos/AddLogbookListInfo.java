/*
 * List entry whose view is an AddLogbookCell; setupView labels it with the string resolved from
 * the entry's name and a fixed icon glyph.
 */
package com.elbetec.praxis_app.logbook.listinfos;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.ui.AddLogbookCell;

import de.elbetec.libs.common.AppHelper;

public class AddLogbookListInfo extends ListInfo {

    public AddLogbookListInfo() {
        type = "add_logbook";
    }

    @Override
    public View createView(ViewGroup parent) {
        return new AddLogbookCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // Views of any other class are left unchanged, so only an AddLogbookCell is ever set up
        // here.
        if (view instanceof AddLogbookCell){
            AddLogbookCell cell = (AddLogbookCell) view;
            cell.setText(AppHelper.getString(name));
            cell.setIcon("\ue148");
        }
    }
}
