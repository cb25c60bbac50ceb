/*
 * Moves the month shown by EditEventTimeActivity back by one, editing its shared visibleMonth in
 * place. It then redraws the calendar grid in the current view mode.
 */
package app.ui;

import android.text.format.Time;
import android.view.View;

import jp.co.gartalin.refills.EditEventTimeActivity;

public final class PreviousMonthListener implements View.OnClickListener
{
    public final EditEventTimeActivity activity;

    public PreviousMonthListener(EditEventTimeActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        Time time = this.activity.visibleMonth;

        // The month can drop to -1 here; normalize then rolls it back, so January (0) becomes
        // December (11) of the previous year.
        time.month = (-1 + time.month);

        this.activity.visibleMonth.normalize(true);

        this.activity.updateCalendarGrid(this.activity.viewMode,
                this.activity.visibleMonth);
    }
}
