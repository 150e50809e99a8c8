package com.elbetec.praxis_app.messages.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A device calendar an appointment can be written to. id is the calendar's _ID as text, as it goes
 * into CalendarContract.Events.CALENDAR_ID.
 */
public class CalendarInfo {
    public String id = "";
    public String name = "";
    public boolean checked = false;

    /**
     * The calendars the app may write events to. Empty when there are none or the calendar
     * permission is missing.
     */
    public static List<CalendarInfo> getAllAvailable(Context ctx) {
        List<CalendarInfo> result = new ArrayList<>();
        String[] proj = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
        String selection = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?";
        String[] args = new String[]{"" + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR};
        try (Cursor cursor = ctx.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, proj, selection, args, null)) {
            while (cursor != null && cursor.moveToNext()) {
                CalendarInfo info = new CalendarInfo();
                info.id = "" + cursor.getLong(0);
                String name = cursor.getString(1);
                info.name = name == null ? "" : name;
                result.add(info);
            }
        } catch (SecurityException e) {
            Log.e("CalendarInfo", "no calendar permission: " + e.getMessage());
        }
        return result;
    }
}
