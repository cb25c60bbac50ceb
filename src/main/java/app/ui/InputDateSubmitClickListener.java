package app.ui;

import android.view.View;

import jp.co.gartalin.refills.InputDateActivity;

public final class InputDateSubmitClickListener implements View.OnClickListener {
    public final InputDateActivity activity;

    public InputDateSubmitClickListener(InputDateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Sends the picked day back, as the back key does.
        activity.returnResult();
    }
}
