/*
 * Stands in for the device's calendar content provider in tests, keeping its calendars and
 * inserted events in two public lists that tests can read and change directly. Queries are
 * answered from those lists according to the first path segment: calendars, a single event by id,
 * or event instances in a time range. Inserts add events with increasing ids. Delete and update
 * change nothing.
 */
package com.elbetec.praxis_app.messages;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's calendar provider for the tests: writable calendars, the events the app
 * inserts, and the instances of those events in a time range (CalendarContract's columns).
 */
public class DeviceCalendar extends ContentProvider {
    /**
     * Calendar ids are each name's position plus one, so the single default calendar is id 1 and a
     * calendar added by a test becomes id 2.
     */
    public final List<String> calendars = new ArrayList<>(List.of("Privat"));
    /**
     * Each inserted row plus the "_id" that insert assigns, in insertion order.
     */
    public final List<ContentValues> events = new ArrayList<>();

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded, so the resolver can use it.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Only the columns the caller asks for are filled in; add copies each one from the row's
        // values.
        MatrixCursor cursor = new MatrixCursor(projection);
        List<String> path = uri.getPathSegments();
        // The path test sits in the loop condition, so calendar rows are produced only for a
        // "calendars" URI and for nothing else.
        for (int i = 0; i < calendars.size() && path.get(0).equals("calendars"); i++) {
            ContentValues calendar = new ContentValues();
            calendar.put(CalendarContract.Calendars._ID, i + 1L);
            calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendars.get(i));
            add(cursor, calendar);
        }
        for (ContentValues event : events) {
            // An "events" query matches on the event's id, passed as the first selection argument.
            if (path.get(0).equals("events") && event.getAsString("_id").equals(args[0])) {
                add(cursor, event);
            } else if (path.get(0).equals("instances") && event.getAsLong("dtstart") < Long.parseLong(path.get(3))
                    && event.getAsLong("dtend") > Long.parseLong(path.get(2)) && event.getAsString("title").contains(path.get(4))) {
                // An instance has to overlap the range: it starts before the range end (fourth
                // segment) and ends after the range start (third). Its title must also contain the
                // fifth segment. With a range of 8:00 to 9:00, an event from 8:45 to 9:30 matches,
                // but one ending exactly at 8:00 does not.
                ContentValues instance = new ContentValues(event);
                instance.put("event_id", event.getAsLong("_id"));
                instance.put("begin", event.getAsLong("dtstart"));
                instance.put("end", event.getAsLong("dtend"));
                add(cursor, instance);
            }
        }
        return cursor;
    }

    private static void add(MatrixCursor cursor, ContentValues row) {
        MatrixCursor.RowBuilder builder = cursor.newRow();
        for (String column : cursor.getColumnNames()) {
            // A column the row does not hold gets null from ContentValues.get, so the cursor has a
            // null in that cell.
            builder.add(row.get(column));
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues event = new ContentValues(values);
        // The id is computed before the add and the URI after it, so both hold the same number:
        // the first event gets _id 1 and a URI ending in /1.
        event.put("_id", events.size() + 1L);
        events.add(event);
        return ContentUris.withAppendedId(uri, events.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Returning 0 reports that no rows were deleted.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Returning 0 reports that no rows were updated.
        return 0;
    }
}
