/*
 * List entry for one logbook type: createView builds a LogbookTypeCell, and setupView labels it
 * with the string resolved from name plus the "_logbook_type" suffix and shows the checked flag.
 */
package com.elbetec.praxis_app.logbook.listinfos;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.ui.LogbookTypeCell;

import de.elbetec.libs.common.AppHelper;

public class LogbookTypesListInfo extends ListInfo {

    /**
     * Read only in setupView, so a change shows once the view is set up again.
     */
    public Boolean checked = false;

    public LogbookTypesListInfo() {
        type = "logbook_type";
    }

    @Override
    public View createView(ViewGroup parent) {
        return new LogbookTypeCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        if (view instanceof LogbookTypeCell){
            LogbookTypeCell cell = (LogbookTypeCell) view;
            cell.setText(AppHelper.getString(name+"_logbook_type"));
            cell.setChecked(checked);
        }
    }
}
