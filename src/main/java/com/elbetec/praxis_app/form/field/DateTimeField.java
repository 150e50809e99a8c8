/*
 * A field that stores a date and time as text in the shared format and converts it to and from
 * Date. Each set can notify a listener and refreshes the bound control.
 */
package com.elbetec.praxis_app.form.field;

import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeField extends Field {
    /**
     * Static and shared, so changing it affects parsing and formatting in every instance.
     */
    public static String format = "dd.MM.yyyy HH:mm";
    private OnDateChangedListener listener;
    public DateTimeField(String name, String value) {
        super(name, value);
        controlClass = "com.elbetec.praxis_app.form.control.DateTimeControl";
    }
    public Date getDate() {
        Date date = DateHelper.parse(getValue(), format, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        // When parsing yields null, the current time is returned, so callers never receive null.
        if (date == null) date = new Date();
        return date;
    }

    public void setDate(Date date) {
        // Never notifies the listener.
        setDate(date, false);
    }
    public void setOnChangeListener(OnDateChangedListener listener) {
        this.listener = listener;
    }
    public void setDate(Date date, Boolean notify) {
        value = DateHelper.format(date, format, Locale.US, TimeZone.getDefault());
        // The listener runs before the bound control is refreshed.
        if (listener != null && notify) listener.onDateChange(date);
        if (this.control != null) this.control.setField(this);
    }
}
