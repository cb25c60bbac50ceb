/*
 * Lets a long press switch the event-time screen into start-time editing (mode 1) and open a time
 * picker on the start time. Only the start-time check box is ticked, and both displays are redrawn
 * for that mode. The chosen hour and minute go to the activity's time listener along with the
 * current duration.
 */
package jp.co.gartalin.refills;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;

/**
 * 開始日時の時刻の長押しでタイムピッカーを出す
 */
public final class TimePickerModeOneLongClickListener implements View.OnLongClickListener {

    public final EditEventTimeActivity activity;

    /**
     * コンストラクタ
     *
     * @param a アクティビティ
     */
    public TimePickerModeOneLongClickListener(EditEventTimeActivity a) {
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
        activity.viewMode = 1;
        activity.startDateCheck.setChecked(false);
        activity.startTimeCheck.setChecked(true);
        activity.endDateCheck.setChecked(false);
        activity.endTimeCheck.setChecked(false);

        activity.refreshDates(activity.viewMode);
        activity.refreshTimeDisplay(activity.viewMode);

        boolean is24 = DateFormat.is24HourFormat(activity);
        // Reads startMillis, so the picker opens on the start hour and minute.
        long mills = activity.startMillis;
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
