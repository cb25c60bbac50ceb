/*
 * Reads and writes events, recurring-event instances, reminders and attendees through the Android
 * calendar content provider, mapping rows to and from EventContent objects. Callers get the shared
 * instance from getInstance, which refreshes the ContentResolver and checks that the provider can
 * be reached; the other instance methods depend on that call. Writes build the event's
 * ContentValues with putStandardValues and putRruleValues. addReminderOperations and
 * addAttendeeOperations then append child-row operations to one batch run by applyBatch, linked to
 * the event by a batch back-reference or by a literal event id. Reads query the instances table
 * for a time window and copy each column into EventContent, and searchEvents uses the
 * pendingQueries counter so an older search stops once a newer one begins.
 */
package jp.co.gartalin.refills;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import logging.Logger;
import app.support.PermissionChecker;
import text.TextFormatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Holds the provider URIs and the resolver as mutable public fields on a lazily created singleton.
 * The static helpers need no instance; every instance method needs getInstance to have set
 * resolver and the URIs first.
 */
public final class CalendarEventController {
    /**
     * Columns read from attendee rows; findEventInstance looks each one up by name, so their order
     * here carries no meaning.
     */
    public static final String[] attendeeProjection = new String[]{"attendeeName", "attendeeEmail", "attendeeStatus", "attendeeRelationship", "attendeeType"};
    /**
     * Columns read from events rows by deleteEventOccurrence and updateEventInstance, which take
     * _sync_id, dtstart, rrule, allDay and others from the cursor by name.
     */
    public static final String[] eventProjection = new String[]{"title", "eventLocation", "allDay", "eventColor", "eventTimezone", "dtstart", "dtend", "_id", "hasAlarm", "rrule", "rdate", "exrule", "exdate", "eventStatus", "selfAttendeeStatus", "calendar_id", "description", "duration", "accessLevel", "availability", "_sync_id", "hasAttendeeData", "guestsCanModify", "guestsCanInviteOthers", "guestsCanSeeGuests", "organizer"};
    /**
     * Shared across callers. getInstance replaces resolver on every call with the one from the
     * given context.
     */
    public static CalendarEventController instance = null;
    /**
     * Columns read from the instances table by searchEvents and findEventInstance; begin and end
     * hold each occurrence's own bounds, while event_id links back to the series row.
     */
    public static final String[] instanceProjection = new String[]{"title", "eventLocation", "allDay", "eventColor", "eventTimezone", "event_id", "begin", "end", "_id", "startDay", "endDay", "startMinute", "endMinute", "hasAlarm", "rrule", "rdate", "exrule", "exdate", "selfAttendeeStatus", "calendar_id", "description", "duration", "accessLevel", "availability", "hasAttendeeData", "guestsCanModify", "guestsCanInviteOthers", "guestsCanSeeGuests", "organizer", "ownerAccount", "selfAttendeeStatus", "eventColor_index", "displayColor", "hasExtendedProperties"};
    /**
     * Columns read from reminder rows in findEventInstance.
     */
    public static final String[] reminderProjection = new String[]{"minutes", "method"};
    /**
     * Provider URIs set once when the singleton is created; single-row access appends an id to
     * them with ContentUris.
     */
    public Uri attendeesUri;
    public Uri calendarsUri;
    public Uri eventsUri;
    public Uri instancesUri;
    /**
     * Number of searchEvents calls in progress. Every exit path of searchEvents decrements it
     * under the instance lock, and a row loop that sees it at 2 or more stops and returns null,
     * leaving the newer call to finish.
     */
    public int pendingQueries = 0;
    public Uri remindersUri;
    /**
     * Replaced on every getInstance call with the resolver of the context passed there; all
     * queries and batches go through it.
     */
    public ContentResolver resolver;

    /**
     * Builds an RFC 5545 style duration string from the event's start and end in milliseconds;
     * putRruleValues uses it when the event carries no duration of its own.
     */
    public static String buildDuration(EventContent event) {
        long start = event.start;
        long end = event.end;
        // All-day spans are rounded up to whole days: adding one millisecond less than a day
        // before dividing gives the ceiling. Example: a 25-hour span of 90,000,000 ms gives
        // (90,000,000 + 86,399,999) / 86,400,000 = 2, so P2D, and exactly 86,400,000 ms gives P1D.
        if (event.allDay) {
            return "P" + ((end - start) + 86399999) / 86400000 + "D";
        }
        // Timed events use whole seconds, truncated: 5,400,500 ms yields P5400S. An end before the
        // start yields a negative count.
        return "P" + (end - start) / 1000 + "S";
    }

    /**
     * dt is in milliseconds since the epoch, the same unit as dtstart.
     */
    public static boolean isAfterNow(long dt) {
        // A newly constructed Time is initialized to Jan 1, 1970.
        Time nowTime = new Time();
        // Returns true when dt is at or after that Time's millisecond value in the local zone, so
        // equal values pass. putStandardValues, searchEvents and findEventInstance use it as their
        // lower bound.
        return nowTime.toMillis(true) <= dt;
    }

    /**
     * Upper-bound check shared by putStandardValues, searchEvents and findEventInstance. The bound
     * is a fixed local-time instant built by Time.set, whose arguments are second, minute, hour,
     * day of month, zero-based month and year.
     */
    public static boolean isBeforeLimit(long dt) {
        Time timeEnd = new Time();
        timeEnd.set(0, 0, 0, 1, 0, 2037);
        // Strictly less than, so a value equal to the bound fails.
        return dt < timeEnd.toMillis(true);
    }

    /**
     * Returns null when context is null, the resolver is missing, permissions are not granted or
     * no provider client can be acquired. The singleton is still created in those cases, so a
     * later call with a usable context succeeds.
     */
    public static CalendarEventController getInstance(Context context) {
        if (instance == null) {
            CalendarEventController calendarEventController = new CalendarEventController();
            calendarEventController.pendingQueries = 0;
            instance = calendarEventController;
            instance.calendarsUri = Uri.parse("content://calendar/calendars");
            instance.eventsUri = Uri.parse("content://calendar/events");
            instance.instancesUri = Uri.parse("content://calendar/instances/when");
            instance.attendeesUri = Uri.parse("content://calendar/attendees");
            instance.remindersUri = Uri.parse("content://calendar/reminders");
            // URIs under the com.android.calendar authority, the same authority named in every
            // applyBatch call below.
            instance.calendarsUri = Uri.parse("content://com.android.calendar/calendars");
            instance.eventsUri = Uri.parse("content://com.android.calendar/events");
            instance.instancesUri = Uri.parse("content://com.android.calendar/instances/when");
            instance.attendeesUri = Uri.parse("content://com.android.calendar/attendees");
            instance.remindersUri = Uri.parse("content://com.android.calendar/reminders");
        }
        if (context == null) {
            return null;
        }
        // Runs on every call, so the singleton always holds the resolver from the latest caller's
        // context, even when that call then returns null below.
        instance.resolver = context.getContentResolver();
        if (instance.resolver == null) {
            return null;
        }
        ContentProviderClient provider = null;
        // The provider client is acquired only to confirm that the calendar authority can be
        // reached; without the required permissions it stays null and the call fails.
        if (PermissionChecker.hasRequiredPermissions(context)) {
            provider = instance.resolver.acquireContentProviderClient(Uri.parse("content://com.android.calendar"));
        }
        if (provider == null) {
            Logger.error("CalendarEventController", "getInstance(activity) URI type is invalid.");
            return null;
        }
        // Released at once because nothing keeps the client; later operations go through resolver.
        provider.release();
        return instance;
    }

