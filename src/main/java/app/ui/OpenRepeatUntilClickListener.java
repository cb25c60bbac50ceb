/*
 * Starts the end-date screen of the recurrence editor from a click and has its answer delivered
 * back to the editor activity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditEventRecurrenceRuleActivity;
import jp.co.gartalin.refills.EditEventRruleRepeatUntilActivity;

public final class OpenRepeatUntilClickListener implements View.OnClickListener {
    public final EditEventRecurrenceRuleActivity activity;

    public OpenRepeatUntilClickListener(EditEventRecurrenceRuleActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Opens the end-date screen with the current until value and the event start. The
        // "repeat_until" result comes back under REQUEST_REPEAT_UNTIL.
        Intent intent = new Intent("android.intent.action.VIEW");
        // setClassName with the activity as the context aims the intent at a screen inside this
        // app's own package.
        intent.setClassName(this.activity, EditEventRruleRepeatUntilActivity.class.getName());
        // The three extras are read from the activity's fields at click time, so each click sends
        // the values the editor holds at that moment.
        intent.putExtra("repeat_until", this.activity.eventRecursUntil);
        intent.putExtra("start_time", this.activity.startTime);
        intent.putExtra("all_day", this.activity.eventAllDay);
        // startActivityForResult sends the picked date to the recurrence editor's
        // onActivityResult, tagged with this request code.
        this.activity.startActivityForResult(intent,
                EditEventRecurrenceRuleActivity.REQUEST_REPEAT_UNTIL);
    }
}
