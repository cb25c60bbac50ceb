/*
 * Opens the calendar picker from the event editor, passing the editor's current calendarId as
 * calendar_id and tagging the launch with request code 3 for the editor's onActivityResult.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditEventCalendarActivity;
import jp.co.gartalin.refills.EventEditView;

public final class EditCalendarClickListener implements View.OnClickListener {
    private final EventEditView host;

    public EditCalendarClickListener(EventEditView host) {
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(host.editor,
                EditEventCalendarActivity.class);
        intent.putExtra("calendar_id", host.calendarId);
        host.editor.startActivityForResult(intent, 3);
    }
}
