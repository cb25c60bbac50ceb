/*
 * Holds one EditEventRecurrenceRuleActivity, and a click on any view it is set on makes that
 * activity send its rule back.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventRecurrenceRuleActivity;

/**
 * Click handler that only forwards to the activity's returnResult().
 */
public final class RecurrenceRuleClickListener implements View.OnClickListener {
    public final EditEventRecurrenceRuleActivity activity;

    public RecurrenceRuleClickListener(EditEventRecurrenceRuleActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The clicked view is ignored, so one instance can serve several buttons of the screen.
        this.activity.returnResult();
    }
}
