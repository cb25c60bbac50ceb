/*
 * Lets a long press switch the event-time screen into end-time editing (mode 3) and open a time
 * picker on the end time. Only the end-time check box is ticked, and both displays are redrawn for
 * that mode. The chosen hour and minute go to the activity's time listener along with the current
 * duration.
 */
package jp.co.gartalin.refills;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;

/**
 * 終了日時の時刻の長押しでタイムピッカーを出す
 */
public final class TimePickerLongClickListener implements View.OnLongClickListener {

    public final EditEventTimeActivity activity;

    /**
     * コンストラクタ
     *
     * @param a アクティビティ
     */
    public TimePickerLongClickListener(EditEventTimeActivity a) {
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
        activity.viewMode = 3;
        activity.startDateCheck.setChecked(false);
        activity.startTimeCheck.setChecked(false);
        activity.endDateCheck.setChecked(false);
        activity.endTimeCheck.setChecked(true);

        activity.refreshDates(activity.viewMode);
        activity.refreshTimeDisplay(activity.viewMode);

        // The picker follows the device's 12- or 24-hour setting.
        boolean is24 = DateFormat.is24HourFormat(activity);
        long mills = activity.endMillis;
        Time time = new Time();
        time.set(mills);
        time.normalize(true);

        TimePickerDialog d = new TimePickerDialog(activity,
                activity.new TimeSetListener(activity.viewMode, activity.durationMillis),
                time.hour, time.minute, is24);
        d.show();
        // Returning false reports the long press as not consumed.
        return false;
    }
}
