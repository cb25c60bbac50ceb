/*
 * Keeps the repeat-on activity given at construction, so every view this handler is attached to
 * triggers the same save, whichever view was clicked.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventRruleRepeatOnActivity;

/**
 * Click handler that only forwards to the activity's saveSelection().
 */
public final class RepeatOnClickListener implements View.OnClickListener {
    public final EditEventRruleRepeatOnActivity activity;

    public RepeatOnClickListener(EditEventRruleRepeatOnActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.saveSelection();
    }
}
