/*
 * Click handler that closes the given activity with a canceled result, so the screen that started
 * it receives no time.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.InputTimeActivity;

public final class InputTimeCancelListener implements View.OnClickListener {
    public final InputTimeActivity activity;

    public InputTimeCancelListener(InputTimeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent result = new Intent();
        // RESULT_CANCELED is sent back with an empty intent.
        activity.setResult(Activity.RESULT_CANCELED, result);
        activity.finish();
    }
}
