/*
 * Keeps calendars and event instances in two in-memory SQLite tables for the app's calendar
 * queries. register creates the provider under the calendar authority; tests then add rows with
 * calendar and event and let the app query them. Every query first needs READ_CALENDAR, then reads
 * either the calendars table or the instances that overlap the URI's time range.
 */
package com.dallemex.mylio;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Android's calendar provider belongs to the host, and Robolectric has none. This one keeps
 * calendars and event instances in SQLite and answers the app's queries the way the provider
 * does: instances by the time range in the URI, and nothing without READ_CALENDAR.
 */
public class TestCalendarProvider extends ReadOnlyProvider {
    /**
     * An in-memory database created in onCreate; its rows last as long as this provider object.
     */
    private SQLiteDatabase mDb;

    /**
     * The provider is created under CalendarContract.AUTHORITY so the app's resolver reaches it,
     * and the instance is returned so a test can add rows.
     */
    static TestCalendarProvider register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = CalendarContract.AUTHORITY;
        return Robolectric.buildContentProvider(TestCalendarProvider.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("create table calendars (_id integer primary key, name text, visible integer,"
                + " account_name text, account_type text, ownerAccount text, calendar_displayName text,"
                + " calendar_access_level integer, sync_events integer)");
        mDb.execSQL("create table instances (_id integer primary key, event_id integer, calendar_id integer,"
                + " title text, description text, begin integer, end integer, allDay integer, rrule text, rdate text)");
        return true;
    }

    /**
     * Adds a synced calendar owned by the given account and returns its row id, which event takes
     * as calendarId; the display name is the name plus " calendar".
     */
    long calendar(String name, String account) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("calendar_displayName", name + " calendar");
        values.put("account_name", account);
        values.put("account_type", "com.example");
        values.put("ownerAccount", account);
        values.put("calendar_access_level", 700);
        values.put("sync_events", 1);
        return mDb.insert("calendars", null, values);
    }

    void event(long calendarId, String title, String description, long begin, long end, boolean allDay) {
        ContentValues values = new ContentValues();
        // The begin time also serves as the event id, so two events with the same begin share one
        // id.
        values.put("event_id", begin);
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("description", description);
        values.put("begin", begin);
        values.put("end", end);
        values.put("allDay", allDay ? 1 : 0);
        mDb.insert("instances", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Without the permission the query throws SecurityException rather than returning an empty
        // cursor.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: requires READ_CALENDAR");
        }
        List<String> path = uri.getPathSegments();
        if ("calendars".equals(path.get(0))) {
            return mDb.query("calendars", projection, selection, args, null, null, sort);
        }
        // instances/when/<begin>/<end>: the instances that overlap the range
        String range = "begin <= " + Long.parseLong(path.get(3)) + " and end >= " + Long.parseLong(path.get(2));
        // The caller's selection is wrapped in parentheses, so an "or" inside it stays within the
        // range's "and".
        return mDb.query("instances", projection,
                selection == null ? range : range + " and (" + selection + ")", args, null, null, sort);
    }
}
