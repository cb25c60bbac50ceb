/*
 * Lets a long press switch the event-time screen into start-date editing (mode 0) and open a date
 * picker on the start day. The mode and check boxes are set before the refresh calls so the
 * displays redraw for that mode. The picked date goes to the activity's own date listener along
 * with the current duration.
 */
package jp.co.gartalin.refills;

import android.app.DatePickerDialog;
import android.text.format.Time;
import android.view.View;

/**
 * 開始日時の日付の長押しで日付ピッカーを出す
 */
public final class DatePickerLongClickListener implements View.OnLongClickListener {

    public final EditEventTimeActivity activity;

    /**
     * コンストラクタ
     *
     * @param a アクティビティ
     */
    public DatePickerLongClickListener(EditEventTimeActivity a) {
        activity = a;
    }

    /**
     * 長押しイベントハンドル
     *
     * @param v 長押しされたビュー
     * @return 常にfalse
     */
    @Override
    public boolean onLongClick(View v) {
        activity.viewMode = 0;
        activity.startDateCheck.setChecked(true);
        activity.startTimeCheck.setChecked(false);
        activity.endDateCheck.setChecked(false);
        activity.endTimeCheck.setChecked(false);

        activity.refreshDates(activity.viewMode);
        activity.refreshTimeDisplay(activity.viewMode);

        long mills = activity.startMillis;
        Time time = new Time();
        time.set(mills);
        time.normalize(true);

        // Time.month is zero-based like the picker's month argument, so it passes straight
        // through.
        DatePickerDialog d = new DatePickerDialog(activity,
                activity.new DateSetListener(activity.viewMode, activity.durationMillis),
                time.year, time.month, time.monthDay);
        d.show();
        // Returning false reports the long press as not consumed.
        return false;
    }
}
