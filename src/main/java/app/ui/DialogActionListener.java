/*
 * Dialog button handler that saves the event editor's changes for any button it is attached to,
 * ignoring which one was pressed.
 */
package app.ui;

import android.content.DialogInterface;

import jp.co.gartalin.refills.EventEditView;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    private final EventEditView host;

    public DialogActionListener(EventEditView host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        host.saveChanges();
    }
}
