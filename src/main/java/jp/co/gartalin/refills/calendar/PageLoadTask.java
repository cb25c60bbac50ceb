package jp.co.gartalin.refills.calendar;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

import jp.co.gartalin.refills.R;

/**
 * Loads what a calendar page shows for the range start (inclusive) to end (exclusive): the
 * instances of the visible calendars in their own or their calendar's colour, the birthdays and
 * the tasks due, sorted with {@link CalendarFragment.EventComparator}. The page binds the list in
 * onPostExecute.
 */
public abstract class PageLoadTask extends CalendarFragment.CalendarLoadTask<Void, Void, ArrayList> {

    public static final String[] INSTANCE_PROJECTION = {"event_id", "title", "begin", "end", "allDay",
            "eventTimezone", "calendar_id", "displayColor", "selfAttendeeStatus", "description",
            "hasAlarm", "rrule", "eventColor"};

    public final CalendarFragment fragment;
    public final long start;
    public final long end;

    public PageLoadTask(CalendarFragment fragment, long start, long end) {
        fragment.super();
        this.fragment = fragment;
        this.start = start;
        this.end = end;
    }

    @Override
    public ArrayList doInBackground(Void... params) {
        final ArrayList list = new ArrayList<>();
        final TreeMap colors = loadCalendarColors();
        final Cursor cursor = queryInstances(start, end, getSelectedCalendarIds(), INSTANCE_PROJECTION);
        if (cursor != null) {
            while (cursor.moveToNext() && !isCancelled()) {
                final long calendarId = cursor.getLong(6);
                // The colour given to the event itself, else the calendar's colour as read (and
                // darkened) by loadCalendarColors, else the instance's own display colour.
                final Integer calendarColor = (Integer) colors.get(calendarId);
                final int color = calendarColor != null && cursor.isNull(12) ? calendarColor : cursor.getInt(7);
                list.add(new CalendarFragment.CalendarEvent(cursor.getLong(0), cursor.getString(1),
                        cursor.getLong(2), cursor.getLong(3), cursor.getInt(4) != 0, cursor.getString(5),
                        calendarId, color, cursor.getInt(8), !TextUtils.isEmpty(cursor.getString(9)),
                        cursor.getInt(10) != 0, !TextUtils.isEmpty(cursor.getString(11))));
            }
            cursor.close();
        }
        if (isCancelled()) {
            return list;
        }
        // loadBirthdays takes its end day inclusive.
        list.addAll(loadBirthdays(start, end - 1, fragment.getResources().getColor(R.color.calendar_birthday_color)));
        final int source = fragment.repository.getTaskSource() == 1 ? 1 : 0;
        list.addAll(loadTasks(source, fragment.getResources().getColor(R.color.calendar_task_color), start, end));
        Collections.sort(list, new CalendarFragment.EventComparator());
        return list;
    }
}
