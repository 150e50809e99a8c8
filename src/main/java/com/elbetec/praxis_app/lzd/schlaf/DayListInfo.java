/*
 * One row of the day overview. setDay takes a yyyyMMdd key and the events filed under that day,
 * then adds up per-phase figures clipped to that day. Phases 0 and 4 are counted as occurrences,
 * and phases 1, 2 and 3 as minutes that fall inside the day. setupView then hands the readable
 * date and the five figures to a DayCell.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.lzd.schlaf.ui.DayCell;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DayListInfo  extends ListInfo {

    String TAG = "DayListInfo";
    public  String date;
    public DayGroup day = null;
    private static String dateFormat = "yyyyMMdd";
    private String dayRead;



    public DayListInfo(){
        type = "logbook_type";
        isClickable = true;
        isLongClickable = false;
    }

    /**
     * Turns a minute total into hours and zero-padded minutes with an " h" suffix. For example,
     * 125 gives "2:05 h" and 45 gives "00:45 h"; the hours are padded only when they are zero.
     */
    private String timeFormat(long  zeit) {
        // zeit in minuten
        int min = (int) zeit;

        String hours = "";
        int h = min / 60;
        min=min%60;

        if (h==0) {
            hours ="00:";
        } else {
            hours = "" + h + ":";
        }
        if (min<10) {
            hours += "0"+min;
        } else {
            hours += ""+min;
        }
        hours += " h";
        return hours;
    }

    /**
     * These per-day totals are filled by setDay and read by setupView. They are never reset, so a
     * second setDay call adds onto the first.
     */
    private long bed = 0;
    private long sleep = 0;
    private long whine = 0;
    private long cry = 0;
    private long eat = 0;

    @Override
    public View createView(ViewGroup viewGroup) {
        return new DayCell(viewGroup.getContext());
    }

    public void setDay(String key, DayGroup group) {
        date = key;
        day = group;

        // Parses the key back to local midnight of that day; nextDigDay, the following midnight,
        // is the upper clip bound.
        Date dayDate = DateHelper.parse(date, dateFormat, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        Date nextDigDay = DateHelper.addDays(dayDate, 1);
        dayRead = DateHelper.format(dayDate,"dd.MM.yyyy");

        if((day!=null) && (dayDate != null) && (nextDigDay != null)) {
            for (Event event : day.events) {

                // Plain "schlaf" events carry the phase in value; other types carry it as the
                // suffix after "schlaf_".
                String phase = event.value;
                if (!event.typ.equals("schlaf")) {
                    phase = event.typ.replace("schlaf_", "");
                }

                if(phase.equals("0")) {
                    bed += 1;
                } else if (phase.equals("4")) {
                    eat += 1;
                } else {
                    Date beginDate = event.start;
                    Date endDate = event.finish;

                    // korrigiere beginDate, wenn dieses Event
                    // vor dem Tage (dayDate+00h) angefangen hat.
                    long diffOfBeginDateToThisDayInMinutes = DateHelper.getDateDiff(beginDate, dayDate, TimeUnit.MINUTES);
                    if(diffOfBeginDateToThisDayInMinutes > 0) {
                        beginDate = dayDate;
                    }


                    // korrigiere endDate, wenn dieses Event
                    // nach Mitternacht (nextDigDay+00h) aufgehört hat.
                    long diffOfEndDateToNextFullDayInMinutes  = DateHelper.getDateDiff(endDate, nextDigDay, TimeUnit.MINUTES);
                    if(diffOfEndDateToNextFullDayInMinutes < 0) {
                        endDate = nextDigDay;
                    }

                    // Duration is whole seconds divided by 60, so partial minutes are dropped.
                    // Example: a phase 1 event from 22:30 the previous day to 07:15 on this day is
                    // clipped to 00:00 to 07:15 and adds 435 minutes to sleep.
                    long eventInMinutes = DateHelper.getDateDiff(beginDate, endDate, TimeUnit.SECONDS)/60;

                    // Phases other than 1, 2 and 3 reach this switch and add nothing.
                    switch (phase) {
                        case "1": // Schlaf
                            sleep += eventInMinutes;
                            break;

                        case "2": // leises Jammern
                            whine += eventInMinutes;
                            break;

                        case "3": // Schreien
                            cry += eventInMinutes;
                            break;
                    }

                }

               }

        }
    }

    @Override
    public void setupView(View v) {
        if (v instanceof DayCell) {
            DayCell cell = (DayCell) v;
            // The figures go in a fixed order: bed count, then the sleep, whine and cry durations,
            // then the eat count.
            List<String> minutesTimderSpan = new ArrayList<String>();
            minutesTimderSpan.add(bed+"-mal");
            minutesTimderSpan.add (timeFormat(sleep));
            minutesTimderSpan.add(timeFormat(whine));
            minutesTimderSpan.add(timeFormat(cry));
            minutesTimderSpan.add(eat+"-mal");
            cell.setData(dayRead, minutesTimderSpan);

        }
    }
}
