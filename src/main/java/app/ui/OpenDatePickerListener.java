/*
 * Click handler that opens InputDateActivity to pick the repeat end date. It passes the current
 * untilTime in milliseconds as the time extra and sets edit to 0.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditEventRruleRepeatUntilActivity;
import jp.co.gartalin.refills.InputDateActivity;

public final class OpenDatePickerListener implements View.OnClickListener {
    public final EditEventRruleRepeatUntilActivity activity;

    public OpenDatePickerListener(EditEventRruleRepeatUntilActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClassName(this.activity, InputDateActivity.class.getName());
        intent.putExtra("edit", 0);
        intent.putExtra("time", this.activity.untilTime.toMillis());
        // Request code 1 is the value the activity's onActivityResult receives when the date
        // screen returns.
        this.activity.startActivityForResult(intent, 1);
    }
}
