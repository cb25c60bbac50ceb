package app.ui;

import android.text.TextUtils;

public final class TaskDetails extends TaskBase {
    /**
     * All text fields start as "", never null. setRemarks keeps that.
     */
    public TaskDetails() {
        title = notes = "";

        remarks = location = description = startText = endText = timeZoneId = status = url = category = priority = "";
    }

    public final void setRemarks(String value) {
        remarks = !TextUtils.isEmpty(value) ? value : "";
    }
}
