/*
 * Holds one EditEventRruleRepeatByActivity, and a click on any view it is set on runs its
 * save-and-close step.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventRruleRepeatByActivity;

/**
 * Click handler that only forwards to the activity's saveAndFinish().
 */
public final class RepeatByClickListener implements View.OnClickListener {
    public final EditEventRruleRepeatByActivity activity;

    public RepeatByClickListener(EditEventRruleRepeatByActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The clicked view is ignored, so one instance can serve several buttons.
        this.activity.saveAndFinish();
    }
}
