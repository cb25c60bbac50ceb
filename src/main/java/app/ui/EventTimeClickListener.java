/*
 * Opens the event time editor on click, passing the owner's start and end millis and all-day flag.
 * It starts the editor from the owner's editor with request code 1, which differs from the
 * recurrence editor's 2.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditEventTimeActivity;
import jp.co.gartalin.refills.EventEditView;

public final class EventTimeClickListener implements View.OnClickListener {
	public final EventEditView owner;

	public EventTimeClickListener(final EventEditView owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(final View v) {
		final Intent intent = new Intent(this.owner.editor, EditEventTimeActivity.class);
		intent.putExtra("event_start_time", this.owner.startMillis);
		intent.putExtra("event_end_time", this.owner.endMillis);
		intent.putExtra("event_all_day", this.owner.allDay);
		this.owner.editor.startActivityForResult(intent, 1);
	}
}
