/*
 * Adds to dates, measures the time between them and parses them, defaulting to UTC and the POSIX
 * locale. The add methods work through a Calendar set to the given zone. Parsing builds a fresh
 * SimpleDateFormat on each call and returns null instead of throwing.
 */
package app.form.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    static {
        // looked up once at class load; the result is not kept
        TimeZone.getTimeZone("Europe/Berlin");
    }
    public static final Locale POSIX_LOCALE = new Locale("en", "US", "POSIX");

    /**
     * Adds in calendar terms within the zone, so adding one DAY_OF_MONTH across a daylight-saving
     * change keeps the wall time and may move 23 or 25 hours; in UTC it always moves 24.
     */
    public static Date addToField(Date date, int field, int days, TimeZone timeZone)
    {
        Calendar calendar = calendarFor(date, timeZone);
        calendar.add(field, days);
        return calendar.getTime();
    }

    public static Date addDays(Date date, int days) {
        return addDaysInZone(date, days, UTC);
    }

    public static Date addDaysInZone(Date date, int days, TimeZone timeZone)
    {
        return addToField(date, Calendar.DAY_OF_MONTH, days, timeZone);
    }

    /**
     * TimeUnit.convert truncates toward zero: 36 hours gives 1, and an end before the start gives
     * a negative count.
     */
    public static long daysBetween(Date startDate, Date endDate)
    {
        return timeBetween(startDate, endDate, TimeUnit.DAYS);
    }

    private static Calendar calendarFor(Date date, TimeZone timeZone)
    {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeZone(timeZone);
        calendar.setTime(date);
        return calendar;
    }

    public static long timeBetween(Date startDate, Date endDate, TimeUnit timeUnit)
    {
        long time = endDate.getTime() - startDate.getTime();
        return timeUnit.convert(time, TimeUnit.MILLISECONDS);
    }

    public static Date parseDate(String dateString, String format) {
        return parseDateWith(dateString, format, POSIX_LOCALE, UTC);
    }

    public static Date parseDateWith(String dateString, String format, Locale locale, TimeZone timeZone)
    {
        if (dateString == null) return null;
        if (dateString.isEmpty()) return null;

        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // parse(String) may accept a valid prefix and ignore any trailing text.
        SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
        formatter.setTimeZone(timeZone);
        try
        {
            return formatter.parse(dateString);

        } catch (ParseException e)
        {
            return null;
        }
    }

}
