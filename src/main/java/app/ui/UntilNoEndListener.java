/*
 * Click handler that switches the repeat rule to having no end. It clears hasUntil and shows the
 * no-end text in place of a date, leaving untilTime unchanged.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventRruleRepeatUntilActivity;
import jp.co.gartalin.refills.R;

public final class UntilNoEndListener implements View.OnClickListener {
    public final EditEventRruleRepeatUntilActivity activity;

    public UntilNoEndListener(EditEventRruleRepeatUntilActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.hasUntil = false;
        this.activity.untilLabel.setText(R.string.no_end);
    }
}
