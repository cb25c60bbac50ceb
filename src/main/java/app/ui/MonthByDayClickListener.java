/*
 * Holds one EditEventRruleRepeatMonthByDayActivity, and a click on any view it is set on runs that
 * activity's save-and-close step.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventRruleRepeatMonthByDayActivity;

/**
 * Click handler that only forwards to the activity's saveAndFinish().
 */
public final class MonthByDayClickListener implements View.OnClickListener {
    public final EditEventRruleRepeatMonthByDayActivity activity;

    public MonthByDayClickListener(EditEventRruleRepeatMonthByDayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The clicked view is ignored, so one instance can serve several buttons of the screen.
        this.activity.saveAndFinish();
    }
}
