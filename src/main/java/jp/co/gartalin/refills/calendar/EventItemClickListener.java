/*
 * Opens the detail screen for the tapped row of a month list. Rows that are CalendarEvent objects
 * of type 1 start DetailActivity, those of type 2 start TaskActivity, and all other rows are
 * ignored. Each launch goes through the owning MonthFragment, so the fragment must be attached to
 * an activity.
 */
package jp.co.gartalin.refills.calendar;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import jp.co.gartalin.refills.DetailActivity;
import jp.co.gartalin.refills.TaskActivity;

/**
 * イベント・タスク項目クリック時の挙動Listener
 * 
 */
public final class EventItemClickListener implements AdapterView.OnItemClickListener {
    
    public final MonthFragment fragment;
    
    public EventItemClickListener(MonthFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item may be any object; only CalendarEvent items react to taps.
        Object object = parent.getItemAtPosition(position);
        
        if (object instanceof CalendarFragment.CalendarEvent) {
            CalendarFragment.CalendarEvent ce = (CalendarFragment.CalendarEvent)object;
            switch (ce.eventType) {
            case 1:     // イベント
                Intent intent = new Intent(fragment.getActivity(), DetailActivity.class);
                // The event id and start time are each put under two key pairs, so a reader using
                // either set of keys finds them.
                intent.putExtra("id", ce.eventId);
                intent.putExtra("time", ce.start);
                intent.putExtra("intent_extra_key_event_id", ce.eventId);
                intent.putExtra("intent_extra_key_event_begin", ce.start);
                fragment.startActivity(intent);
                break;
            case 2:     // タスク
                Intent taskIntent = new Intent(fragment.getActivity(), TaskActivity.class);
                // A task is identified only by its id under "_id"; its start time is not passed.
                taskIntent.putExtra("_id", ce.eventId);
                fragment.startActivity(taskIntent);
                break;
            default:
                break;
            }
        }
    }
    
}
