package listeners;

import android.view.View;

import jp.co.gartalin.refills.calendar.WeekActivity;

/**
 * The navigation button of the page on screen: a long press opens the date picker of the week
 * page.
 */
public final class WeekButtonLongClickListener implements View.OnLongClickListener {
    public final WeekActivity activity;

    public WeekButtonLongClickListener(WeekActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        activity.onOptionMenuSelected();
        return true;
    }
}
