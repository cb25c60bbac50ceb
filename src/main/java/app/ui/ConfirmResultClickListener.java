/*
 * Ends the calendar-editing activity with RESULT_OK and returns the activity's calendarId under
 * the extra calendar_id.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditEventCalendarActivity;

public final class ConfirmResultClickListener implements View.OnClickListener {
    private final EditEventCalendarActivity activity;
    
    public ConfirmResultClickListener(EditEventCalendarActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent();
        EditEventCalendarActivity calendar = this.activity;
        // Read at click time, so the caller gets whatever value the activity holds when the button
        // is pressed.
        intent.putExtra("calendar_id", calendar.calendarId);
        calendar.setResult(Activity.RESULT_OK, intent);
        calendar.finish();
    }
}
