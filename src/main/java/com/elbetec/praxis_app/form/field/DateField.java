package com.elbetec.praxis_app.form.field;

import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A day, kept in value as "dd.MM.yyyy".
 */
public class DateField extends Field {
    private static final String format = "dd.MM.yyyy";
    public DateField(String name, String value) {
        super(name, value);
        controlClass = "com.elbetec.praxis_app.form.control.DateControl";
    }
    /**
     * An empty or unparsable value yields the current date.
     */
    public Date getDate() {
        Date date = DateHelper.parse(getValue(), format, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        if (date == null) date = new Date();
        return date;
    }
    public void setDate(Date date) {
        value = DateHelper.format(date, format, Locale.US, TimeZone.getDefault());
    }
}
