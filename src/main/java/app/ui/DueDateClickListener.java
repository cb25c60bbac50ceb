/*
 * Forwards a click on any view it is attached to straight to the held edit-due-date activity's
 * saveResult method.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditTaskDueDateActivity;

public final class DueDateClickListener implements View.OnClickListener {
    public final EditTaskDueDateActivity activity;

    public DueDateClickListener(EditTaskDueDateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.saveResult();
    }
}
