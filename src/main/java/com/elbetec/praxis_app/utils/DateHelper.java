/*
 * Date arithmetic, midnight truncation, formatting and parsing, built on Calendar and
 * SimpleDateFormat. Each call creates its own Calendar or formatter, so no formatter state is
 * shared between calls. Format and parse accept a null locale or zone and fall back to device
 * defaults. The TS pair fixes the locale and UTC, so stored timestamps read back the same on any
 * device. Bad input to format or parse yields null instead of an exception.
 */
package com.elbetec.praxis_app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateHelper {

    /**
     * Pattern with a numeric zone offset such as -0800, for exchanging full timestamps.
     */
    public static final String longFormat = "yyyy-MM-dd'T'HH:mm:ssZZZ";
    /**
     * Fourteen digits from year down to second with no separators, so sorting the strings as text
     * sorts them by time when all use one zone.
     */
    public static final String dbSortableLongFormat = "yyyyMMddHHmmss";
    /**
     * Fixed locale so digits and calendar fields do not vary with the user's language settings.
     */
    public static final Locale locale_en_US_POSIX = new Locale("en", "US", "POSIX");
    public static final TimeZone timezone_UTC = TimeZone.getTimeZone("UTC");
    public static final TimeZone timezone_Berlin = TimeZone.getTimeZone("Europe/Berlin");

    /**
     * Calendar.add rolls larger fields over, so adding one day to the last day of a month gives
     * the first of the next; negative values subtract.
     */
    public static Date addDays(Date date, int days) {

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(date);
        cal.add(Calendar.DATE, days); //minus number would decrement the days
        return cal.getTime();

    }

    /**
     * Month addition clamps the day, so adding one month to a 31st lands on the last day of a
     * 30-day month.
     */
    public static Date addMonths(Date date, int months) {

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(date);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();

    }

    public static Date addSeconds(Date date, int amount) {

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(date);
        cal.add(Calendar.SECOND, amount);
        return cal.getTime();

    }

    public static Date addYears(Date date, int years) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.YEAR, years);
        return cal.getTime();

    }

    public static Date calendarToDate(Calendar cal) {
        return cal.getTime();
    }

    public static Date clearTime(Date date) {
        return clearTime(date,null);
    }

    /**
     * Midnight is computed in the given zone, or the default zone when null, so one instant can
     * give different results for UTC and a local zone.
     */
    public static Date clearTime(Date date, TimeZone customTZ) {
        if (customTZ == null) {
            customTZ = TimeZone.getDefault();
        }
        Calendar cal = Calendar.getInstance(customTZ);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    public static Calendar dateToCalendar(Date date) {
        Calendar retval = Calendar.getInstance();
        retval.setTime(date);
        return retval;
    }

    public static String format(Date date, String format) {
        return format(date, format, null, null);
    }

    /**
     * Only formatting is inside the try, so a bad pattern still throws from the SimpleDateFormat
     * constructor; a null date returns null.
     */
    public static String format(Date date, String format, Locale locale, TimeZone tz) {

        if (date == null) {
            return null;
        }

        if (locale == null) {
            locale = Locale.getDefault();
        }

        if (tz == null) {
            tz = TimeZone.getDefault();
        }

        SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
        formatter.setTimeZone(tz);

        try {
            return formatter.format(date);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Always UTC with the fixed locale, matching parseAsTS, so the string round-trips regardless
     * of device settings.
     */
    public static String formatAsTS(Date date) {
        return format(date, dbSortableLongFormat, locale_en_US_POSIX, timezone_UTC);
    }

    /**
     * Positive when date2 is later; TimeUnit.convert truncates toward zero, e.g. 90 minutes in
     * HOURS gives 1.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {

        long diffInMillisec = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillisec, TimeUnit.MILLISECONDS);

    }

    public static Date minusDays(Date date, int days) {

        return addDays(date, (-1) * days);

    }

    /**
     * DAY_OF_WEEK runs from Sunday=1 to Saturday=7, with MONDAY=2. Wednesday (4) therefore moves
     * 2-4=-2 days and a Monday moves 0. Sunday needs its own case because 2-1 would move forward
     * to the next Monday. The time of day is kept.
     */
    public static Date nearestMonday(Date d) {

        // returns the Monday of the same week; Sunday belongs to the week before
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SUNDAY) {
            return addDays(d, -6);
        }

        return addDays(d, Calendar.MONDAY - dayOfWeek);
    }

    /**
     * Unlike format, this overload defaults to UTC, not the device zone.
     */
    public static Date parse(String dateStr, String format) {
        return parse(dateStr, format, Locale.getDefault(), TimeZone.getTimeZone("UTC"));
    }

    public static Date parse(String dateStr, String format, TimeZone tz) {
        return parse(dateStr, format, Locale.getDefault(), tz);
    }

    /**
     * Null, empty and unparsable strings all return null; the zone applies to patterns that carry
     * no offset of their own.
     */
    public static Date parse(String dateStr, String format, Locale locale, TimeZone tz) {

        if (dateStr == null) {
            return null;
        }

        if (dateStr.isEmpty()) {
            return null;
        }

        if (locale == null) {
            locale = Locale.getDefault();
        }

        if (tz == null) {
            tz = TimeZone.getDefault();
        }

        SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
        formatter.setTimeZone(tz);
        try {
            return formatter.parse(dateStr);
        } catch (ParseException e) {
            return null;
        }


    }

    public static Date parseAsTS(String dateStr) {
        return parse(dateStr, dbSortableLongFormat, locale_en_US_POSIX, timezone_UTC);
    }

}
