/*
 * Switches the edit-event-time activity to view mode 2. It checks only endDateCheck and clears the
 * other three, then redraws.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventTimeActivity;

public final class ModeThreeClickListener implements View.OnClickListener {
    public final EditEventTimeActivity activity;

    public ModeThreeClickListener(EditEventTimeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.viewMode = 2;

        activity.startDateCheck.setChecked(false);
        activity.startTimeCheck.setChecked(false);
        activity.endDateCheck.setChecked(true);
        activity.endTimeCheck.setChecked(false);

        // viewMode is written before these two calls, which each receive it as their argument.
        activity.refreshDates(activity.viewMode);
        activity.refreshTimeDisplay(activity.viewMode);
    }
}
