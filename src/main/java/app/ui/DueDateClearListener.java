/*
 * Clears the task's due date on click by passing -1L to the activity's setDueDate; unlike the
 * start and end listeners, it doesn't call saveResult.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditTaskDueDateActivity;

public final class DueDateClearListener implements View.OnClickListener {
    public final EditTaskDueDateActivity activity;


    public DueDateClearListener(EditTaskDueDateActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onClick(View view) {
        activity.setDueDate(-1L);
    }
}
