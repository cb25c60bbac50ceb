package listeners;

import android.view.View;

import jp.co.gartalin.refills.calendar.WeekActivity;

/**
 * The navigation button of the page on screen: a tap moves the week page to today.
 */
public final class WeekButtonClickListener implements View.OnClickListener {
    public final WeekActivity activity;

    public WeekButtonClickListener(WeekActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.showToday(true);
    }
}
