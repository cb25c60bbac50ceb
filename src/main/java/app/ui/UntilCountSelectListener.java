package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventRruleRepeatUntilActivity;

public final class UntilCountSelectListener implements View.OnClickListener {
    public final EditEventRruleRepeatUntilActivity activity;

    public UntilCountSelectListener(EditEventRruleRepeatUntilActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.hasUntil = true;
        // Turns the until date on, preset to monthEndNext. copyFrom copies the value, so later
        // changes to untilTime leave monthEndNext as it is.
        this.activity.untilTime.copyFrom(this.activity.monthEndNext);
        this.activity.showUntilDate(this.activity.untilTime);
    }
}
