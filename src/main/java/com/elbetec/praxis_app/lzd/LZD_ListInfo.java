/*
 * Describes a long-clickable list row for one LZD logbook and fills an ItemCell from it. setupView
 * writes the logbook name, adding a localized suffix when logbook.isPaedexpert() is true. It also
 * writes the patient name, the inherited icon and the last-entry text. The caller sets the public
 * fields before the row is shown.
 */
package com.elbetec.praxis_app.lzd;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.services.ItemCell;

import de.elbetec.libs.common.AppHelper;

public class LZD_ListInfo extends ListInfo {


    private static String TAG = "";

    public
    String last_date[];

    public
    Logbook logbook = null;

    public
    String last_Entry_text = "";

    public
    boolean encrypted = false;

    public
    boolean showPatientName = true;

    public
    boolean autoCreate = false;


    public LZD_ListInfo()
    {
        type = "lzd_logbook";
        isLongClickable = true;
    }


    @Override
    public View createView(ViewGroup parent)
    {
        return new ItemCell(parent.getContext());
    }

    @Override
    public void setupView(View v)
    {
        if(v instanceof ItemCell)
        {

            // With no logbook assigned, the cell is left untouched and keeps whatever it showed
            // before.
            if(logbook != null) {
                ItemCell cell = ((ItemCell) v);

                if(this.logbook.isPaedexpert()) {

                    cell.setText(logbook.name + " " + AppHelper.getString("is_paedexpert_connected"));
                } else {

                    cell.setText(logbook.name);
                }

                // When showPatientName is false the patient name is still replaced rather than
                // left as is, so earlier patient text is overwritten.
                if(showPatientName) {

                    String patname = logbook.patientName;
                    // A linked patient's full name takes priority over the stored patientName,
                    // which serves only as the fallback.
                    if (logbook.patient != null) {

                        patname = logbook.patient.getFullName();
                    }

                    cell.setPatientName(patname);
                } else {

                    cell.setPatientName("");

                }

                cell.setIcon(icon);
                cell.setDate(last_Entry_text);
            }
        }

    }
}
