package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditEventRruleRepeatByActivity;

public final class RepeatByResetClickListener implements View.OnClickListener {
    public final EditEventRruleRepeatByActivity activity;

    public RepeatByResetClickListener(EditEventRruleRepeatByActivity activity) {
        this.activity = activity;
    }

    /**
     * Reports RESULT_CANCELED with an empty intent, so the caller keeps its monthly rule, then
     * closes the screen.
     */
    @Override
    public final void onClick(View v) {
        this.activity.setResult(Activity.RESULT_CANCELED, new Intent());
        this.activity.finish();
    }
}
