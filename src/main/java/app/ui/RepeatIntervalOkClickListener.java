/*
 * Confirms the repeat-every screen: it hands the activity's current interval back to the screen
 * that opened it.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditEventRruleRepeatEveryActivity;

public final class RepeatIntervalOkClickListener implements View.OnClickListener {
    public final EditEventRruleRepeatEveryActivity activity;

    public RepeatIntervalOkClickListener(EditEventRruleRepeatEveryActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns activity.repeatInterval under the key "repeat_interval" with RESULT_OK, then closes
     * the screen.
     */
    @Override
    public final void onClick(View v) {
        // A fresh intent carries only the interval extra, with nothing else from this screen.
        Intent intent = new Intent();
        intent.putExtra("repeat_interval", this.activity.repeatInterval);
        this.activity.setResult(Activity.RESULT_OK, intent);
        // setResult comes before finish, so the result is already set when the screen closes and
        // the caller receives it.
        this.activity.finish();
    }
}
