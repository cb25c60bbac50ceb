/*
 * Opens the event-color selection screen for the event whose id the detail task holds, sliding it
 * in from the bottom.
 */
package jp.co.gartalin.refills;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.calendar.event.SelectEventColorActivity;

public final class EventColorClickListener implements View.OnClickListener {

    public final DetailActivity.PhotoCountTask detailHolder;
    public final Activity activity;

    public EventColorClickListener(final DetailActivity.PhotoCountTask holder, final Activity activity) {
        this.detailHolder = holder;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final Intent intent = new Intent(activity, SelectEventColorActivity.class);
        // The id is read when the click happens, so the holder's eventId at that moment is what
        // gets sent.
        intent.putExtra("intent_extra_key_event_id", detailHolder.eventId);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }
}
