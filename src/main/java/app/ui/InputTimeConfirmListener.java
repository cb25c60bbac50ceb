/*
 * Click handler that calls the static InputTimeActivity methods applyDigits and then
 * finishWithResult, in that order, on the activity given at construction.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.InputTimeActivity;

public final class InputTimeConfirmListener implements View.OnClickListener {
    public final InputTimeActivity activity;

    public InputTimeConfirmListener(InputTimeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        InputTimeActivity.applyDigits(activity);
        InputTimeActivity.finishWithResult(activity);
    }
}
