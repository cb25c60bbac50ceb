/*
 * Reacts to the all-day toggle on EditEventTimeActivity by resetting its view mode to -1,
 * unchecking all four date and time toggles, storing the new all-day flag and hiding or showing
 * the two time toggles to match. It then redraws the dates and the time display with the reset
 * mode, so no date or time picker stays selected across the switch.
 */
package app.ui;

import android.view.View;
import android.widget.CompoundButton;

import jp.co.gartalin.refills.EditEventTimeActivity;

public final class AllDayCheckListener
        implements CompoundButton.OnCheckedChangeListener
{
    public final EditEventTimeActivity activity;

    public AllDayCheckListener(EditEventTimeActivity activity)
    {
        this.activity = activity;
    }

    public void onCheckedChanged(CompoundButton view, boolean isChecked)
    {
        this.activity.viewMode = -1;

        this.activity.startDateCheck.setChecked(false);
        this.activity.startTimeCheck.setChecked(false);
        this.activity.endDateCheck.setChecked(false);
        this.activity.endTimeCheck.setChecked(false);

        this.activity.allDay = isChecked;

        if (this.activity.allDay)
        {
            this.activity.startTimeCheck.setVisibility(View.INVISIBLE);
            this.activity.endTimeCheck.setVisibility(View.INVISIBLE);
        }
        else
        {
            this.activity.startTimeCheck.setVisibility(View.VISIBLE);
            this.activity.endTimeCheck.setVisibility(View.VISIBLE);
        }

        this.activity.refreshDates(this.activity.viewMode);
        this.activity.refreshTimeDisplay(this.activity.viewMode);
    }
}
