/*
 * Turns a date picked in a DatePickerDialog into milliseconds for the start of that day, using
 * android.text.format.Time, and passes them to the activity's switchToTime. The public activity
 * field must be set before a date is picked.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.text.format.Time;
import android.widget.DatePicker;

public final class DatePickedListener implements DatePickerDialog.OnDateSetListener {
    public CalendarActivity activity;
        
    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        Time userTime = new Time();
        userTime.set(day, month, year);
        userTime.normalize(true);
        final long millis = userTime.toMillis(true);
        activity.switchToTime(millis,false);
    }
}
