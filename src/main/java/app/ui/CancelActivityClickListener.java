package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditEventRruleRepeatEveryActivity;

public final class CancelActivityClickListener implements View.OnClickListener {
    public final EditEventRruleRepeatEveryActivity activity;

    public CancelActivityClickListener(EditEventRruleRepeatEveryActivity activity) {
        this.activity = activity;
    }

    /**
     * Reports RESULT_CANCELED with an empty intent, so no interval is returned, then closes the
     * screen.
     */
    @Override
    public final void onClick(View v) {
        this.activity.setResult(Activity.RESULT_CANCELED, new Intent());
        this.activity.finish();
    }
}
