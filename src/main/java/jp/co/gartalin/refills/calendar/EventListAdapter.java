/*
 * Feeds a ListView with calendar entries, drawing each as one CalendarEventView line: an optional
 * start time, then the title, in the entry's colour. setEvents copies the entries in and refreshes
 * the list. font and typeface, when set, style every row that getView binds.
 */
package jp.co.gartalin.refills.calendar;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import app.support.ColorTimeUtils;
import jp.co.gartalin.refills.ThemeLoader;
import jp.co.gartalin.refills.calendar.view.CalendarEventView;

/**
 * Rows of {@link CalendarFragment.CalendarEvent}: the start time (none for all-day entries) and
 * the title, in the entry's colour; a completed task is struck through.
 */
public final class EventListAdapter extends BaseAdapter {
    public final FragmentActivity activity;
    /**
     * Holds its own copy. setEvents replaces its contents, and a null argument just empties it.
     */
    public final ArrayList<CalendarFragment.CalendarEvent> events = new ArrayList<>();
    public ThemeLoader.LabelDesign font = null;
    public Typeface typeface = null;

    public EventListAdapter(FragmentActivity activity) {
        this.activity = activity;
    }

    public final void setEvents(ArrayList<CalendarFragment.CalendarEvent> events) {
        this.events.clear();
        if (events != null) {
            this.events.addAll(events);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when it is a CalendarEventView; otherwise a new one is
        // made.
        final CalendarEventView view = convertView instanceof CalendarEventView
                ? (CalendarEventView) convertView : new CalendarEventView(activity);
        final CalendarFragment.CalendarEvent event = events.get(position);
        if (font != null) {
            // The theme size is used as given, with no page text-size setting applied, and a set
            // typeface overrides the font's own one.
            view.setTextSize(font.fontSizeUnit, font.fontSize);
            view.setTypeface(typeface != null ? typeface : font.typeface, font.typeStyle);
        }
        String time = "";
        // The time and its trailing space appear only for entries that are not all day and whose
        // eventType is 1.
        if (!event.allDay && event.eventType == 1) {
            time = CalendarFragment.formatTime(ColorTimeUtils.getTimeZoneId(activity, false),
                    DateFormat.is24HourFormat(activity), event.start) + " ";
        }
        // An empty or null title gives null text, and the time is dropped with it.
        view.setTextWithColor(event.eventColor, TextUtils.isEmpty(event.title) ? null : time + event.title);
        if (event.completedTask) {
            view.applyStrikethrough();
        }
        return view;
    }
}
