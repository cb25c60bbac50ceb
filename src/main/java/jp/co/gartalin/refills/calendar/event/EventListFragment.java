/*
 * Lists the event instances of the calendars checked in AppSettings, from local midnight today for
 * DAYS days, earliest begin first. onActivityCreated sets an empty EventListAdapter and starts an
 * EventLoadTask, which queries the calendar provider off the main thread and passes the rows to
 * that adapter in onPostExecute. A tap hands the instance's event id and begin time to
 * EventDetailActivity.
 */
package jp.co.gartalin.refills.calendar.event;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import app.support.PermissionChecker;
import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.calendar.CalendarFragment;
import jp.co.gartalin.refills.calendar.EventDetailActivity;
import jp.co.gartalin.refills.calendar.EventListAdapter;

/**
 * イベント一覧<br>
 * The event instances of the visible calendars from today for {@link #DAYS} days, in start order.
 * A tap opens the instance in {@link EventDetailActivity}.
 */
public class EventListFragment extends ListFragment {

    /** The hosts of this list. */
    public interface OnEventSelectedListener {
    }

    public static final int DAYS = 7;

    /**
     * doInBackground reads the cursor by index 0 to 8 in this order, so a new column belongs at
     * the end or every index there shifts.
     */
    public static final String[] PROJECTION = {"event_id", "title", "begin", "end", "allDay",
            "eventTimezone", "calendar_id", "displayColor", "selfAttendeeStatus"};

    public EventListAdapter adapter = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new EventListAdapter(getActivity());
        setListAdapter(adapter);
        new EventLoadTask(this).execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Instances of one repeating event share event_id, so the begin time is what tells the
        // detail screen which occurrence was tapped.
        final CalendarFragment.CalendarEvent event = (CalendarFragment.CalendarEvent) adapter.getItem(position);
        final Intent intent = new Intent(getActivity(), EventDetailActivity.class);
        intent.putExtra("intent_extra_key_event_id", event.eventId);
        intent.putExtra("intent_extra_key_event_begin", event.start);
        startActivity(intent);
    }

    public static final class EventLoadTask extends AsyncTask<Void, Void, ArrayList<CalendarFragment.CalendarEvent>> {
        /**
         * The fragment is held weakly so a running task does not keep a closed fragment alive.
         * getActivity() must be non-null when the task is built, as it is in onActivityCreated.
         */
        public final WeakReference<EventListFragment> fragmentRef;
        public final Context context;

        public EventLoadTask(EventListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.context = fragment.getActivity().getApplicationContext();
        }

        @Override
        public ArrayList<CalendarFragment.CalendarEvent> doInBackground(Void... params) {
            final ArrayList<CalendarFragment.CalendarEvent> list = new ArrayList<>();
            // With no permission or no checked calendars, an empty list still reaches
            // onPostExecute.
            if (!PermissionChecker.hasRequiredPermissions(context)) {
                return list;
            }
            final ArrayList<Long> ids = AppSettings.getInstance(context).getCheckedCalendarIds();
            if (ids.isEmpty()) {
                return list;
            }
            // Time uses the device's default zone, so zeroing the clock fields gives local
            // midnight. normalize rolls an overflowing monthDay into the next month: day 28 plus 7
            // in a 30-day month becomes day 5 of the next.
            final Time time = new Time();
            time.setToNow();
            time.hour = 0;
            time.minute = 0;
            time.second = 0;
            final long start = time.normalize(true);
            time.monthDay += DAYS;
            final long end = time.normalize(true);

            final String[] args = new String[ids.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = String.valueOf(ids.get(i));
            }
            // One placeholder per id, so three ids give "calendar_id IN (?,?,?)", with the ids
            // bound as strings.
            final String selection = "calendar_id IN (" + TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")";
            // The range goes into the URI as two millisecond path segments. The provider expands
            // repeating events into one row per occurrence in that range.
            final Cursor rows = context.getContentResolver().query(
                    CalendarContract.Instances.CONTENT_URI.buildUpon()
                            .appendPath(String.valueOf(start)).appendPath(String.valueOf(end)).build(),
                    PROJECTION, selection, args, "begin ASC");
            if (rows != null) {
                while (rows.moveToNext()) {
                    list.add(new CalendarFragment.CalendarEvent(rows.getLong(0), rows.getString(1),
                            rows.getLong(2), rows.getLong(3), rows.getInt(4) != 0, rows.getString(5),
                            rows.getLong(6), rows.getInt(7), rows.getInt(8)));
                }
                rows.close();
            }
            return list;
        }

        @Override
        public void onPostExecute(ArrayList<CalendarFragment.CalendarEvent> events) {
            final EventListFragment fragment = fragmentRef.get();
            // If the fragment has been collected or has no adapter yet, the results are dropped.
            if (fragment != null && fragment.adapter != null) {
                fragment.adapter.setEvents(events);
            }
        }
    }
}
