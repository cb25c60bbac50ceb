/*
 * Opens the recurrence-rule editor for the event being edited. On click it copies the owner's
 * start and end times, all-day flag and current repeat settings into intent extras, with the week
 * start set to Sunday and the count to 0. It then starts the activity from the owner's editor with
 * request code 2, so the result comes back to that editor rather than to this listener.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditEventRecurrenceRuleActivity;
import jp.co.gartalin.refills.EventEditView;

public final class EventRecurrenceClickListener implements View.OnClickListener {
	public final EventEditView owner;

	public EventRecurrenceClickListener(final EventEditView owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(final View v) {
		Intent intent = new Intent(this.owner.editor, EditEventRecurrenceRuleActivity.class);
		intent.putExtra("rrule_start_time", this.owner.startMillis);
		intent.putExtra("rrule_end_time", this.owner.endMillis);
		intent.putExtra("rrule_all_day", this.owner.allDay);
		intent.putExtra("rrule_freq", this.owner.repeatType);
		intent.putExtra("rrule_wkst", "SU");
		intent.putExtra("rrule_by_day", this.owner.repeatDays);
		intent.putExtra("rrule_by_day_num", this.owner.repeatByDayNum);
		intent.putExtra("rrule_by_month_day", this.owner.repeatByMonthDay);
		intent.putExtra("rrule_count", 0);
		intent.putExtra("rrule_interval", this.owner.repeatInterval);
		intent.putExtra("rrule_until", this.owner.repeatUntil);
		this.owner.editor.startActivityForResult(intent, 2);
	}
}
