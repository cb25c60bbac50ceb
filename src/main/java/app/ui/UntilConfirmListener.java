/*
 * Binds clicks to the repeat-until activity given at construction. The clicked view is ignored, so
 * every button this handler is attached to acts the same.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventRruleRepeatUntilActivity;

/**
 * Click handler that only forwards to the activity's saveResult().
 */
public final class UntilConfirmListener implements View.OnClickListener {
    public final EditEventRruleRepeatUntilActivity activity;

    public UntilConfirmListener(EditEventRruleRepeatUntilActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.saveResult();
    }
}
