package app.ui;

import android.text.TextUtils;

public final class TaskDetails extends CalendarEvent {
    /**
     * All text fields start as "", never null. setTimeZone keeps that.
     */
    public TaskDetails() {
        title = location = "";

        description = recurrenceDate = exceptionRule = exceptionDate = duration = timeZone = syncId = organizer = syncAccount = syncAccountType = "";
    }

    public final void setTimeZone(String value) {
        timeZone = !TextUtils.isEmpty(value) ? value : "";
    }
}
