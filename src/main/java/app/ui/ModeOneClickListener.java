/*
 * Switches the edit-event-time activity to view mode 0. It checks only startDateCheck and clears
 * the other three, then redraws.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventTimeActivity;

public final class ModeOneClickListener implements View.OnClickListener {
    public final EditEventTimeActivity activity;

    public ModeOneClickListener(EditEventTimeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.viewMode = 0;

        activity.startDateCheck.setChecked(true);
        activity.startTimeCheck.setChecked(false);
        activity.endDateCheck.setChecked(false);
        activity.endTimeCheck.setChecked(false);

        // viewMode is written before these two calls, which each receive it as their argument.
        activity.refreshDates(activity.viewMode);
        activity.refreshTimeDisplay(activity.viewMode);
    }
}
