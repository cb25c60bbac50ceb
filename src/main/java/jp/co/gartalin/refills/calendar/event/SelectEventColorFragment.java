/*
 * Lets the user pick an event colour for one event. newInstance stores the event id in the
 * arguments, and onCreateView supplies a bare ListView. onActivityCreated then starts a
 * ColorLoadTask. In the background that task reads the event, then its calendar, then the
 * event-type colours of that calendar's account, and builds an EventColorAdapter listing them. In
 * onPostExecute the adapter is bound to the list. Each row's click goes to a
 * ColorOptionClickListener built with the adapter.
 */
package jp.co.gartalin.refills.calendar.event;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.calendar.CalendarEvent;
import app.calendar.CalendarInfo;
import app.calendar.CalendarQueries;
import app.calendar.ColorInfo;

import jp.co.gartalin.refills.R;

/**
 * イベントカラー選択画面<br>
 * Lists the event colours of the event's calendar account, the event's own colour checked. A
 * choice is told to the host activity, which must be an {@link OnColorSelectedListener}.
 */
public class SelectEventColorFragment extends Fragment {

    public interface OnColorSelectedListener {
        void onColorSelected(long eventId, String colorKey);
    }

    /** One colour that can be given to the event. */
    public static final class EventColor {
        /**
         * Each option carries the event id, so a click handler needs only the option. colorKey is
         * what gets stored; color only paints the swatch.
         */
        public final long eventId;
        public final String colorKey;
        public final int color;

        public EventColor(long eventId, String colorKey, int color) {
            this.eventId = eventId;
            this.colorKey = colorKey;
            this.color = color;
        }
    }

    /** One check box per colour; being siblings in the list, they act as a single choice. */
    public static final class EventColorAdapter extends BaseAdapter {
        /**
         * Holds the host weakly; it is null when the host activity is not an
         * OnColorSelectedListener.
         */
        public final WeakReference listenerRef;
        public final ArrayList<EventColor> colors;
        /**
         * Null when the event has no colour key or was not found; TextUtils.equals accepts null on
         * either side.
         */
        public final String selectedKey;

        public EventColorAdapter(OnColorSelectedListener listener, ArrayList<EventColor> colors, String selectedKey) {
            this.listenerRef = new WeakReference<>(listener);
            this.colors = colors;
            this.selectedKey = selectedKey;
        }

        @Override
        public int getCount() {
            return colors.size();
        }

        @Override
        public Object getItem(int position) {
            return colors.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a CheckBox convertView is reused; any other is replaced by a new box.
            final CheckBox checkBox = convertView instanceof CheckBox
                    ? (CheckBox) convertView : new CheckBox(parent.getContext());
            final EventColor eventColor = colors.get(position);
            final int size = parent.getResources().getDimensionPixelSize(R.dimen.event_color_swatch_size);
            // OR-ing in 0xff000000 forces full opacity, so a stored 0x00336699 is drawn as
            // 0xff336699.
            final ColorDrawable swatch = new ColorDrawable(eventColor.color | 0xff000000);
            // ColorDrawable has no intrinsic size and setCompoundDrawables uses the drawable's
            // bounds, so without this the swatch would be zero-sized.
            swatch.setBounds(0, 0, size, size);
            checkBox.setCompoundDrawables(null, null, swatch, null);
            // Tag, checked state and listener are set on every bind, because a recycled box still
            // holds another row's values.
            checkBox.setTag(eventColor);
            checkBox.setChecked(TextUtils.equals(eventColor.colorKey, selectedKey));
            checkBox.setOnClickListener(new ColorOptionClickListener(this));
            return checkBox;
        }
    }

    public static SelectEventColorFragment newInstance(long eventId) {
        final SelectEventColorFragment fragment = new SelectEventColorFragment();
        final Bundle args = new Bundle();
        args.putLong("fragment_args_event_id", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    public ListView listView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no arguments the id is -1, the same fallback SelectEventColorActivity uses for a
        // missing extra.
        final long eventId = getArguments() != null ? getArguments().getLong("fragment_args_event_id", -1L) : -1L;
        new ColorLoadTask(this, eventId).execute();
    }

    /** Reads the event, its calendar's account and that account's event colours. */
    public static final class ColorLoadTask extends AsyncTask<Void, Void, EventColorAdapter> {
        public final WeakReference<SelectEventColorFragment> fragmentRef;
        public final Activity activity;
        public final long eventId;

        public ColorLoadTask(SelectEventColorFragment fragment, long eventId) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.activity = fragment.getActivity();
            this.eventId = eventId;
        }

        @Override
        public EventColorAdapter doInBackground(Void... params) {
            final ArrayList<EventColor> colors = new ArrayList<>();
            String selectedKey = null;
            // If the event or its calendar is not found, the colour list stays empty; an adapter
            // is still returned, so the list shows no rows.
            final CalendarEvent event = CalendarQueries.queryEvent(activity, eventId);
            if (event != null) {
                selectedKey = event.eventColorKey;
                final CalendarInfo account = CalendarQueries.queryCalendar(activity, event.calendarId);
                if (account != null) {
                    // Colours come per account, by type and name, so all calendars of one account
                    // offer the same event colours.
                    for (Object o : CalendarQueries.queryColors(activity, account.accountType,
                            account.accountName, ColorInfo.COLOR_TYPE_EVENT)) {
                        final ColorInfo colorInfo = (ColorInfo) o;
                        colors.add(new EventColor(eventId, colorInfo.colorKey, colorInfo.color));
                    }
                }
            }
            final OnColorSelectedListener listener = activity instanceof OnColorSelectedListener
                    ? (OnColorSelectedListener) activity : null;
            return new EventColorAdapter(listener, colors, selectedKey);
        }

        @Override
        public void onPostExecute(EventColorAdapter adapter) {
            final SelectEventColorFragment fragment = fragmentRef.get();
            // Skipped if the fragment was collected or its view was never created.
            if (fragment != null && fragment.listView != null) {
                fragment.listView.setAdapter(adapter);
            }
        }
    }
}
