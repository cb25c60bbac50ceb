/*
 * Dismiss handler that finishes the calendar selection activity whenever the dialog closes,
 * whether by a button, a back press or any other dismissal.
 */
package app.ui;

import android.content.DialogInterface;

import jp.co.gartalin.refills.SelectCalendarActivity;

public final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    private final SelectCalendarActivity activity;
    
    public FinishOnDismissListener(SelectCalendarActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
