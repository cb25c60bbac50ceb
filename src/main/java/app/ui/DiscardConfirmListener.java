/*
 * Dialog button handler that saves the edited event by calling save() on the EventEditView given
 * at construction.
 */
package app.ui;

import android.content.DialogInterface;

public final class DiscardConfirmListener implements DialogInterface.OnClickListener {
    public final EventEditView owner;

    public DiscardConfirmListener(EventEditView view) {
        this.owner = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.owner.save();
    }
}
