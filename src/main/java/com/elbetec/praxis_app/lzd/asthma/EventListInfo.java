/*
 * Describes one measurement row in the asthma logbook list. The adapter fills in the date, the
 * time label, the value text in name and a percentage of the best value. setupView turns these
 * into an EventCell with an l/min suffix, a whole-number percent, a glyph and a color chosen from
 * percent bands.
 */
package com.elbetec.praxis_app.lzd.asthma;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.lzd.asthma.ui.EventCell;

public class EventListInfo extends ListInfo {

    public String date;
    public String time;
    public Long event_id;
    public float percent;

    /**
     * Rows react to both taps and long presses.
     */
    public EventListInfo() {
        type = "logbook_type";
        icon = "\ue5ca";
        isClickable = true;
        isLongClickable = true;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new EventCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // Only EventCell views are filled; any other view is left untouched.
        if( view instanceof EventCell) {
            EventCell cell = (EventCell) view;
            String value = this.name + " l/min";
            // The int cast truncates, so 79.6 shows as "79 %".
            String procent = ((int) this.percent) + " %";
            String ctext;
            String color;
            //0 - 49 Ampelfarbe = Rot , Pfeil runter
            //50 - 79 Ampelfarbe = Orange, Pfeil rechts
            //80 - 100 Ampelfarbe = Grün, Pfeil hoch
            if (this.percent >= 50) {
                ctext = "\ue820";
                color = "#fd9e49";
            } else {
                ctext = "\ue822";
                color = "#d9453d";
            }
            if (this.percent >= 80) {
                ctext = "\ue81e";
                color = "#3ba045";
            }
            if (this.percent < 0) {
                ctext = "";
                color = "#ffffff";
                procent = "";
            }
            cell.setData(this.date, this.time, value, procent, ctext, color);
        }
    }
}
