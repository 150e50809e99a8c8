/*
 * One row in a single day's event list. EventsAdapter fills begin, end, event_id and phase, and
 * setupView turns them into a date, a time range, a phase icon and a color on an EventCell.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseControl;
import com.elbetec.praxis_app.lzd.schlaf.ui.EventCell;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;
import java.util.TimeZone;

public class EventListInfo extends ListInfo {
    String TAG = "lbs: schlaf:";
    public Date begin;
    public Date end;
    public Long event_id;
    public String phase;

    public EventListInfo() {
        type = "logbook_type";
        isClickable = true;
        isLongClickable = true;
    }

    @Override
    public View createView(ViewGroup viewGroup) {
        return new EventCell(viewGroup.getContext());
    }

    @Override
    public void setupView(View v) {
        if (v instanceof EventCell) {
            EventCell ec = (EventCell) v;


            // A phase that is null or not a number throws NumberFormatException here, so it falls
            // back to index 0 for both color and icon.
            int test = 0; try { test = Integer.valueOf(phase);} catch (NumberFormatException e) { Log.d(TAG, "cannot get ivalue"); }
            int colorBack = PhaseControl.colors.get(test);
            String phaseStr = PhaseControl.icons.get(test);
            String dateS = DateHelper.format(begin, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            String timS  = DateHelper.format(begin, "HH:mm", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            String dateE = DateHelper.format(end, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            String timE  = DateHelper.format(end, "HH:mm", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());


            // Events that end on another day show the end date too, e.g. 22:00 to 06:30 the next
            // day reads "22:00 - <end date> 06:30 Uhr". Same-day events show "HH:mm - HH:mm Uhr",
            // or a single time when begin and end are equal.
            if (!dateS.equals(dateE)) {
                timS += " - "+dateE+" "+timE+" Uhr";
            } else {
                // same day
                if (timS.equals(timE)) {
                     timS +=" Uhr";
                } else {
                    timS += " - "+timE+" Uhr";
                }
            }

            ec.setData(dateS,timS,phaseStr,colorBack);
        }
    }
}
