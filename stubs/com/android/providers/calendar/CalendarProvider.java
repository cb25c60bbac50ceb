// Stand-in for Android's own calendar provider (authority com.android.calendar, the tables of
// android.provider.CalendarContract), which Robolectric does not have. It keeps Calendars, Events,
// Attendees, Reminders, ExtendedProperties, Colors and CalendarCache in SQLite, with only the
// columns the app reads and writes, and answers instances/when/<begin>/<end> by expanding each
// event's RRULE/RDATE/EXRULE/EXDATE (with org.dmfs lib-recur) into the requested window. The
// tables start empty, except CalendarCache, which holds the provider's own time zone rows
// (timezoneType "auto", timezoneInstances the device zone) for the app to read and update. An
// event's colour key (eventColor_index) sets its eventColor from the Colors table.
// Register it with Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar").
// The legacy authority "calendar" is matched too and shares the same database file, so registering
// the class a second time under "calendar" serves the same tables there.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.InstanceIterator;
import org.dmfs.rfc5545.RecurrenceSet;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recurrenceset.Difference;
import org.dmfs.rfc5545.recurrenceset.Merged;
import org.dmfs.rfc5545.recurrenceset.OfList;
import org.dmfs.rfc5545.recurrenceset.OfRule;
import org.dmfs.rfc5545.recurrenceset.OfRuleAndFirst;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class CalendarProvider extends ContentProvider {

    public static final String TAG = "CalendarProvider";
    public static final String DATABASE_NAME = "calendar_stand_in.db";

    public static final int CALENDARS = 1;
    public static final int CALENDARS_ID = 2;
    public static final int EVENTS = 3;
    public static final int EVENTS_ID = 4;
    public static final int INSTANCES = 5;
    public static final int ATTENDEES = 6;
    public static final int ATTENDEES_ID = 7;
    public static final int REMINDERS = 8;
    public static final int REMINDERS_ID = 9;
    public static final int EXTENDED_PROPERTIES = 10;
    public static final int EXTENDED_PROPERTIES_ID = 11;
    public static final int COLORS = 12;
    public static final int PROPERTIES = 13;

    /** Table written and read for each code; Events are read through view_events. */
    public static final String[] TABLES = {
            null, "Calendars", "Calendars", "Events", "Events", "Instances", "Attendees", "Attendees",
            "Reminders", "Reminders", "ExtendedProperties", "ExtendedProperties", "Colors", "CalendarCache"
    };

    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (String authority : new String[]{"com.android.calendar", "calendar"}) {
            uriMatcher.addURI(authority, "calendars", CALENDARS);
            uriMatcher.addURI(authority, "calendars/#", CALENDARS_ID);
            uriMatcher.addURI(authority, "events", EVENTS);
            uriMatcher.addURI(authority, "events/#", EVENTS_ID);
            uriMatcher.addURI(authority, "instances/when/#/#", INSTANCES);
            uriMatcher.addURI(authority, "attendees", ATTENDEES);
            uriMatcher.addURI(authority, "attendees/#", ATTENDEES_ID);
            uriMatcher.addURI(authority, "reminders", REMINDERS);
            uriMatcher.addURI(authority, "reminders/#", REMINDERS_ID);
            uriMatcher.addURI(authority, "extendedproperties", EXTENDED_PROPERTIES);
            uriMatcher.addURI(authority, "extendedproperties/#", EXTENDED_PROPERTIES_ID);
            uriMatcher.addURI(authority, "colors", COLORS);
            uriMatcher.addURI(authority, "properties", PROPERTIES);
        }
    }

    /** The event columns, in the order the Events table and both views list them. */
    public static final String[] EVENT_COLUMNS = {
            "calendar_id", "_sync_id", "sync_data3", "title", "eventLocation", "description", "eventColor",
            "eventColor_index", "eventStatus", "selfAttendeeStatus", "dtstart", "dtend", "duration",
            "eventTimezone", "allDay", "accessLevel", "availability", "hasAlarm", "hasExtendedProperties", "rrule",
            "rdate", "exrule", "exdate", "original_sync_id", "originalInstanceTime", "originalAllDay",
            "hasAttendeeData", "guestsCanModify", "guestsCanInviteOthers", "guestsCanSeeGuests", "organizer",
            "deleted"
    };

    /** "Events.x AS x, ..." for the views, where Calendars has columns of the same names. */
    public static String eventColumnsOfViews() {
        StringBuilder columns = new StringBuilder();
        for (String column : EVENT_COLUMNS) {
            columns.append("Events.").append(column).append(" AS ").append(column).append(", ");
        }
        return columns.toString();
    }

    /** The calendar columns that event and instance rows carry, plus the colour shown for them. */
    public static final String CALENDAR_COLUMNS =
            "Calendars.account_name AS account_name, Calendars.account_type AS account_type, "
            + "Calendars.name AS name, Calendars.calendar_displayName AS calendar_displayName, "
            + "Calendars.calendar_color AS calendar_color, Calendars.calendar_access_level AS calendar_access_level, "
            + "Calendars.calendar_timezone AS calendar_timezone, Calendars.ownerAccount AS ownerAccount, "
            + "IFNULL(Events.eventColor, Calendars.calendar_color) AS displayColor";

    public static final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            // Lets the Events trigger also clear the children of the exceptions it removes.
            db.execSQL("PRAGMA recursive_triggers = ON");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE Calendars ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, name TEXT, "
                    + "calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, "
                    + "sync_events INTEGER NOT NULL DEFAULT 0, calendar_timezone TEXT, ownerAccount TEXT, "
                    + "deleted INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE Events ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, _sync_id TEXT, sync_data3 TEXT, "
                    + "title TEXT, eventLocation TEXT, description TEXT, eventColor INTEGER, eventColor_index TEXT, "
                    + "eventStatus INTEGER, selfAttendeeStatus INTEGER NOT NULL DEFAULT 0, dtstart INTEGER, "
                    + "dtend INTEGER, duration TEXT, eventTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0, "
                    + "accessLevel INTEGER NOT NULL DEFAULT 0, availability INTEGER NOT NULL DEFAULT 0, "
                    + "hasAlarm INTEGER NOT NULL DEFAULT 0, hasExtendedProperties INTEGER NOT NULL DEFAULT 0, "
                    + "rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, original_sync_id TEXT, "
                    + "originalInstanceTime INTEGER, originalAllDay INTEGER, "
                    + "hasAttendeeData INTEGER NOT NULL DEFAULT 0, guestsCanModify INTEGER NOT NULL DEFAULT 0, "
                    + "guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1, guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1, "
                    + "organizer TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
            // Filled for one query at a time by queryInstances, and emptied again before it returns.
            db.execSQL("CREATE TABLE Instances ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, end INTEGER, "
                    + "startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER)");
            db.execSQL("CREATE TABLE Attendees ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT, "
                    + "attendeeEmail TEXT, attendeeStatus INTEGER, attendeeRelationship INTEGER, attendeeType INTEGER)");
            db.execSQL("CREATE TABLE Reminders ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, "
                    + "method INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE ExtendedProperties ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, name TEXT, value TEXT)");
            db.execSQL("CREATE TABLE Colors ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, "
                    + "color_type INTEGER, color_index TEXT, color INTEGER)");
            db.execSQL("CREATE TABLE CalendarCache (key TEXT PRIMARY KEY, value TEXT)");

            db.execSQL("CREATE VIEW view_events AS SELECT Events._id AS _id, " + eventColumnsOfViews()
                    + CALENDAR_COLUMNS + " FROM Events LEFT JOIN Calendars ON Calendars._id = Events.calendar_id");
            db.execSQL("CREATE VIEW view_instances AS SELECT Instances._id AS _id, Instances.event_id AS event_id, "
                    + "begin, end, startDay, endDay, startMinute, endMinute, " + eventColumnsOfViews()
                    + CALENDAR_COLUMNS + " FROM Instances JOIN Events ON Events._id = Instances.event_id "
                    + "LEFT JOIN Calendars ON Calendars._id = Events.calendar_id");

            // A removed event takes its attendees, reminders, properties and exceptions with it; a
            // removed calendar takes its events.
            db.execSQL("CREATE TRIGGER events_cleanup DELETE ON Events BEGIN "
                    + "DELETE FROM Attendees WHERE event_id = old._id; "
                    + "DELETE FROM Reminders WHERE event_id = old._id; "
                    + "DELETE FROM ExtendedProperties WHERE event_id = old._id; "
                    + "DELETE FROM Events WHERE old._sync_id IS NOT NULL AND original_sync_id = old._sync_id; "
                    + "END");
            db.execSQL("CREATE TRIGGER calendar_cleanup DELETE ON Calendars BEGIN "
                    + "DELETE FROM Events WHERE calendar_id = old._id; "
                    + "END");

            // An event given a colour key (eventColor_index) takes eventColor, and so displayColor,
            // from the event colour (color_type 1) of that key in its calendar's account; an
            // emptied key clears it.
            String colorOfKey = "UPDATE Events SET eventColor = (SELECT Colors.color FROM Colors "
                    + "JOIN Calendars ON Calendars.account_name = Colors.account_name "
                    + "AND Calendars.account_type = Colors.account_type WHERE Calendars._id = new.calendar_id "
                    + "AND Colors.color_type = 1 AND Colors.color_index = new.eventColor_index) "
                    + "WHERE _id = new._id; END";
            db.execSQL("CREATE TRIGGER event_color_insert AFTER INSERT ON Events "
                    + "WHEN new.eventColor_index <> '' BEGIN " + colorOfKey);
            db.execSQL("CREATE TRIGGER event_color_update AFTER UPDATE OF eventColor_index ON Events BEGIN "
                    + colorOfKey);

            // The provider's own time zone settings, which the app updates by key: instances follow
            // the device zone ("auto") until a "home" zone is set.
            String zone = TimeZone.getDefault().getID();
            db.execSQL("INSERT INTO CalendarCache (key, value) VALUES (?, ?)", new Object[]{"timezoneType", "auto"});
            db.execSQL("INSERT INTO CalendarCache (key, value) VALUES (?, ?)", new Object[]{"timezoneInstances", zone});
            db.execSQL("INSERT INTO CalendarCache (key, value) VALUES (?, ?)", new Object[]{"timezoneInstancesPrevious", zone});
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Runs the batch in one transaction, so a failing operation leaves none of the others applied.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    public static int match(Uri uri) {
        int code = uriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** Adds "_id = ?" for the row URIs, with the id as the first argument. */
    public static String whereWithId(Uri uri, int code, String selection) {
        if (code != CALENDARS_ID && code != EVENTS_ID && code != ATTENDEES_ID && code != REMINDERS_ID
                && code != EXTENDED_PROPERTIES_ID) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    public static String[] argsWithId(Uri uri, int code, String[] selectionArgs) {
        if (code != CALENDARS_ID && code != EVENTS_ID && code != ATTENDEES_ID && code != REMINDERS_ID
                && code != EXTENDED_PROPERTIES_ID) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        for (int i = 0; i < count; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        if (code == INSTANCES) {
            List<String> segments = uri.getPathSegments();
            long begin = Long.parseLong(segments.get(2));
            long end = Long.parseLong(segments.get(3));
            Cursor cursor = queryInstances(begin, end, projection, selection, selectionArgs, sortOrder);
            cursor.setNotificationUri(getContext().getContentResolver(),
                    new Uri.Builder().scheme("content").authority(uri.getAuthority()).build());
            return cursor;
        }
        String table = code == EVENTS || code == EVENTS_ID ? "view_events" : TABLES[code];
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(table, projection, whereWithId(uri, code, selection),
                argsWithId(uri, code, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        if (code == INSTANCES || code == CALENDARS_ID || code == EVENTS_ID || code == ATTENDEES_ID
                || code == REMINDERS_ID || code == EXTENDED_PROPERTIES_ID) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        long id = dbHelper.getWritableDatabase().insert(TABLES[code], null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        if (code == INSTANCES) {
            throw new UnsupportedOperationException("Cannot update " + uri);
        }
        int count = dbHelper.getWritableDatabase().update(TABLES[code], values, whereWithId(uri, code, selection),
                argsWithId(uri, code, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        if (code == INSTANCES || code == PROPERTIES) {
            throw new UnsupportedOperationException("Cannot delete " + uri);
        }
        int count = dbHelper.getWritableDatabase().delete(TABLES[code], whereWithId(uri, code, selection),
                argsWithId(uri, code, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Expands every event into the Instances table for [begin, end], queries view_instances with
     * the caller's selection and order, and returns a copy of the rows, so the table can be
     * emptied again before the next query fills it.
     */
    public Cursor queryInstances(long begin, long end, String[] projection, String selection,
                                 String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("Instances", null, null);
            expandInstances(db, begin, end);
            Cursor cursor = db.query("view_instances", projection, selection, selectionArgs, null, null, sortOrder);
            MatrixCursor copy = new MatrixCursor(cursor.getColumnNames(), cursor.getCount());
            int columns = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row[i] = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row[i] = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row[i] = cursor.getString(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row[i] = cursor.getBlob(i);
                            break;
                        default:
                            row[i] = null;
                    }
                }
                copy.addRow(row);
            }
            cursor.close();
            db.delete("Instances", null, null);
            db.setTransactionSuccessful();
            return copy;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The zone that startDay, endDay, startMinute and endMinute of timed events are counted in: the
     * device zone, or the "home" zone CalendarCache names.
     */
    public static TimeZone instancesTimeZone(SQLiteDatabase db) {
        String type = null;
        String zone = null;
        Cursor cursor = db.query("CalendarCache", new String[]{"key", "value"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            if ("timezoneType".equals(cursor.getString(0))) {
                type = cursor.getString(1);
            } else if ("timezoneInstances".equals(cursor.getString(0))) {
                zone = cursor.getString(1);
            }
        }
        cursor.close();
        if ("home".equals(type) && !TextUtils.isEmpty(zone)) {
            return TimeZone.getTimeZone(zone);
        }
        return TimeZone.getDefault();
    }

    public static final String[] EXPAND_COLUMNS = {
            "_id", "_sync_id", "dtstart", "dtend", "duration", "allDay", "eventTimezone", "rrule", "rdate",
            "exrule", "exdate", "eventStatus", "original_sync_id"
    };

    /**
     * Writes one Instances row for each occurrence that overlaps [begin, end]. All-day events are
     * kept in UTC and compared with the window moved to the same wall-clock times in UTC. An
     * occurrence that an exception row (original_sync_id, originalInstanceTime) replaces is left
     * out; a cancelled exception (eventStatus 2) adds no occurrence of its own.
     */
    public static void expandInstances(SQLiteDatabase db, long begin, long end) {
        TimeZone localZone = instancesTimeZone(db);
        TimeZone utc = TimeZone.getTimeZone("UTC");

        HashSet<String> replaced = new HashSet<>();
        Cursor exceptions = db.query("Events", new String[]{"original_sync_id", "originalInstanceTime"},
                "original_sync_id IS NOT NULL AND originalInstanceTime IS NOT NULL", null, null, null, null);
        while (exceptions.moveToNext()) {
            replaced.add(exceptions.getString(0) + "/" + exceptions.getLong(1));
        }
        exceptions.close();

        Cursor events = db.query("Events", EXPAND_COLUMNS, null, null, null, null, null);
        ContentValues values = new ContentValues();
        while (events.moveToNext()) {
            long eventId = events.getLong(0);
            String syncId = events.getString(1);
            if (events.isNull(2)) {
                continue;
            }
            long dtstart = events.getLong(2);
            boolean allDay = events.getInt(5) != 0;
            String rrule = events.getString(7);
            String rdate = events.getString(8);
            boolean recurring = !TextUtils.isEmpty(rrule) || !TextUtils.isEmpty(rdate);
            if (events.getString(12) != null && !events.isNull(11) && events.getInt(11) == 2) {
                continue;
            }

            long length;
            if (!recurring && !events.isNull(3)) {
                length = events.getLong(3) - dtstart;
            } else if (!TextUtils.isEmpty(events.getString(4))) {
                length = parseDuration(events.getString(4));
            } else if (!events.isNull(3)) {
                length = events.getLong(3) - dtstart;
            } else {
                length = 0;
            }

            TimeZone dayZone = allDay ? utc : localZone;
            long windowBegin = allDay ? begin + localZone.getOffset(begin) : begin;
            long windowEnd = allDay ? end + localZone.getOffset(end) : end;

            ArrayList<Long> starts = new ArrayList<>();
            if (!recurring) {
                starts.add(dtstart);
            } else {
                String zoneId = events.getString(6);
                TimeZone eventZone = allDay ? utc : TimeZone.getTimeZone(zoneId == null ? "UTC" : zoneId);
                try {
                    DateTime first = allDay ? new DateTime(utc, dtstart).toAllDay() : new DateTime(eventZone, dtstart);
                    RecurrenceSet set = recurrenceSet(first, eventZone, rrule, rdate, events.getString(9),
                            events.getString(10));
                    InstanceIterator iterator = set.iterator();
                    long from = windowBegin - length;
                    iterator.fastForward(allDay ? new DateTime(utc, from).toAllDay() : new DateTime(eventZone, from));
                    while (iterator.hasNext()) {
                        long start = iterator.next().getTimestamp();
                        if (start > windowEnd) {
                            break;
                        }
                        if (syncId == null || !replaced.contains(syncId + "/" + start)) {
                            starts.add(start);
                        }
                    }
                } catch (InvalidRecurrenceRuleException | RuntimeException e) {
                    Log.w(TAG, "event " + eventId + " has a repeat rule that cannot be expanded: " + e);
                    continue;
                }
            }

            for (long start : starts) {
                long stop = start + length;
                if (start > windowEnd || stop < windowBegin) {
                    continue;
                }
                long[] first = dayAndMinute(start, dayZone);
                long[] last = dayAndMinute(stop, dayZone);
                // An occurrence ending at midnight ends at minute 1440 of the day before, unless it
                // also starts at that midnight.
                if (last[1] == 0 && last[0] > first[0]) {
                    last[0]--;
                    last[1] = 24 * 60;
                }
                values.clear();
                values.put("event_id", eventId);
                values.put("begin", start);
                values.put("end", stop);
                values.put("startDay", first[0]);
                values.put("endDay", last[0]);
                values.put("startMinute", first[1]);
                values.put("endMinute", last[1]);
                db.insert("Instances", null, values);
            }
        }
        events.close();
    }

    /**
     * The occurrences of one event: DTSTART and each RRULE (lines apart), plus the RDATE dates,
     * less the EXRULE occurrences and the EXDATE dates.
     */
    public static RecurrenceSet recurrenceSet(DateTime first, TimeZone zone, String rrule, String rdate,
                                              String exrule, String exdate) throws InvalidRecurrenceRuleException {
        ArrayList<RecurrenceSet> included = new ArrayList<>();
        if (!TextUtils.isEmpty(rrule)) {
            for (String line : rrule.split("\n")) {
                if (!TextUtils.isEmpty(line.trim())) {
                    // DTSTART is the first occurrence and counts towards COUNT.
                    included.add(new OfRuleAndFirst(rule(line.trim(), first, zone), first));
                }
            }
        }
        if (included.isEmpty()) {
            included.add(new OfList(first));
        }
        addDates(included, rdate, zone);
        ArrayList<RecurrenceSet> excluded = new ArrayList<>();
        if (!TextUtils.isEmpty(exrule)) {
            for (String line : exrule.split("\n")) {
                if (!TextUtils.isEmpty(line.trim())) {
                    excluded.add(new OfRule(rule(line.trim(), first, zone), first));
                }
            }
        }
        addDates(excluded, exdate, zone);
        RecurrenceSet set = new Merged(included);
        return excluded.isEmpty() ? set : new Difference(set, new Merged(excluded));
    }

    /**
     * Parses a rule and brings its UNTIL to the kind of DTSTART: a date for all-day events, a time
     * in the event's zone for timed ones.
     */
    public static RecurrenceRule rule(String text, DateTime first, TimeZone zone) throws InvalidRecurrenceRuleException {
        if (text.contains("UNTIL=") && text.contains("COUNT=")) {
            // Android's provider takes a rule with both (it only warns) and ends the series at
            // whichever comes first; lib-recur refuses such a rule, so the earlier end is picked.
            RecurrenceRule byUntil = rule(text.replaceAll(";?COUNT=[0-9]+", ""), first, zone);
            RecurrenceRule byCount = rule(text.replaceAll(";?UNTIL=[0-9TZ]+", ""), first, zone);
            InstanceIterator counted = new OfRuleAndFirst(byCount, first).iterator();
            DateTime last = first;
            while (counted.hasNext()) {
                last = counted.next();
            }
            InstanceIterator untilEnd = new OfRuleAndFirst(byUntil, first).iterator();
            untilEnd.fastForward(last);
            if (untilEnd.hasNext()) {
                untilEnd.next();
            }
            return untilEnd.hasNext() ? byCount : byUntil;
        }
        RecurrenceRule rule = new RecurrenceRule(text);
        DateTime until = rule.getUntil();
        if (until != null) {
            if (first.isAllDay() && !until.isAllDay()) {
                rule.setUntil(until.toAllDay());
            } else if (!first.isAllDay() && until.isAllDay()) {
                rule.setUntil(new DateTime(zone, until.getYear(), until.getMonth(), until.getDayOfMonth(), 23, 59, 59));
            } else if (!first.isAllDay() && until.isFloating()) {
                rule.setUntil(until.swapTimeZone(zone));
            }
        }
        return rule;
    }

    /**
     * Adds the dates of an RDATE or EXDATE value: lines of "[TZID;]date,date,...", where a date is
     * YYYYMMDD or YYYYMMDDTHHMMSS[Z] and a "NAME=VALUE:" prefix is skipped.
     */
    public static void addDates(List<RecurrenceSet> sets, String value, TimeZone zone) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        for (String line : value.split("\n")) {
            TimeZone lineZone = zone;
            line = line.trim();
            int semicolon = line.indexOf(';');
            if (semicolon >= 0) {
                String id = line.substring(0, semicolon);
                lineZone = TimeZone.getTimeZone(id.startsWith("TZID=") ? id.substring(5) : id);
                line = line.substring(semicolon + 1);
            }
            int colon = line.lastIndexOf(':');
            if (colon >= 0) {
                line = line.substring(colon + 1);
            }
            if (!TextUtils.isEmpty(line)) {
                sets.add(new OfList(lineZone, line));
            }
        }
    }

    /**
     * Milliseconds of an RFC 5545 duration as the calendar stores it: "P3600S", "PT1H30M", "P1D",
     * "P2W", "-PT15M".
     */
    public static long parseDuration(String text) {
        long sign = 1;
        int i = 0;
        if (text.startsWith("-")) {
            sign = -1;
            i = 1;
        } else if (text.startsWith("+")) {
            i = 1;
        }
        long millis = 0;
        long number = 0;
        for (; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                number = number * 10 + (c - '0');
                continue;
            }
            switch (c) {
                case 'W':
                    millis += number * 7 * 24 * 3600000L;
                    break;
                case 'D':
                    millis += number * 24 * 3600000L;
                    break;
                case 'H':
                    millis += number * 3600000L;
                    break;
                case 'M':
                    millis += number * 60000L;
                    break;
                case 'S':
                    millis += number * 1000L;
                    break;
                default:
                    // 'P' and 'T' only mark where the parts begin.
                    break;
            }
            number = 0;
        }
        return sign * millis;
    }

    /** Julian day and minute of the day of a moment, counted in the given zone. */
    public static long[] dayAndMinute(long millis, TimeZone zone) {
        long local = millis + zone.getOffset(millis);
        long day = Math.floorDiv(local, 86400000L);
        long minute = Math.floorMod(local, 86400000L) / 60000L;
        return new long[]{day + 2440588L, minute};
    }
}
