/*
 * Switches EditEventTimeActivity to view mode 3, with only the end-time toggle checked and the
 * other three unchecked. It then redraws the dates and the time display for that mode.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventTimeActivity;

public final class EventTypeClickListener implements View.OnClickListener
{
    public final EditEventTimeActivity activity;

    public EventTypeClickListener(EditEventTimeActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        this.activity.viewMode = 3;

        this.activity.startDateCheck.setChecked(false);
        this.activity.startTimeCheck.setChecked(false);
        this.activity.endDateCheck.setChecked(false);
        this.activity.endTimeCheck.setChecked(true);

        this.activity.refreshDates(this.activity.viewMode);
        this.activity.refreshTimeDisplay(this.activity.viewMode);
    }
}
