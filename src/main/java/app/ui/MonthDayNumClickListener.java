/*
 * Holds one EditEventRruleRepeatMonthByDayNumActivity, and a click on any view it is set on runs
 * that activity's save-and-close step.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventRruleRepeatMonthByDayNumActivity;

/**
 * Click handler that only forwards to the activity's saveAndFinish().
 */
public final class MonthDayNumClickListener implements View.OnClickListener {
    public final EditEventRruleRepeatMonthByDayNumActivity activity;

    public MonthDayNumClickListener(EditEventRruleRepeatMonthByDayNumActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The clicked view is ignored, so one instance can serve several buttons of the screen.
        this.activity.saveAndFinish();
    }
}
