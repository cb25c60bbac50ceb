package app.ui;

import android.view.View;

import jp.co.gartalin.refills.InputDateActivity;

public final class IncrementDateClickListener implements View.OnClickListener {
    public final InputDateActivity activity;

    public IncrementDateClickListener(InputDateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // pickerDate stays on the 1st, so moving it by a month never rolls over into another
        // month. The selected day is kept.
        activity.pickerDate.addMonths(1);
        activity.showMonth(activity.pickerDate);
    }
}
