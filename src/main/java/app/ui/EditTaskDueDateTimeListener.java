/*
 * Click handler that opens the date input screen for a task's due date. It passes the start time
 * as a local timestamp and asks for a result under request code 1.
 */
package app.ui;

import android.content.Intent;
import android.text.format.Time;
import android.view.View;

import jp.co.gartalin.refills.EditTaskDueDateActivity;
import jp.co.gartalin.refills.InputDateActivity;

public final class EditTaskDueDateTimeListener implements View.OnClickListener
{

    public final EditTaskDueDateActivity activity;

    public EditTaskDueDateTimeListener(EditTaskDueDateActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String className = InputDateActivity.class.getName();

        intent.setClassName(this.activity, className);
        intent.putExtra("edit", 0);

        long dueDate = this.activity.dueDate;
        long dueDateInMs;
        // For a negative dueDate, the picker starts at the current time instead.
        if (dueDate >= 0)
        {
            // UTCの日付をローカル時刻の0時に変換する
            Time utcTime = new Time();
            // The stored value is read as a UTC calendar day and rebuilt as local midnight on that
            // same day, so the picker shows the stored date. For example, a UTC-midnight value
            // still opens on its own day in a zone west of UTC, where that instant falls on the
            // previous evening.
            utcTime.timezone = "UTC";
            utcTime.normalize(true);
            utcTime.set(dueDate);
            utcTime.normalize(true);

            Time localTime = new Time();
            localTime.set(utcTime.monthDay, utcTime.month, utcTime.year);
            localTime.normalize(true);
            localTime.set(0, 0, 0, localTime.monthDay, localTime.month, localTime.year);
            localTime.normalize(true);

            dueDateInMs = localTime.toMillis(true);
        }
        else
        {
            dueDateInMs = System.currentTimeMillis();
        }

        intent.putExtra("time", dueDateInMs);

        this.activity.startActivityForResult(intent, 1);
    }
}
