/*
 * Closes the calendar-editing activity with RESULT_CANCELED, so the caller's onActivityResult sees
 * a cancel that carries no calendar id.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditEventCalendarActivity;

public final class CancelResultClickListener implements View.OnClickListener {
    private final EditEventCalendarActivity activity;
    
    public CancelResultClickListener(EditEventCalendarActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // An empty Intent rather than null still hands the caller a non-null data object.
        Intent intent = new Intent();
        Activity calendar = this.activity;
        calendar.setResult(Activity.RESULT_CANCELED, intent);
        calendar.finish();
    }
}
