/*
 * Loads calendar data through the activity's ContentResolver and turns cursor rows into
 * CalendarInfo, ColorInfo and CalendarEvent objects. Each query reads columns by position, so the
 * indexes here must follow the PROJECTION array of the class being filled. The single-row lookups
 * return null when the resolver gives no cursor or no matching row; the color lookup returns an
 * empty list instead. queryEvent also fills in whichever of end time and duration the row lacks,
 * deriving the end first so that the duration step can use it.
 */
package app.calendar;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.ArrayList;

public final class CalendarQueries {
    public static CalendarInfo queryCalendar(Activity activity, long calendarId) {
        CalendarInfo calendarInfo;
        // Builds the row URI from the calendar id. The "deleted = 0" selection then drops rows
        // that the provider keeps flagged for deletion, so such a calendar reads as not found.
        Uri uri = ContentUris.withAppendedId(CalendarInfo.CONTENT_URI, calendarId);
        Cursor cursor = activity.getContentResolver().query(uri, CalendarInfo.PROJECTION, "deleted = 0 ", null, null);
        if (cursor != null) {
            // Only the first row is used. The cursor is closed on both the found and the not-found
            // paths.
            if (cursor.moveToFirst()) {
                calendarInfo = new CalendarInfo();
                calendarInfo.id = cursor.getLong(0);
                calendarInfo.accountType = cursor.getString(1);
                calendarInfo.accountName = cursor.getString(2);
                calendarInfo.ownerAccount = cursor.getString(3);
                calendarInfo.name = cursor.getString(4);
                calendarInfo.calendarDisplayName = cursor.getString(5);
                calendarInfo.calendarColor = cursor.getInt(6);
                calendarInfo.calendarAccessLevel = cursor.getInt(7);
                calendarInfo.calendarTimezone = cursor.getString(8);
            } else {
                calendarInfo = null;
            }
            cursor.close();
        } else {
            calendarInfo = null;
        }
        return calendarInfo;
    }

    public static ArrayList queryColors(Activity activity, String accountType, String accountName, int colorType) {
        ArrayList list = new ArrayList();
        // The color type is passed as its decimal string because selection arguments are strings.
        // Rows come back sorted by color_index within the account.
        Cursor cursor = activity.getContentResolver().query(ColorInfo.CONTENT_URI, ColorInfo.PROJECTION, "account_type = ? AND account_name = ? AND color_type = ? ", new String[]{accountType, accountName, String.valueOf(colorType)}, "account_type ASC, account_name ASC, color_index ASC ");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ColorInfo colorInfo = new ColorInfo();
                colorInfo.id = cursor.getLong(0);
                colorInfo.accountType = cursor.getString(1);
                colorInfo.accountName = cursor.getString(2);
                colorInfo.colorType = cursor.getInt(3);
                // Column 4 is color_index, which the provider stores as a string key.
                colorInfo.colorKey = cursor.getString(4);
                colorInfo.color = cursor.getInt(5);
                list.add(colorInfo);
                cursor.getPosition();
            }
            cursor.close();
        }
        list.size();
        return list;
    }

    public static CalendarEvent queryEvent(Activity activity, long eventId) {
        Uri eventUri = ContentUris.withAppendedId(CalendarEvent.EVENTS_URI, eventId);
        Cursor cursor = activity.getContentResolver().query(eventUri, CalendarEvent.PROJECTION, "deleted = 0 ", null, null);
        CalendarEvent calendarEvent;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                calendarEvent = new CalendarEvent();
                long computedDtEnd = 0L;
                // Indexes must match the column order of CalendarEvent.PROJECTION; index 2 goes to
                // eventLocation and index 3 to description.
                calendarEvent.eventId = cursor.getLong(0);
                calendarEvent.title = cursor.getString(1);
                calendarEvent.description = cursor.getString(3);
                calendarEvent.eventLocation = cursor.getString(2);
                calendarEvent.eventColor = cursor.getInt(4);
                long dtStart = cursor.getLong(5);
                calendarEvent.dtStart = dtStart;
                long dtEnd = cursor.getLong(6);
                calendarEvent.dtEnd = dtEnd;
                String duration = cursor.getString(7);
                calendarEvent.duration = duration;
                // Only the exact value 1 counts as all-day.
                calendarEvent.allDay = cursor.getInt(8) == 1;
                calendarEvent.eventTimezone = cursor.getString(9);
                calendarEvent.rRule = cursor.getString(10);
                calendarEvent.accessLevel = cursor.getInt(11);
                calendarEvent.calendarId = cursor.getLong(12);
                calendarEvent.eventColorKey = cursor.getString(13);
                calendarEvent.displayColor = cursor.getInt(14);

                // Without an end time, derive it from the start time and a "P<n>D" or "P<n>S" duration
                if (dtEnd == 0L) {
                    boolean allDay = calendarEvent.allDay;
                    String.format("getDtEnd dtStart=%d, duration=%s, allday=%s", Long.valueOf(dtStart), duration,
                            Boolean.valueOf(allDay));
                    if (!TextUtils.isEmpty(duration)) {
                        long offset;
                        // Only day and second forms are handled. "P3D" adds 3 * 86,400,000 =
                        // 259,200,000 ms to dtStart, and "P3600S" adds 3,600,000 ms. Any other
                        // form, such as "PT1H", or an empty duration leaves computedDtEnd at 0, so
                        // dtEnd stays 0. The digits go through Integer.parseInt, so a count beyond
                        // int range throws NumberFormatException.
                        if (duration.matches("P[0-9]+D")) {
                            offset = Integer.parseInt(duration.substring(1, duration.length() - 1)) * DateUtils.DAY_IN_MILLIS;
                            computedDtEnd = offset + dtStart;
                            String.format("getDtEnd dtEnd=%d", Long.valueOf(computedDtEnd));
                        } else if (duration.matches("P[0-9]+S")) {
                            offset = Integer.parseInt(duration.substring(1, duration.length() - 1)) * 1000L;
                            computedDtEnd = offset + dtStart;
                            String.format("getDtEnd dtEnd=%d", Long.valueOf(computedDtEnd));
                        }
                    }
                    calendarEvent.dtEnd = computedDtEnd;
                }
                // Without a duration, derive it from the start and end times
                if (TextUtils.isEmpty(duration)) {
                    // This reads dtEnd after the step above has run. When both end and duration
                    // are missing, end is therefore 0, and for any positive start the
                    // end-before-start check yields a null duration.
                    long end = calendarEvent.dtEnd;
                    boolean allDay = calendarEvent.allDay;
                    String.format("getDuration dtStart=%d, dtEnd=%d, allday=%s", Long.valueOf(dtStart),
                            Long.valueOf(end), Boolean.valueOf(allDay));
                    String derivedDuration;
                    // An end before the start gives no duration. Otherwise the span is truncated
                    // by integer division: an all-day span of 172,800,000 ms gives "P2D", while a
                    // timed span of 90,500 ms gives "P90S".
                    if (end < dtStart) {
                        derivedDuration = null;
                    } else {
                        if (allDay) {
                            derivedDuration = String.format("P%dD", Long.valueOf((end - dtStart) / DateUtils.DAY_IN_MILLIS));
                        } else {
                            derivedDuration = String.format("P%dS", Long.valueOf((end - dtStart) / 1000L));
                        }
                        new StringBuilder().append("getDuration duration=").append(derivedDuration);
                    }
                    calendarEvent.duration = derivedDuration;
                }
            } else {
                calendarEvent = null;
            }
            cursor.close();
        } else {
            calendarEvent = null;
        }
        return calendarEvent;
    }
}
