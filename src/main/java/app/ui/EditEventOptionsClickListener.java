/*
 * Opens the event options screen with the event editor's reminders, attendees, three guest
 * permission flags, transparency and visibility, launched with request code 7 so the editor can
 * recognise the result.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditEventOptionsActivity;
import jp.co.gartalin.refills.EventEditView;

public final class EditEventOptionsClickListener implements View.OnClickListener {
    private final EventEditView host;

    public EditEventOptionsClickListener(EventEditView host) {
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        // Each extra is keyed by a fixed string that the options screen has to read back under the
        // same name; renaming one side alone silently drops that value.
        Intent intent = new Intent(host.editor,
                EditEventOptionsActivity.class);
        intent.putExtra("reminder_list", host.reminders);
        intent.putExtra("attendee_list", host.attendees);
        intent.putExtra("guests_can_modify", host.guestsCanModify);
        intent.putExtra("guests_can_invite_others", host.guestsCanInviteOthers);
        intent.putExtra("guests_can_see_guests", host.guestsCanSeeGuests);
        intent.putExtra("transparency", host.transparency);
        intent.putExtra("visibility", host.visibility);
        host.editor.startActivityForResult(intent, 7);
    }
}
