package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventRruleRepeatUntilActivity;

public final class UntilWeekSelectListener implements View.OnClickListener {
    public final EditEventRruleRepeatUntilActivity activity;

    public UntilWeekSelectListener(EditEventRruleRepeatUntilActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.hasUntil = true;
        // Turns the until date on, preset to yearEnd. copyFrom copies the value, so later changes
        // to untilTime leave yearEnd as it is.
        this.activity.untilTime.copyFrom(this.activity.yearEnd);
        this.activity.showUntilDate(this.activity.untilTime);
    }
}
