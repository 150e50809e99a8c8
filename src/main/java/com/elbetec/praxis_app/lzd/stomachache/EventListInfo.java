/*
 * Holds one logbook event's display values for a list row and binds them to an EventCell. The
 * stored intensity picks both the color and the icon, and a medication caption appears only when
 * the medication value is exactly 1.
 */
package com.elbetec.praxis_app.lzd.stomachache;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.lzd.stomachache.ui.EventCell;

import de.elbetec.libs.common.AppHelper;

public class EventListInfo extends ListInfo {

    public String date;
    public String time;
    public int intensity;
    public Long event_id;
    public double medication;


    public EventListInfo() {
        this.type = "logbook_type";
        this.icon = "\ue5ca";
        this.isClickable = true;
        this.isLongClickable = true;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new EventCell(parent.getContext());
    }


    @Override
    public void setupView(View view) {
        if (view instanceof EventCell) {
            EventCell eCell = (EventCell)view;

            // intensity is the lookup key for both ScalaField tables, so it must be valid in each
            // of them.
            int color = ScalaField.colors.get(this.intensity);
            String icon = ScalaField.icons.get(this.intensity);

            String planTxt = "";

            // medication carries the event's rvalue from EventsAdapter. Only an exact 1 shows the
            // caption; 0, 0.5 or any other value leaves planTxt empty.
            if(this.medication == 1) {
                planTxt = AppHelper.getString("lzd_stomachache_medication");
            }

            eCell.setData(this.date, this.time,planTxt, icon, color);
        }
    }


}
