package app.ui;

import android.view.View;
import android.widget.CheckBox;

import jp.co.gartalin.refills.EditEventRruleRepeatByActivity;

public final class UncheckAllClickListener implements View.OnClickListener {
    public final EditEventRruleRepeatByActivity activity;

    public UncheckAllClickListener(EditEventRruleRepeatByActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Clears every day box of the month-day grid; the mode stays as it is.
        for (CheckBox dayCheckBox : this.activity.dayCheckBoxes) {
            dayCheckBox.setChecked(false);
        }
    }
}
