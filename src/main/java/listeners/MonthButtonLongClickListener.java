package listeners;

import android.view.View;

import jp.co.gartalin.refills.calendar.MonthActivity;

/**
 * The navigation button of the page on screen: a long press opens the date picker of the month
 * page.
 */
public final class MonthButtonLongClickListener implements View.OnLongClickListener {
    public final MonthActivity activity;

    public MonthButtonLongClickListener(MonthActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        activity.onOptionMenuSelected();
        return true;
    }
}