    /**
     * Fills the core event columns from event and returns false at the first invalid field. Keys
     * written before a failure stay in values, so callers drop values when it returns false.
     */
    public static boolean putStandardValues(EventContent event, ContentValues values) {
        String title = event.title;
        // Null or empty text is stored as an empty string rather than left out, so an update
        // clears the column.
        if (TextUtils.isEmpty(title)) {
            values.put("title", "");
        } else {
            values.put("title", title);
        }
        String description = event.description;
        if (TextUtils.isEmpty(description)) {
            values.put("description", "");
        } else {
            values.put("description", description);
        }
        String location = event.location;
        if (TextUtils.isEmpty(location)) {
            values.put("eventLocation", "");
        } else {
            values.put("eventLocation", location);
        }
        long start = event.start;
        Long startValue = Long.valueOf(start);
        // start must be non-negative and pass both isAfterNow and isBeforeLimit. dtstart itself is
        // not written until every check has passed.
        if (start < 0 || !isAfterNow(start) || !isBeforeLimit(start)) {
            return false;
        }
        long end = event.end;
        Long endValue = Long.valueOf(end);
        // A negative end skips the ordering check. Otherwise end must not come before start, and
        // equal values are allowed.
        if (end >= 0 && end - start < 0) {
            return false;
        }
        int hasAlarm = event.hasAlarm ? 1 : 0;
        values.put("hasAlarm", Integer.valueOf(hasAlarm));
        ArrayList<EventContent.Reminder> reminders = event.reminders;
        // The alarm flag needs at least one reminder, because addReminderOperations iterates
        // event.reminders whenever hasAlarm is true.
        if (hasAlarm != 0 && (reminders == null || reminders.size() <= 0)) {
            Logger.error("CalendarEventController", "getStandardContentValues(*)  HasAlarm List empty, must be set valid List");
            return false;
        }
        int hasAttendees = event.hasAttendeeData ? 1 : 0;
        values.put("hasAttendeeData", Integer.valueOf(hasAttendees));
        ArrayList<EventContent.Attendee> attendees = event.attendees;
        // The same rule holds for attendees, which addAttendeeOperations iterates when
        // hasAttendeeData is true.
        if (hasAttendees != 0 && (attendees == null || attendees.size() <= 0)) {
            Logger.error("CalendarEventController", "getStandardContentValues(*)  HasAttendee List empty, must be set valid List");
            return false;
        }
        long calendarId = event.calendarId;
        Long calId = Long.valueOf(calendarId);
        // Zero and negative calendar ids are rejected.
        if (calendarId <= 0) {
            Logger.error("CalendarEventController", "getStandardContentValues(*)  Illegal calendar_id, must be set valid calendar_id");
            return false;
        }
        values.put("calendar_id", calId);
        // Booleans are stored as the integers 1 or 0, matching how searchEvents reads them back by
        // comparing against the string 0.
        values.put("allDay", Integer.valueOf(event.allDay ? 1 : 0));
        values.put("dtstart", startValue);
        // dtend is written here even for recurring events; putRruleValues later replaces it with
        // null when a rule applies.
        values.put("dtend", endValue);
        values.put("eventTimezone", event.timeZone);
        // visibility and transparency are passed unchanged into the accessLevel and availability
        // columns.
        values.put("accessLevel", Integer.valueOf(event.visibility));
        values.put("availability", Integer.valueOf(event.transparency));
        values.put("guestsCanModify", Integer.valueOf(event.guestsCanModify ? 1 : 0));
        values.put("guestsCanInviteOthers", Integer.valueOf(event.guestsCanInviteOthers ? 1 : 0));
        values.put("guestsCanSeeGuests", Integer.valueOf(event.guestsCanSeeGuests ? 1 : 0));
        return true;
    }

    /**
     * Appends an update that ends the series at the cursor's current row just before seriesEndDt,
     * for edits that split a series into the part before an occurrence and the part from it on.
     * The cursor must sit on an events row read with eventProjection.
     */
    public static void addRecurrenceUpdate(ArrayList<ContentProviderOperation> list, Cursor cursor, Uri updateUri, long seriesEndDt) {
        long dtstart = cursor.getLong(cursor.getColumnIndexOrThrow("dtstart"));
        String duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"));
        // Any nonzero allDay value counts as all-day.
        int allDay = cursor.getInt(cursor.getColumnIndexOrThrow("allDay")) != 0 ? 1 : 0;
        String rrule = cursor.getString(cursor.getColumnIndexOrThrow("rrule"));
        new EventContent();
        EventContent.RecurrenceRule rrule1 = new EventContent.RecurrenceRule();
        // The stored rule is parsed so that only its until part is replaced before it is
        // serialized again.
        rrule1.parseRule(rrule);
        Time time = new Time();
        ContentValues values = new ContentValues();
        time.timezone = "UTC";
        // UNTIL is set one second before the split point, in UTC, so the old series no longer
        // produces the occurrence at seriesEndDt. Example: a seriesEndDt of 10:00:00 UTC gives an
        // UNTIL of 09:59:59 UTC.
        time.set(seriesEndDt - 1000);
        // For all-day series the time is cut back to midnight of the same UTC day and marked
        // allDay, so format2445 emits a date with no time part.
        if (allDay != 0) {
            time.hour = 0;
            time.minute = 0;
            time.second = 0;
            time.allDay = true;
            time.normalize(false);
            int count = duration.length();
            // An all-day duration stored in seconds is rewritten in days, rounded up: P3600S gives
            // (3600 + 86399) / 86400 = 1, so P1D, and P86400S also gives P1D. duration must be
            // non-null and non-empty here, since charAt is called on it.
            if (duration.charAt(0) == 'P' && duration.charAt(count - 1) == 'S') {
                duration = TextFormatter.join("P", ((Integer.parseInt(duration.substring(1, count - 1)) + 86399) / 86400), "D");
            }
        }
        rrule1.until = time.format2445();
        // dtstart and duration are written back with the new rule, keeping the row in the duration
        // form that CalendarContract uses for recurring events.
        values.put("dtstart", Long.valueOf(dtstart));
        values.put("duration", duration);
        values.put("rrule", rrule1.toRuleString());
        list.add(ContentProviderOperation.newUpdate(updateUri).withValues(values).build());
    }

    /**
     * Deletes the event row with the given id and returns true only when the provider reports at
     * least one deleted row.
     */
    public final boolean deleteEvent(long eventId) {
        Uri deleteUri = ContentUris.withAppendedId(this.eventsUri, eventId);
        try {
            // A count of -1 is logged as a remote failure and 0 as a missing row; any other count
            // is taken as success.
            switch (this.resolver.delete(deleteUri, null, null)) {
                case -1:
                    Logger.error("CalendarEventController", "delete(id) RemoteException");
                    return false;
                case 0:
                    Logger.error("CalendarEventController", "delete(id) Nothing to delete");
                    return false;
                default:
                    return true;
            }
        } catch (IllegalArgumentException e) {
            Logger.error("CalendarEventController", "delete(id) IllegalArgumentException");
            return false;
        } catch (UnsupportedOperationException e) {
            Logger.error("CalendarEventController", "delete(id) UnsupportedOperationException");
            return false;
        } catch (IllegalStateException e) {
            Logger.error("CalendarEventController", "delete(id) IllegalStateException");
            return false;
        } catch (RuntimeException e) {
            Logger.error("CalendarEventController", "delete(id) RuntimeException");
            return false;
        }
    }

