package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.InputDateActivity;

public final class InputDateResetClickListener implements View.OnClickListener {
    public final InputDateActivity activity;

    public InputDateResetClickListener(InputDateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Closes without a date: RESULT_CANCELED is sent back with an empty intent, so the caller
        // keeps its own value.
        activity.setResult(Activity.RESULT_CANCELED, new Intent());
        activity.finish();
    }
}
