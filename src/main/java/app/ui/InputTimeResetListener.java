package app.ui;

import android.view.View;

import jp.co.gartalin.refills.InputTimeActivity;

public final class InputTimeResetListener implements View.OnClickListener {
    public final InputTimeActivity activity;

    public InputTimeResetListener(InputTimeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Refreshes the fields from the activity's mDateHolder, passing 0 as the first argument.
        activity.refreshFields(0, activity.mDateHolder);
    }
}