    /**
     * Removes one occurrence or part of a series, chosen by deleteType: 0 cancels only the
     * occurrence at occurStartDate, 1 deletes the whole event, and 2 removes that occurrence and
     * all later ones. Any other type logs and returns false, and the cursor is closed on every
     * path.
     */
    public final boolean deleteEventOccurrence(long eventId, long occurStartDate, long occurEndDate, int deleteType) {
        new Date(occurStartDate);
        new Date(occurEndDate);
        DateFormat.getDateTimeInstance(2, 2);
        Uri eventUri = ContentUris.withAppendedId(this.eventsUri, eventId);
        Cursor eventCursor;
        try {
            // Rows marked deleted are excluded, so an event already pending deletion counts as
            // gone.
            eventCursor = this.resolver.query(eventUri, eventProjection, "deleted <> 1", null, null);
        } catch (Exception e) {
            Logger.error("CalendarEventController", "delete(*...)  query for Event is Error");
            return false;
        }
        if (eventCursor == null) {
            Logger.error("CalendarEventController", "delete(*...)  eventCursor null");
            return false;
        } else if (eventCursor.getCount() <= 0) {
            Logger.error("CalendarEventController", "delete(*...)  event disappear");
            eventCursor.close();
            return false;
        }
        // Only the first row is used, since the URI names a single event id.
        eventCursor.moveToFirst();
        switch (deleteType) {
            // Type 0 inserts an exception row rather than changing the series.
            case 0:
                ContentValues values = new ContentValues();
                values.put("title", eventCursor.getString(eventCursor.getColumnIndexOrThrow("title")));
                int calendarId = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("calendar_id"));
                int allDay = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("allDay")) != 0 ? 1 : 0;
                String tz = eventCursor.getString(eventCursor.getColumnIndexOrThrow("eventTimezone"));
                String syncId = eventCursor.getString(eventCursor.getColumnIndexOrThrow("_sync_id"));
                // The exception is linked to its series through original_sync_id, so a series with
                // no sync id cannot have one and the call fails.
                if (syncId == null || eventCursor.isNull(eventCursor.getColumnIndexOrThrow("_sync_id")) || syncId.equals("")) {
                    eventCursor.close();
                    return false;
                }
                values.put("calendar_id", Integer.valueOf(calendarId));
                values.put("allDay", Integer.valueOf(allDay));
                values.put("dtstart", Long.valueOf(occurStartDate));
                values.put("dtend", Long.valueOf(occurEndDate));
                values.put("eventTimezone", tz);
                values.put("original_sync_id", syncId);
                // originalInstanceTime names the occurrence being replaced, and eventStatus 2, the
                // CalendarContract canceled status, hides it.
                values.put("originalInstanceTime", Long.valueOf(occurStartDate));
                values.put("originalAllDay", Integer.valueOf(allDay));
                values.put("eventStatus", 2);
                Uri insertedUri = this.resolver.insert(this.eventsUri, values);
                // A null URI is logged as a remote failure and a parsed id of -1 as a rejected
                // insert; otherwise the switch breaks and the method returns true.
                if (insertedUri == null) {
                    Logger.error("CalendarEventController", "delete(*...) RemoteException");
                    eventCursor.close();
                    return false;
                } else if (ContentUris.parseId(insertedUri) != -1) {
                    break;
                } else {
                    Logger.error("CalendarEventController", "delete(*...) insert failure. Check args of this function.");
                    eventCursor.close();
                    return false;
                }
            // Type 1 deletes the series row, and this path returns true once the call completes.
            case 1:
                this.resolver.delete(eventUri, null, null);
                break;
            case 2:
                long dtStart = eventCursor.getLong(eventCursor.getColumnIndexOrThrow("dtstart"));
                // If the occurrence is the first in the series, deleting the whole event removes
                // it and everything after it.
                if (dtStart == occurStartDate) {
                    this.resolver.delete(eventUri, null, null);
                    break;
                } else {
                    String rruleStr = eventCursor.getString(eventCursor.getColumnIndexOrThrow("rrule"));
                    new EventContent();
                    EventContent.RecurrenceRule rrule = new EventContent.RecurrenceRule();
                    // A stored rule that cannot be parsed ends the call before anything is
                    // written.
                    if (!rrule.parseRule(rruleStr)) {
                        eventCursor.close();
                        return false;
                    }
                    int allDay2 = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("allDay")) != 0 ? 1 : 0;
                    Time time = new Time();
                    // All-day events are read in UTC; timed ones in the default zone of a new
                    // Time, then converted.
                    if (allDay2 != 0) {
                        time.timezone = "UTC";
                    }
                    time.set(occurStartDate);
                    // Stepping back one second and normalizing puts UNTIL just before the deleted
                    // occurrence, so it is no longer produced. Example: an occurStartDate of
                    // 09:00:00 becomes 08:59:59, which is then expressed in UTC for format2445.
                    time.second--;
                    time.normalize(false);
                    time.switchTimezone("UTC");
                    rrule.until = time.format2445();
                    ContentValues values2 = new ContentValues();
                    // dtstart is written back unchanged with the shortened rule.
                    values2.put("dtstart", Long.valueOf(dtStart));
                    values2.put("rrule", rrule.toRuleString());
                    this.resolver.update(eventUri, values2, null, null);
                    break;
                }
            default:
                Logger.error("CalendarEventController", "delete(*...)  deleteType parameter error");
                eventCursor.close();
                return false;
        }
        eventCursor.close();
        return true;
    }

    /**
     * When hasAttendeeData is set, appends to list a delete of the event's stored attendee rows,
     * then one insert per attendee. With op 0, eventId is the index of the event insert in the
     * same batch and is linked by back-reference; with op 1 it is the literal event id; any other
     * op adds nothing.
     */
    public final void addAttendeeOperations(ArrayList<ContentProviderOperation> list, EventContent event, ContentValues values, long eventId, int op) {
        if (event.hasAttendeeData) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(this.attendeesUri);
            switch (op) {
                case 0:
                    // The one-element argument array is a placeholder: withSelectionBackReference
                    // fills index 0 with the id produced by the batch operation at position
                    // eventId.
                    builder.withSelection("event_id=?", new String[1]);
                    builder.withSelectionBackReference(0, (int) eventId);
                    break;
                case 1:
                    builder.withSelection("event_id=?", new String[]{Long.toString(eventId)});
                    break;
                default:
                    return;
            }
            // The delete goes in before the inserts, so the batch replaces the stored attendee
            // list instead of adding to it.
            list.add(builder.build());
            Iterator<EventContent.Attendee> attendeeIter = event.attendees.iterator();
            while (attendeeIter.hasNext()) {
                EventContent.Attendee thisAttendee = attendeeIter.next();
                // values is the caller's map, cleared and refilled for each attendee. After this
                // call it holds the last attendee's columns, so callers build the event operation
                // from it first.
                values.clear();
                values.put("attendeeName", thisAttendee.name);
                values.put("attendeeEmail", thisAttendee.email);
                values.put("attendeeStatus", Integer.valueOf(thisAttendee.status));
                values.put("attendeeRelationship", Integer.valueOf(thisAttendee.relation));
                values.put("attendeeType", Integer.valueOf(thisAttendee.type));
                // Attendees with no email are skipped with a warning, even though their columns
                // were already put into values.
                if (thisAttendee.email == null || thisAttendee.email.equals("")) {
                    Logger.warn("CalendarEventController", "getAttendeeContentValues(*)  Attendee Email is empty, must be set valid string.");
                } else {
                    ContentProviderOperation.Builder insertBuilder = null;
                    switch (op) {
                        case 0:
                            insertBuilder = ContentProviderOperation.newInsert(this.attendeesUri).withValues(values);
                            // For op 0, event_id comes from the result of the batch operation at
                            // index eventId, because that row does not exist until the batch runs.
                            insertBuilder.withValueBackReference("event_id", (int) eventId);
                            break;
                        case 1:
                            values.put("event_id", Long.valueOf(eventId));
                            insertBuilder = ContentProviderOperation.newInsert(this.attendeesUri).withValues(values);
                            break;
                        default:
                            return;
                    }
                    list.add(insertBuilder.build());
                }
            }
        }
    }

    /**
     * Returns the eid query parameter of the URI stored in the event's sync_data3 column, or null
     * when the row, the value or the parameter is missing.
     */
    public final String getSyncEid(long eventId) {
        String syncEid = null;
        Uri eventUri = ContentUris.withAppendedId(this.eventsUri, eventId);
        String[] eventProject = {"sync_data3"};
        Cursor eventCursor = this.resolver.query(eventUri, eventProject, null, null, null);
        if (eventCursor != null && eventCursor.moveToFirst()) {
            String value = eventCursor.getString(eventCursor.getColumnIndexOrThrow(eventProject[0]));
            if (!TextUtils.isEmpty(value)) {
                // The stored value is parsed as a URI, and a value with no eid parameter yields
                // null.
                syncEid = Uri.parse(value).getQueryParameter("eid");
            }
        }
        if (eventCursor != null) {
            eventCursor.close();
        }
        return syncEid;
    }

    /**
     * Builds reminder operations with the same op and eventId conventions as
     * addAttendeeOperations: a delete of the event's stored reminders, then one insert per
     * reminder.
     */
    public final void addReminderOperations(ArrayList<ContentProviderOperation> list, EventContent event, ContentValues values, long eventId, int op) {
        // hasAlarm implies a non-empty reminders list, which putStandardValues checks before
        // callers reach this point.
        if (event.hasAlarm) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(this.remindersUri);
            switch (op) {
                case 0:
                    builder.withSelection("event_id=?", new String[1]);
                    builder.withSelectionBackReference(0, (int) eventId);
                    break;
                case 1:
                    builder.withSelection("event_id=?", new String[]{Long.toString(eventId)});
                    break;
                default:
                    return;
            }
            list.add(builder.build());
            Iterator<EventContent.Reminder> remindIter = event.reminders.iterator();
            while (remindIter.hasNext()) {
                EventContent.Reminder reminder = remindIter.next();
                // Clears the caller's values for each reminder, so the event operation must
                // already have been built from it.
                values.clear();
                values.put("method", Integer.valueOf(reminder.method));
                values.put("minutes", Integer.valueOf(reminder.minutes));
                ContentProviderOperation.Builder insertBuilder = null;
                switch (op) {
                    case 0:
                        insertBuilder = ContentProviderOperation.newInsert(this.remindersUri).withValues(values);
                        insertBuilder.withValueBackReference("event_id", (int) eventId);
                        break;
                    case 1:
                        values.put("event_id", Long.valueOf(eventId));
                        insertBuilder = ContentProviderOperation.newInsert(this.remindersUri).withValues(values);
                        break;
                    default:
                        return;
                }
                list.add(insertBuilder.build());
            }
        } else {
            // When hasAlarm is false, only a delete of the event's reminder rows is added, with
            // eventId placed in the selection as text whatever the op.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(this.remindersUri);
            builder.withSelection("event_id=?", new String[]{Long.toString(eventId)});
            list.add(builder.build());
        }
    }

    /**
     * Adds recurrence columns to values and returns false only when the rule cannot be serialized
     * or the stored row cannot be queried. A null rule leaves values untouched.
     */
    public final boolean putRruleValues(EventContent event, ContentValues values) {
        EventContent.RecurrenceRule rrule = event.recurrenceRule;
        String duration = event.duration;
        if (rrule == null) {
            return true;
        }
        // A zero frequency means no recurrence: the rule is dropped from event, so later checks of
        // event.recurrenceRule see null, and values keep the dtend set by putStandardValues.
        if (rrule.frequency == 0) {
            event.recurrenceRule = null;
        } else if (!rrule.parsed) {
            if (event.eventId == -1) {
                return true;
            }
            Uri eventUri = ContentUris.withAppendedId(this.eventsUri, event.eventId);
            Cursor eventCursor;
            try {
                eventCursor = this.resolver.query(eventUri, new String[]{"rrule", "rdate", "exrule", "exdate"}, "deleted <> 1", null, null);
            } catch (Exception e) {
                Logger.error("CalendarEventController", "getRruleContentValues(*)  query for Event is Error");
                return false;
            }
            if (eventCursor == null) {
                return true;
            }
            if (eventCursor.moveToFirst()) {
                String column = eventCursor.getString(eventCursor.getColumnIndexOrThrow("rrule"));
                // Recurrence columns are copied only when the stored row has a rule; a stored row
                // with no rule leaves values unchanged.
                if (column != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("rrule"))) {
                    values.put("rrule", column);
                    String rDate = eventCursor.getString(eventCursor.getColumnIndexOrThrow("rdate"));
                    if (rDate != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("rdate"))) {
                        values.put("rdate", rDate);
                    }
                    String exrule = eventCursor.getString(eventCursor.getColumnIndexOrThrow("exrule"));
                    if (exrule != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("exrule"))) {
                        values.put("exrule", exrule);
                    }
                    String exdate = eventCursor.getString(eventCursor.getColumnIndexOrThrow("exdate"));
                    if (exdate != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("exdate"))) {
                        values.put("exdate", exdate);
                    }
                    // Recurring rows carry a duration instead of dtend: the event's own duration
                    // is used when present, otherwise one is built from start and end, and dtend
                    // is set to null.
                    values.put("duration", duration == null ? buildDuration(event) : duration);
                    values.put("dtend", (Long) null);
                }
                eventCursor.close();
                return true;
            }
            eventCursor.close();
            return true;
        } else {
            // A parsed rule must serialize to a non-empty string.
            String rruleStr2 = rrule.toRuleString();
            if (rruleStr2 == null || rruleStr2.equals("")) {
                Logger.error("CalendarEventController", "getRruleContentValues(*)  RecurrenceRule empty or illegal, must be set valid RecurrenceRule");
                return false;
            }
            values.put("rrule", rruleStr2);
            values.remove("dtend");
            String rDate = event.recurrenceDate;
            // Empty extra rule strings are left out rather than written.
            if (rDate != null && !rDate.equals("")) {
                values.put("rdate", rDate);
            }
            String exrule = event.exceptionRule;
            if (exrule != null && !exrule.equals("")) {
                values.put("exrule", exrule);
            }
            String exdate = event.exceptionDate;
            if (exdate != null && !exdate.equals("")) {
                values.put("exdate", exdate);
            }
            // As in the copy branch, duration replaces dtend, which ends up present with a null
            // value. Example: a one-hour timed event with no duration gives P3600S.
            values.put("duration", duration == null ? buildDuration(event) : duration);
            values.put("dtend", (Long) null);
        }
        return true;
    }

    /**
     * Inserts event with its reminders and attendees in one batch and, on success, stores the new
     * row id in event.eventId.
     */
    public final boolean insertEvent(EventContent event) {
        ContentValues values = new ContentValues();
        ArrayList<ContentProviderOperation> list = new ArrayList<>();
        // Invalid input returns false before anything is sent to the provider.
        if (!putStandardValues(event, values)) {
            Logger.error("CalendarEventController", "insert(*) Illegal parameter. Check args of this function.");
            return false;
        } else if (!putRruleValues(event, values)) {
            return false;
        } else {
            try {
                // offset is the index the event insert takes, which is 0 here because the list is
                // new. The helper methods use it as the back-reference source for event_id.
                int offset = list.size();
                list.add(ContentProviderOperation.newInsert(this.eventsUri).withValues(values).build());
                addReminderOperations(list, event, values, offset, 0);
                addAttendeeOperations(list, event, values, offset, 0);
                // All operations are applied as one batch against the calendar authority.
                ContentProviderResult[] res = this.resolver.applyBatch("com.android.calendar", list);
                // The event insert's result sits at the same index as its operation, and its URI
                // carries the new id.
                Uri returnUri = res[offset].uri;
                if (returnUri == null) {
                    Logger.error("CalendarEventController", "insert(*) RemoteException");
                    return false;
                }
                long newId = ContentUris.parseId(returnUri);
                if (newId == -1) {
                    Logger.error("CalendarEventController", "insert(*) insert failure. Check args of this function.");
                    return false;
                }
                event.eventId = newId;
                return true;
            } catch (IllegalArgumentException e) {
                Logger.error("CalendarEventController", "insert(*) IllegalArgumentException");
                return false;
            } catch (UnsupportedOperationException e) {
                Logger.error("CalendarEventController", "insert(*) UnsupportedOperationException");
                return false;
            } catch (IllegalStateException e) {
                Logger.error("CalendarEventController", "insert(*) IllegalStateException");
                return false;
            } catch (RuntimeException e) {
                Logger.error("CalendarEventController", "insert(*) RuntimeException");
                return false;
            } catch (OperationApplicationException e) {
                Logger.error("CalendarEventController", "insert(*) OperationApplicationException");
                return false;
            } catch (Exception e) {
                Logger.error("CalendarEventController", "insert(*) Exception");
                return false;
            }
        }
    }

    /**
     * Lists the occurrences between startDate and endDate in the given calendars, ordered by start
     * day, then start minute, then all-day first. Returns an empty iterator when calendarIDs is
     * empty, and null when a query fails or a newer search starts meanwhile.
     */
    public final Iterator searchEvents(long startDate, long endDate, ArrayList<Long> calendarIDs) {
        new Date(startDate);
        new Date(endDate);
        DateFormat.getDateTimeInstance(2, 2);
        ArrayList<EventContent> eventList = new ArrayList<>();
        String[] permissions = RefillsApplication.activityClassNames;
        // Clamps the window. A start that fails isAfterNow is replaced by the value a fresh Time
        // reports, and one past the limit by the last second before isBeforeLimit's bound, which
        // the Time.set call below builds.
        if (!isAfterNow(startDate)) {
            startDate = new Time().toMillis(true);
        } else if (!isBeforeLimit(startDate)) {
            Time timeEnd = new Time();
            timeEnd.set(59, 59, 23, 31, 11, 2036);
            startDate = timeEnd.toMillis(true);
        }
        // An end that fails isAfterNow shrinks the window to startDate; one past the limit is
        // clamped the same way as the start.
        if (!isAfterNow(endDate)) {
            endDate = startDate;
        } else if (!isBeforeLimit(endDate)) {
            Time timeEnd2 = new Time();
            timeEnd2.set(59, 59, 23, 31, 11, 2036);
            endDate = timeEnd2.toMillis(true);
        }
        // Registers this search so that later searches can be noticed from inside the row loop.
        synchronized (this) {
            this.pendingQueries++;
        }
        Uri.Builder builder = this.instancesUri.buildUpon();
        // The instances URI takes the window as two path segments, begin then end, in
        // milliseconds.
        ContentUris.appendId(builder, startDate);
        ContentUris.appendId(builder, endDate);
        String calQuery = "";
        try {
            // The calendar filter is an OR chain in parentheses. Example: ids 3 and 7 give
            // (calendar_id=3 OR calendar_id=7), and a single id 3 gives (calendar_id=3).
            if (calendarIDs.size() > 0) {
                int theLastIndex = calendarIDs.size();
                String calQuery2 = calQuery + "(";
                int counter = 0;
                Iterator calIter = calendarIDs.iterator();
                while (calIter.hasNext()) {
                    String idStr = ((Long) calIter.next()).toString();
                    // Only the last id leaves out the trailing OR.
                    if (counter == theLastIndex - 1) {
                        calQuery2 = calQuery2 + "calendar_id=" + idStr;
                    } else {
                        calQuery2 = calQuery2 + "calendar_id=" + idStr + " OR ";
                    }
                    counter++;
                }
                calQuery = calQuery2 + ")";
            } else if (calendarIDs.size() == 0) {
                synchronized (this) {
                    this.pendingQueries--;
                }
                return eventList.iterator();
            }
        } catch (Exception e) {
            Logger.error("CalendarEventController", "search(start,...) BEFORE query Error");
            synchronized (this) {
                this.pendingQueries--;
            }
            return null;
        }
        // Rows marked deleted are excluded on top of the calendar filter.
        String query = TextFormatter.concat(calQuery, " And deleted <> 1");
        Cursor eventCursor = null;
        try {
            // The query runs under the instance lock, so concurrent searches run their queries one
            // at a time.
            synchronized (this) {
                eventCursor = this.resolver.query(builder.build(), instanceProjection, query, null, "startDay ASC, startMinute ASC, allDay DESC");
            }
            if (eventCursor == null) {
                Logger.error("CalendarEventController", "search(start,...)  event null");
                synchronized (this) {
                    this.pendingQueries--;
                }
                return null;
            }
            while (eventCursor.moveToNext()) {
                // A newer search has started; give this one up.
                synchronized (this) {
                    // The counter includes this search, so 2 or more means another search is
                    // running. This one decrements the counter and returns null, so only the
                    // newest result is built.
                    if (this.pendingQueries >= 2) {
                        this.pendingQueries--;
                        eventCursor.close();
                        return null;
                    }
                }
                EventContent oneEvent = new EventContent();
                oneEvent.eventId = eventCursor.getLong(eventCursor.getColumnIndexOrThrow("event_id"));
                String title = eventCursor.getString(eventCursor.getColumnIndexOrThrow("title"));
                // Null text columns leave the EventContent fields at their defaults.
                if (title != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("title"))) {
                    oneEvent.title = title;
                }
                String description = eventCursor.getString(eventCursor.getColumnIndexOrThrow("description"));
                if (description != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("description"))) {
                    oneEvent.description = description;
                }
                String location = eventCursor.getString(eventCursor.getColumnIndexOrThrow("eventLocation"));
                if (location != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("eventLocation"))) {
                    oneEvent.location = location;
                }
                // Flags are read as strings, and any value other than 0 counts as true. A null
                // value would throw and be caught below.
                boolean allDay = !eventCursor.getString(eventCursor.getColumnIndexOrThrow("allDay")).equals("0");
                long begin = eventCursor.getLong(eventCursor.getColumnIndexOrThrow("begin"));
                long end = eventCursor.getLong(eventCursor.getColumnIndexOrThrow("end"));
                oneEvent.start = begin;
                oneEvent.end = end;
                oneEvent.allDay = allDay;
                oneEvent.hasAlarm = !eventCursor.getString(eventCursor.getColumnIndexOrThrow("hasAlarm")).equals("0");
                oneEvent.hasAttendeeData = !eventCursor.getString(eventCursor.getColumnIndexOrThrow("hasAttendeeData")).equals("0");
                oneEvent.calendarId = eventCursor.getLong(eventCursor.getColumnIndexOrThrow("calendar_id"));
                oneEvent.eventColor = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("eventColor"));
                oneEvent.visibility = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("accessLevel"));
                oneEvent.transparency = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("availability"));
                oneEvent.guestsCanModify = !eventCursor.getString(eventCursor.getColumnIndexOrThrow("guestsCanModify")).equals("0");
                oneEvent.guestsCanInviteOthers = !eventCursor.getString(eventCursor.getColumnIndexOrThrow("guestsCanInviteOthers")).equals("0");
                oneEvent.guestsCanSeeGuests = !eventCursor.getString(eventCursor.getColumnIndexOrThrow("guestsCanSeeGuests")).equals("0");
                oneEvent.organizer = eventCursor.getString(eventCursor.getColumnIndexOrThrow("organizer"));
                oneEvent.ownerAccount = eventCursor.getString(eventCursor.getColumnIndexOrThrow("ownerAccount"));
                oneEvent.selfAttendeeStatus = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("selfAttendeeStatus"));
                oneEvent.duration = eventCursor.getString(eventCursor.getColumnIndexOrThrow("duration"));
                oneEvent.timeZone = eventCursor.getString(eventCursor.getColumnIndexOrThrow("eventTimezone"));
                EventContent.RecurrenceRule rrule = new EventContent.RecurrenceRule();
                String rruleStr = eventCursor.getString(eventCursor.getColumnIndexOrThrow("rrule"));
                // A rule is attached whenever the row has one, whatever parseRule returns.
                if (rruleStr != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("rrule"))) {
                    rrule.parseRule(rruleStr);
                    oneEvent.recurrenceRule = rrule;
                }
                String rDate = eventCursor.getString(eventCursor.getColumnIndexOrThrow("rdate"));
                if (rDate != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("rdate"))) {
                    oneEvent.recurrenceDate = rDate;
                }
                String exrule = eventCursor.getString(eventCursor.getColumnIndexOrThrow("exrule"));
                if (exrule != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("exrule"))) {
                    oneEvent.exceptionRule = exrule;
                }
                String exdate = eventCursor.getString(eventCursor.getColumnIndexOrThrow("exdate"));
                if (exdate != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("exdate"))) {
                    oneEvent.exceptionDate = exdate;
                }
                oneEvent.displayName = eventCursor.getString(eventCursor.getColumnIndexOrThrow("eventColor_index"));
                oneEvent.displayColor = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("displayColor"));
                eventList.add(oneEvent);
            }
            // Reached only after every row has been read; the counter is decremented once below.
            eventCursor.close();
        } catch (Exception e) {
            Logger.error("CalendarEventController", "search(start,...)  query Error");
            if (eventCursor != null) {
                eventCursor.close();
            }
            synchronized (this) {
                this.pendingQueries--;
            }
            return null;
        }
        Iterator<EventContent> iterator;
        // This decrement pairs with the increment above, keeping the count right for other
        // searches.
        synchronized (this) {
            this.pendingQueries--;
            iterator = eventList.iterator();
        }
        return iterator;
    }

    /**
     * Loads the occurrence of eventId that begins exactly at origStartDate, with its sync account
     * details, reminders and attendees. Returns null when the start fails the range checks or a
     * query throws, and an EventContent with default fields when no occurrence matches.
     */
    public final EventContent findEventInstance(long eventId, long origStartDate) {
        new Date(origStartDate);
        DateFormat.getDateTimeInstance(2, 2);
        if (!isAfterNow(origStartDate) || !isBeforeLimit(origStartDate)) {
            return null;
        }
        Cursor eventCursor;
        try {
            Uri.Builder builder = this.instancesUri.buildUpon();
            // The window is one millisecond wide, from origStartDate to origStartDate + 1, and the
            // selection also requires begin to equal origStartDate exactly.
            ContentUris.appendId(builder, origStartDate);
            ContentUris.appendId(builder, 1 + origStartDate);
            eventCursor = this.resolver.query(builder.build(), instanceProjection, ("event_id=" + eventId) + " And begin=" + origStartDate, null, null);
        } catch (Exception e) {
            Logger.error("CalendarEventController", "search(eventId, start)  query for Event is Error");
            return null;
        }
        EventContent oneEvent = new EventContent();
        // No match does not return null: the empty EventContent created above is returned.
        if (eventCursor == null || eventCursor.getCount() <= 0) {
            Logger.error("CalendarEventController", "search(eventId, start)  eventCursor null or 0");
            if (eventCursor != null) {
                eventCursor.close();
            }
        } else if (eventCursor.moveToFirst()) {
            // eventId comes from the argument, since the row was selected by it.
            oneEvent.eventId = eventId;
            String title = eventCursor.getString(eventCursor.getColumnIndexOrThrow("title"));
            if (title != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("title"))) {
                oneEvent.title = title;
            }
            String description = eventCursor.getString(eventCursor.getColumnIndexOrThrow("description"));
            if (description != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("description"))) {
                oneEvent.description = description;
            }
            String location = eventCursor.getString(eventCursor.getColumnIndexOrThrow("eventLocation"));
            if (location != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("eventLocation"))) {
                oneEvent.location = location;
            }
            boolean allDay = !eventCursor.getString(eventCursor.getColumnIndexOrThrow("allDay")).equals("0");
            long begin = eventCursor.getLong(eventCursor.getColumnIndexOrThrow("begin"));
            long end = eventCursor.getLong(eventCursor.getColumnIndexOrThrow("end"));
            oneEvent.start = begin;
            oneEvent.end = end;
            oneEvent.allDay = allDay;
            oneEvent.hasAlarm = !eventCursor.getString(eventCursor.getColumnIndexOrThrow("hasAlarm")).equals("0");
            oneEvent.hasAttendeeData = !eventCursor.getString(eventCursor.getColumnIndexOrThrow("hasAttendeeData")).equals("0");
            oneEvent.calendarId = eventCursor.getLong(eventCursor.getColumnIndexOrThrow("calendar_id"));
            oneEvent.eventColor = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("eventColor"));
            oneEvent.visibility = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("accessLevel"));
            oneEvent.transparency = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("availability"));
            oneEvent.guestsCanModify = !eventCursor.getString(eventCursor.getColumnIndexOrThrow("guestsCanModify")).equals("0");
            oneEvent.guestsCanInviteOthers = !eventCursor.getString(eventCursor.getColumnIndexOrThrow("guestsCanInviteOthers")).equals("0");
            oneEvent.guestsCanSeeGuests = !eventCursor.getString(eventCursor.getColumnIndexOrThrow("guestsCanSeeGuests")).equals("0");
            oneEvent.organizer = eventCursor.getString(eventCursor.getColumnIndexOrThrow("organizer"));
            oneEvent.ownerAccount = eventCursor.getString(eventCursor.getColumnIndexOrThrow("ownerAccount"));
            oneEvent.selfAttendeeStatus = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("selfAttendeeStatus"));
            oneEvent.timeZone = eventCursor.getString(eventCursor.getColumnIndexOrThrow("eventTimezone"));
            oneEvent.duration = eventCursor.getString(eventCursor.getColumnIndexOrThrow("duration"));
            Uri eventUri = ContentUris.withAppendedId(this.eventsUri, eventId);
            String[] eventProject = {"_sync_id", "account_type", "account_name"};
            // Sync id and account columns are on the events table, not on instances, so a second
            // query fetches them. Missing data leaves those fields unset without failing the call.
            Cursor syncidCursor = this.resolver.query(eventUri, eventProject, null, null, null);
            if (syncidCursor == null || syncidCursor.getCount() <= 0) {
                Logger.error("CalendarEventController", "search(eventId, start)  syncidCursor null or 0");
            } else if (syncidCursor.moveToFirst()) {
                String value = syncidCursor.getString(syncidCursor.getColumnIndexOrThrow("_sync_id"));
                if (value != null && !syncidCursor.isNull(syncidCursor.getColumnIndexOrThrow("_sync_id"))) {
                    oneEvent.syncId = value;
                }
                String accountType = syncidCursor.getString(syncidCursor.getColumnIndexOrThrow("account_type"));
                String accountName = syncidCursor.getString(syncidCursor.getColumnIndexOrThrow("account_name"));
                oneEvent.syncAccountType = accountType;
                oneEvent.syncAccount = accountName;
            }
            if (syncidCursor != null) {
                syncidCursor.close();
            }
            EventContent.RecurrenceRule rrule = new EventContent.RecurrenceRule();
            String rruleStr = eventCursor.getString(eventCursor.getColumnIndexOrThrow("rrule"));
            if (rruleStr != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("rrule"))) {
                rrule.parseRule(rruleStr);
                oneEvent.recurrenceRule = rrule;
            }
            String rDate = eventCursor.getString(eventCursor.getColumnIndexOrThrow("rdate"));
            if (rDate != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("rdate"))) {
                oneEvent.recurrenceDate = rDate;
            }
            String exrule = eventCursor.getString(eventCursor.getColumnIndexOrThrow("exrule"));
            if (exrule != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("exrule"))) {
                oneEvent.exceptionRule = exrule;
            }
            String exdate = eventCursor.getString(eventCursor.getColumnIndexOrThrow("exdate"));
            if (exdate != null && !eventCursor.isNull(eventCursor.getColumnIndexOrThrow("exdate"))) {
                oneEvent.exceptionDate = exdate;
            }
            // isModified is true only when hasExtendedProperties is exactly 1.
            oneEvent.isModified = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("hasExtendedProperties")) == 1;
            if (oneEvent.hasAlarm) {
                ArrayList<EventContent.Reminder> remindList = new ArrayList<>();
                // The reminder query writes the id into the selection text with %d, while the
                // attendee query below uses a bound argument; both select rows with that event_id.
                String select = String.format("event_id=%d", new Object[]{Long.valueOf(eventId)});
                Cursor cursor;
                try {
                    cursor = this.resolver.query(this.remindersUri, reminderProjection, select, null, null);
                } catch (Exception e) {
                    Logger.error("CalendarEventController", "search(eventId, start)  query for Reminder is Error");
                    eventCursor.close();
                    return null;
                }
                // A failed reminder or attendee query discards the partly built event and returns
                // null.
                if (cursor == null) {
                    Logger.error("CalendarEventController", "search(eventId, start)  Reminder null");
                    eventCursor.close();
                    return null;
                }
                // Every reminder row becomes an entry, so an event flagged with an alarm but no
                // reminder rows ends up with an empty list.
                while (cursor.moveToNext()) {
                    EventContent.Reminder reminder = new EventContent.Reminder();
                    int min = cursor.getInt(cursor.getColumnIndexOrThrow("minutes"));
                    int method = cursor.getInt(cursor.getColumnIndexOrThrow("method"));
                    reminder.minutes = min;
                    reminder.method = method;
                    remindList.add(reminder);
                }
                oneEvent.reminders = remindList;
                cursor.close();
            }
            if (oneEvent.hasAttendeeData) {
                ArrayList<EventContent.Attendee> attendeeList = new ArrayList<>();
                String select2 = "event_id=?";
                String[] selectArgs = {Long.toString(eventId)};
                Cursor attendeeCursor;
                try {
                    attendeeCursor = this.resolver.query(this.attendeesUri, attendeeProjection, select2, selectArgs, null);
                } catch (Exception e) {
                    Logger.error("CalendarEventController", "search(eventId, start)  query for Attendee is Error");
                    eventCursor.close();
                    return null;
                }
                if (attendeeCursor == null) {
                    Logger.error("CalendarEventController", "search(eventId, start)  Attendee null");
                    eventCursor.close();
                    return null;
                }
                while (attendeeCursor.moveToNext()) {
                    EventContent.Attendee attendee = new EventContent.Attendee();
                    String name = attendeeCursor.getString(attendeeCursor.getColumnIndexOrThrow("attendeeName"));
                    String email = attendeeCursor.getString(attendeeCursor.getColumnIndexOrThrow("attendeeEmail"));
                    int relation = attendeeCursor.getInt(attendeeCursor.getColumnIndexOrThrow("attendeeRelationship"));
                    int type = attendeeCursor.getInt(attendeeCursor.getColumnIndexOrThrow("attendeeType"));
                    int status = attendeeCursor.getInt(attendeeCursor.getColumnIndexOrThrow("attendeeStatus"));
                    attendee.name = name;
                    attendee.email = email;
                    attendee.relation = relation;
                    attendee.type = type;
                    attendee.status = status;
                    attendeeList.add(attendee);
                }
                oneEvent.attendees = attendeeList;
                attendeeCursor.close();
            }
            eventCursor.close();
        }
        return oneEvent;
    }

    /**
     * Rewrites an existing event row and replaces its reminders and attendees in one batch, using
     * literal event ids throughout.
     */
    public final boolean updateEvent(EventContent event) {
        Uri eventUri = ContentUris.withAppendedId(this.eventsUri, event.eventId);
        ContentValues values = new ContentValues();
        ArrayList<ContentProviderOperation> list = new ArrayList<>();
        if (!putStandardValues(event, values)) {
            return false;
        }
        if (!putRruleValues(event, values)) {
            return false;
        }
        // The id is narrowed to int before being passed to the helpers, which turn it back into a
        // selection argument, so the id must fit in an int.
        int eventOp = (int) event.eventId;
        try {
            // The event update is added first, so its result is at index 0, which is the one
            // checked below.
            list.add(ContentProviderOperation.newUpdate(eventUri).withValues(values).build());
            addReminderOperations(list, event, values, eventOp, 1);
            addAttendeeOperations(list, event, values, eventOp, 1);
            ContentProviderResult[] res = this.resolver.applyBatch("com.android.calendar", list);
            // A count of -1 is taken as a remote failure and 0 as no matching row; any positive
            // count means success.
            if (res[0].count.intValue() == -1) {
                Logger.error("CalendarEventController", "update(*)  RemoteException");
                return false;
            } else if (res[0].count.intValue() != 0) {
                return true;
            } else {
                Logger.error("CalendarEventController", "update(*) Nothing to update");
                return false;
            }
        } catch (IllegalArgumentException e) {
            Logger.error("CalendarEventController", "update(*) IllegalArgumentException");
            return false;
        } catch (UnsupportedOperationException e) {
            Logger.error("CalendarEventController", "update(*) UnsupportedOperationException");
            return false;
        } catch (IllegalStateException e) {
            Logger.error("CalendarEventController", "update(*) IllegalStateException");
            return false;
        } catch (RuntimeException e) {
            Logger.error("CalendarEventController", "update(*) RuntimeException");
            return false;
        } catch (OperationApplicationException e) {
            Logger.error("CalendarEventController", "update(*) OperationApplicationException");
            return false;
        } catch (Exception e) {
            Logger.error("CalendarEventController", "update(*) Exception");
            return false;
        }
    }

    /**
     * Edits an occurrence of a recurring event by updateType: 0 changes only the occurrence at
     * occurStartDate by inserting an exception row, 1 changes the whole series, and 2 changes that
     * occurrence and the ones after it. operationType 0 marks batches whose main step is an insert
     * at index eventOp, which the helpers back-reference; 1 marks an in-place update by literal
     * id.
     */
    public final boolean updateEventInstance(EventContent event, long occurStartDate, long occurEndDate, int updateType) {
        new Date(occurStartDate);
        new Date(occurEndDate);
        DateFormat.getDateTimeInstance(2, 2);
        Uri eventUri = ContentUris.withAppendedId(this.eventsUri, event.eventId);
        Cursor eventCursor;
        try {
            eventCursor = this.resolver.query(eventUri, eventProjection, "deleted <> 1", null, null);
        } catch (Exception e) {
            Logger.error("CalendarEventController", "update(*...)  query for Event is Error");
            return false;
        }
        if (eventCursor == null) {
            Logger.error("CalendarEventController", "update(*...)  eventCursor null");
            return false;
        } else if (eventCursor.getCount() <= 0) {
            Logger.error("CalendarEventController", "update(*...)  event disappear");
            eventCursor.close();
            return false;
        }
        eventCursor.moveToFirst();
        ContentValues values = new ContentValues();
        // Validation runs before any operation is built; on failure the cursor is closed and
        // nothing is sent.
        if (!putStandardValues(event, values)) {
            eventCursor.close();
            return false;
        }
        ArrayList<ContentProviderOperation> list = new ArrayList<>();
        int eventOp = (int) event.eventId;
        int operationType = 0;
        switch (updateType) {
            case 0:
                // An exception row must point at its series by sync id, so a series with no sync
                // id cannot be edited this way.
                String syncId = eventCursor.getString(eventCursor.getColumnIndexOrThrow("_sync_id"));
                if (syncId == null || eventCursor.isNull(eventCursor.getColumnIndexOrThrow("_sync_id")) || syncId.equals("")) {
                    eventCursor.close();
                    return false;
                }
                values.put("original_sync_id", syncId);
                // The exception takes its new times from event and names the replaced occurrence
                // by its original start. It carries dtend and no rule, because putRruleValues does
                // not run on this path.
                values.put("originalInstanceTime", Long.valueOf(occurStartDate));
                // originalAllDay copies the series row, not the edited event.
                values.put("originalAllDay", Integer.valueOf(eventCursor.getInt(eventCursor.getColumnIndexOrThrow("allDay")) == 0 ? 0 : 1));
                // The insert sits at index 0 of the empty list, so eventOp becomes 0.
                eventOp = list.size();
                list.add(ContentProviderOperation.newInsert(this.eventsUri).withValues(values).build());
                break;
            case 1:
                if (!putRruleValues(event, values)) {
                    eventCursor.close();
                    return false;
                }
                // If the edited event still recurs, the series row is updated in place. Removing
                // dtend leaves that column as stored instead of writing the null that
                // putRruleValues placed.
                if (event.recurrenceRule != null) {
                    values.remove("dtend");
                    list.add(ContentProviderOperation.newUpdate(eventUri).withValues(values).build());
                    operationType = 1;
                    break;
                } else {
                    // If it no longer recurs, the series is deleted and a new event inserted: the
                    // delete is at index 0 and the insert at index 1, so eventOp is 1 and the new
                    // id replaces event.eventId.
                    list.add(ContentProviderOperation.newDelete(eventUri).build());
                    eventOp = list.size();
                    list.add(ContentProviderOperation.newInsert(this.eventsUri).withValues(values).build());
                    break;
                }
            case 2:
                if (!putRruleValues(event, values)) {
                    eventCursor.close();
                    return false;
                }
                // atHead is 1 when the edited occurrence is the first in the series, in which case
                // there is no earlier part to keep.
                int atHead = eventCursor.getLong(eventCursor.getColumnIndexOrThrow("dtstart")) == occurStartDate ? 1 : 0;
                // A non-recurring result replaces the edited range with one new event. The series
                // is deleted when the edit starts at its first occurrence, and otherwise cut off
                // just before occurStartDate by addRecurrenceUpdate.
                if (event.recurrenceRule == null || event.recurrenceRule.frequency == 0) {
                    if (atHead != 0) {
                        list.add(ContentProviderOperation.newDelete(eventUri).build());
                    } else {
                        addRecurrenceUpdate(list, eventCursor, eventUri, occurStartDate);
                    }
                    // In both branches one operation comes before the insert, so eventOp is 1.
                    eventOp = list.size();
                    list.add(ContentProviderOperation.newInsert(this.eventsUri).withValues(values).build());
                    break;
                } else {
                    // A recurring result keeps dtend out of values. At the head the series row is
                    // updated in place; elsewhere the old series is cut off and the new series
                    // inserted at index 1.
                    values.remove("dtend");
                    if (atHead != 0) {
                        list.add(ContentProviderOperation.newUpdate(eventUri).withValues(values).build());
                        operationType = 1;
                        break;
                    } else {
                        addRecurrenceUpdate(list, eventCursor, eventUri, occurStartDate);
                        eventOp = list.size();
                        list.add(ContentProviderOperation.newInsert(this.eventsUri).withValues(values).build());
                        break;
                    }
                }
            default:
                Logger.error("CalendarEventController", "update(*...)  updateType parameter error");
                eventCursor.close();
                return false;
        }
        // The cursor is closed only after addRecurrenceUpdate has read from it.
        eventCursor.close();
        // Child operations are appended after the event operations, so their back-references point
        // to an earlier index, as applyBatch requires.
        addReminderOperations(list, event, values, eventOp, operationType);
        addAttendeeOperations(list, event, values, eventOp, operationType);
        try {
            ContentProviderResult[] res = this.resolver.applyBatch("com.android.calendar", list);
            // For insert-based batches, the new row's id comes from the insert's result at eventOp
            // and is stored in event.eventId. For in-place updates, the count of the first result
            // decides success.
            if (operationType == 0) {
                Uri returnUri = res[eventOp].uri;
                if (returnUri == null) {
                    Logger.error("CalendarEventController", "update(*...) RemoteException");
                    return false;
                }
                long newId = ContentUris.parseId(returnUri);
                if (newId == -1) {
                    Logger.error("CalendarEventController", "update(*...) insert failure. Check args of this function.");
                    return false;
                }
                event.eventId = newId;
            } else if (res[0].count.intValue() == -1) {
                Logger.error("CalendarEventController", "update(*...)  RemoteException");
                return false;
            } else if (res[0].count.intValue() == 0) {
                Logger.error("CalendarEventController", "update(*...) Nothing to update");
                return false;
            }
            return true;
        } catch (IllegalArgumentException e) {
            Logger.error("CalendarEventController", "update(*...) IllegalArgumentException");
            return false;
        } catch (UnsupportedOperationException e) {
            Logger.error("CalendarEventController", "update(*...) UnsupportedOperationException");
            return false;
        } catch (IllegalStateException e) {
            Logger.error("CalendarEventController", "update(*...) IllegalStateException");
            return false;
        } catch (RuntimeException e) {
            Logger.error("CalendarEventController", "update(*...) RuntimeException");
            return false;
        } catch (OperationApplicationException e) {
            Logger.error("CalendarEventController", "update(*...) OperationApplicationException");
            return false;
        } catch (Exception e) {
            Logger.error("CalendarEventController", "update(*...) Exception");
            return false;
        }
    }

    /**
     * Sets the response status of the attendee with this email on the event, and returns true only
     * when exactly one row is updated.
     */
    public final boolean updateAttendeeStatus(long eventId, String email, int newStatus) {
        long attendeeId = 0;
        String[] columnAttendees = {"_id"};
        ArrayList<String> arraySelectAttendees = new ArrayList<>();
        arraySelectAttendees.add(String.valueOf(eventId));
        arraySelectAttendees.add(email);
        // The first row matching both event_id and email supplies the attendee's _id; if none
        // matches, attendeeId keeps its starting value of 0.
        Cursor cursorResponse = this.resolver.query(this.attendeesUri, columnAttendees, "event_id = ?  AND attendeeEmail = ? ", arraySelectAttendees.toArray(new String[0]), null);
        if (cursorResponse != null) {
            if (cursorResponse.moveToFirst()) {
                attendeeId = cursorResponse.getLong(cursorResponse.getColumnIndexOrThrow("_id"));
            }
            cursorResponse.close();
        }
        ContentValues values = new ContentValues();
        values.put("event_id", Long.valueOf(eventId));
        values.put("attendeeEmail", email);
        values.put("attendeeStatus", Integer.valueOf(newStatus));
        // The update targets the attendee row by id and rewrites event_id and email with the same
        // values used to find it.
        Uri attendeeUri = ContentUris.withAppendedId(this.attendeesUri, attendeeId);
        return this.resolver.update(attendeeUri, values, null, null) == 1;
    }

    /**
     * Inserts an exception row for one occurrence of eventId, from exceptionStart to exceptionEnd.
     * It copies the title, time zone, calendar and all-day flag from the series and sets this
     * user's attendance status, and returns true only when the inserted row can be read back.
     */
    public final boolean createExceptionEvent(long eventId, long exceptionStart, long exceptionEnd, int attendStatus) {
        String[] projection = {"_id", "title", "eventTimezone", "calendar_id", "allDay", "_sync_id"};
        Uri eventUri = ContentUris.withAppendedId(this.eventsUri, eventId);
        long calendarId = 0;
        String title = null;
        String tz = null;
        int allDay = 0;
        String syncId = null;
        Cursor cursor = this.resolver.query(eventUri, projection, null, null, null);
        // A missing cursor or row leaves syncId null, which ends the call below.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                tz = cursor.getString(cursor.getColumnIndexOrThrow("eventTimezone"));
                calendarId = cursor.getInt(cursor.getColumnIndexOrThrow("calendar_id"));
                allDay = cursor.getInt(cursor.getColumnIndexOrThrow("allDay"));
                syncId = cursor.getString(cursor.getColumnIndexOrThrow("_sync_id"));
            }
            cursor.close();
        }
        // The exception is tied to its series through original_sync_id, so a series with no sync
        // id is refused.
        if (TextUtils.isEmpty(syncId)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("eventTimezone", tz);
        values.put("allDay", Integer.valueOf(allDay));
        values.put("calendar_id", Long.valueOf(calendarId));
        values.put("dtstart", Long.valueOf(exceptionStart));
        values.put("dtend", Long.valueOf(exceptionEnd));
        values.put("original_sync_id", syncId);
        // originalInstanceTime is the occurrence's start, the same value as the new dtstart, so
        // the exception takes that occurrence's place.
        values.put("originalInstanceTime", Long.valueOf(exceptionStart));
        values.put("originalAllDay", Integer.valueOf(allDay));
        // eventStatus 1 is the CalendarContract confirmed status, unlike the canceled status that
        // deleteEventOccurrence uses.
        values.put("eventStatus", 1);
        values.put("selfAttendeeStatus", Integer.valueOf(attendStatus));
        Uri exceptionUri = this.resolver.insert(this.eventsUri, values);
        boolean result = false;
        if (exceptionUri != null) {
            // Success is confirmed by querying the returned URI rather than by parsing its id.
            Cursor insertedCursor = this.resolver.query(exceptionUri, projection, null, null, null);
            if (insertedCursor != null) {
                result = insertedCursor.moveToFirst();
                insertedCursor.close();
            }
        }
        return result;
    }
}
