/*
 * Moves the month shown by EditEventTimeActivity forward by one, editing its shared visibleMonth
 * in place. It then redraws the calendar grid in the current view mode.
 */
package app.ui;

import android.text.format.Time;
import android.view.View;

import jp.co.gartalin.refills.EditEventTimeActivity;

public final class NextMonthListener
        implements View.OnClickListener
{
    public final EditEventTimeActivity activity;

    public NextMonthListener(EditEventTimeActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        Time time = this.activity.visibleMonth;

        // The month can pass 11 here; normalize then rolls it over, so December (11) becomes
        // January (0) of the next year.
        time.month = (1 + time.month);

        this.activity.visibleMonth.normalize(true);

        this.activity.updateCalendarGrid(this.activity.viewMode,
                this.activity.visibleMonth);
    }
}
