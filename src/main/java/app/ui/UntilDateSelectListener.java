package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventRruleRepeatUntilActivity;

public final class UntilDateSelectListener implements View.OnClickListener {
    public final EditEventRruleRepeatUntilActivity activity;

    public UntilDateSelectListener(EditEventRruleRepeatUntilActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.hasUntil = true;
        // Turns the until date on, preset to monthEndCurrent. copyFrom copies the value, so later
        // changes to untilTime leave monthEndCurrent as it is.
        this.activity.untilTime.copyFrom(this.activity.monthEndCurrent);
        this.activity.showUntilDate(this.activity.untilTime);
    }
}
