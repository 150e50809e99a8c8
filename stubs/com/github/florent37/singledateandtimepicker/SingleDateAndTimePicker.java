/*
 * Stand-in for SingleDateAndTimePicker (com.github.florent37:singledateandtimepicker), which is served
 * only by JitPack. Written from its callers (form/control/DateTimeControl and this stand-in's dialog):
 * a row of wheels for day, month, year, hour and minute that shows one date and gives it back.
 */
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SingleDateAndTimePicker extends LinearLayout {
    private static final int YEARS_AROUND = 100;

    private final NumberPicker days;
    private final NumberPicker months;
    private final NumberPicker years;
    private final NumberPicker hours;
    private final NumberPicker minutes;
    private boolean weekdays;

    public SingleDateAndTimePicker(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        days = addWheel(context);
        months = addWheel(context);
        years = addWheel(context);
        hours = addWheel(context);
        minutes = addWheel(context);
        months.setMinValue(0);
        months.setMaxValue(11);
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setFormatter(value -> String.format(Locale.getDefault(), "%02d", value));
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setFormatter(value -> String.format(Locale.getDefault(), "%02d", value));
        NumberPicker.OnValueChangeListener monthChanged = (picker, oldValue, newValue) -> updateDays();
        months.setOnValueChangedListener(monthChanged);
        years.setOnValueChangedListener(monthChanged);
        setWheels(true, false, true, false, true, true, true);
        setDefaultDate(new Date());
    }

    private NumberPicker addWheel(Context context) {
        NumberPicker wheel = new NumberPicker(context);
        addView(wheel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return wheel;
    }

    /**
     * Which wheels show. A hidden wheel keeps its part of the default date. weekdays puts the day's
     * name on the day wheel; monthNumbers shows months as 01..12 instead of their names.
     */
    public void setWheels(boolean daysOfMonth, boolean weekdays, boolean months, boolean monthNumbers,
                          boolean years, boolean hours, boolean minutes) {
        this.weekdays = weekdays;
        this.days.setVisibility(daysOfMonth || weekdays ? VISIBLE : GONE);
        this.months.setVisibility(months ? VISIBLE : GONE);
        this.years.setVisibility(years ? VISIBLE : GONE);
        this.hours.setVisibility(hours ? VISIBLE : GONE);
        this.minutes.setVisibility(minutes ? VISIBLE : GONE);
        String[] monthLabels = new String[12];
        String[] monthNames = DateFormatSymbols.getInstance().getShortMonths();
        for (int m = 0; m < 12; m++) {
            monthLabels[m] = monthNumbers ? String.format(Locale.getDefault(), "%02d", m + 1) : monthNames[m];
        }
        this.months.setDisplayedValues(monthLabels);
        updateDays();
    }

    public void setDefaultDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date != null ? date : new Date());
        int year = c.get(Calendar.YEAR);
        years.setMinValue(year - YEARS_AROUND);
        years.setMaxValue(year + YEARS_AROUND);
        years.setValue(year);
        months.setValue(c.get(Calendar.MONTH));
        updateDays();
        days.setValue(c.get(Calendar.DAY_OF_MONTH));
        hours.setValue(c.get(Calendar.HOUR_OF_DAY));
        minutes.setValue(c.get(Calendar.MINUTE));
    }

    /** The date the wheels show, to the minute. */
    public Date getDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(years.getValue(), months.getValue(), 1, hours.getValue(), minutes.getValue());
        c.set(Calendar.DAY_OF_MONTH, Math.min(days.getValue(), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return c.getTime();
    }

    /** Fits the day wheel to the length of the chosen month, keeping the day where it can. */
    private void updateDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(years.getValue(), months.getValue(), 1);
        int count = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        SimpleDateFormat weekday = new SimpleDateFormat("EE", Locale.getDefault());
        String[] labels = new String[count];
        for (int d = 1; d <= count; d++) {
            c.set(Calendar.DAY_OF_MONTH, d);
            labels[d - 1] = weekdays ? weekday.format(c.getTime()) + " " + d : String.valueOf(d);
        }
        int day = Math.max(1, Math.min(days.getValue(), count));
        days.setDisplayedValues(null);
        days.setMinValue(1);
        days.setMaxValue(count);
        days.setDisplayedValues(labels);
        days.setValue(day);
    }
}
