package listeners;

import android.view.View;

import jp.co.gartalin.refills.calendar.DayActivity;

/**
 * The navigation button of the page on screen: a tap moves the day page to today.
 */
public final class DayButtonClickListener implements View.OnClickListener {
    public final DayActivity activity;

    public DayButtonClickListener(DayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.showToday(true);
    }
}
