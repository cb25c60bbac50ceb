/*
 * On click, sets the activity's due date to its tomorrowMillis value and then calls saveResult, so
 * the new date is in place before saving.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditTaskDueDateActivity;

public final class EndDateListener implements View.OnClickListener {
    public final EditTaskDueDateActivity activity;


    public EndDateListener(EditTaskDueDateActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onClick(View view) {
        activity.setDueDate(activity.tomorrowMillis);
        activity.saveResult();
    }
}
