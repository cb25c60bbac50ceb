package app.ui;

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
        // Result code 0 is Activity.RESULT_CANCELED, sent back with an empty intent.
        activity.setResult(0, result);
        activity.finish();
    }
}
