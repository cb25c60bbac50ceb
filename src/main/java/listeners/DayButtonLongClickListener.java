package listeners;

import android.view.View;

import jp.co.gartalin.refills.calendar.DayActivity;

/**
 * The navigation button of the page on screen: a long press opens the date picker of the day
 * page.
 */
public final class DayButtonLongClickListener implements View.OnLongClickListener {
    public final DayActivity activity;

    public DayButtonLongClickListener(DayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        activity.onOptionMenuSelected();
        return true;
    }
}
