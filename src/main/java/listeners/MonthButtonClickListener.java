package listeners;

import android.view.View;

import jp.co.gartalin.refills.calendar.MonthActivity;

/**
 * The navigation button of the page on screen: a tap moves the month page to today.
 */
public final class MonthButtonClickListener implements View.OnClickListener {
    public final MonthActivity activity;

    public MonthButtonClickListener(MonthActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.showToday(true);
    }
}
