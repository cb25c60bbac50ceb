/*
 * Lets a long press switch the event-time screen into end-date editing (mode 2) and open a date
 * picker on the end day. Only the end-date check box is ticked, and both displays are redrawn for
 * that mode before the dialog opens. The picked date goes to the activity's date listener along
 * with the current duration.
 */
package jp.co.gartalin.refills;

import android.app.DatePickerDialog;
import android.text.format.Time;
import android.view.View;

/**
 * 終了日時の日付の長押しで日付ピッカーを出す
 */
public final class DatePickerModeTwoLongClickListener implements View.OnLongClickListener {

    public final EditEventTimeActivity activity;

    /**
     * コンストラクタ
     *
     * @param a アクティビティ
     */
    public DatePickerModeTwoLongClickListener(EditEventTimeActivity a) {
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
        activity.viewMode = 2;
        activity.startDateCheck.setChecked(false);
        activity.startTimeCheck.setChecked(false);
        activity.endDateCheck.setChecked(true);
        activity.endTimeCheck.setChecked(false);

        activity.refreshDates(activity.viewMode);
        activity.refreshTimeDisplay(activity.viewMode);

        // Reads endMillis rather than startMillis, so the picker opens on the event's end day.
        long mills = activity.endMillis;
        Time time = new Time();
        time.set(mills);
        time.normalize(true);

        DatePickerDialog d = new DatePickerDialog(activity,
                activity.new DateSetListener(activity.viewMode, activity.durationMillis),
                time.year, time.month, time.monthDay);
        d.show();
        return false;
    }
}
