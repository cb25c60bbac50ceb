/*
 * Switches the edit-event-time activity to view mode 1. It checks only startTimeCheck and clears
 * the other three, then redraws.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventTimeActivity;

public final class ModeTwoClickListener implements View.OnClickListener {
    public final EditEventTimeActivity activity;

    public ModeTwoClickListener(EditEventTimeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.viewMode = 1;

        activity.startDateCheck.setChecked(false);
        activity.startTimeCheck.setChecked(true);
        activity.endDateCheck.setChecked(false);
        activity.endTimeCheck.setChecked(false);

        // viewMode is written before these two calls, which each receive it as their argument.
        activity.refreshDates(activity.viewMode);
        activity.refreshTimeDisplay(activity.viewMode);
    }
}
