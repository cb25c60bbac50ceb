/*
 * Forwards a click to the held edit-event-time activity's saveAndFinish method, without touching
 * viewMode or the check boxes.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventTimeActivity;

public final class ModeZeroClickListener implements View.OnClickListener {
    public final EditEventTimeActivity activity;

    public ModeZeroClickListener(EditEventTimeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.saveAndFinish();
    }
}
