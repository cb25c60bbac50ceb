/*
 * Button handler that sets the task's due date to the activity's nextWeekMillis value and saves
 * the result right away.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditTaskDueDateActivity;

public final class EditTaskDueDateClickListener implements View.OnClickListener
{

    public final EditTaskDueDateActivity activity;

    public EditTaskDueDateClickListener(EditTaskDueDateActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        // The due date is set before saveResult, so the saved result includes it.
        this.activity.setDueDate(this.activity.nextWeekMillis);
        this.activity.saveResult();
    }
}
