/*
 * Dialog button handler that closes the editor activity held by the given EventEditView, leaving
 * the form unsaved.
 */
package app.ui;

import android.content.DialogInterface;

public final class DiscardExitListener implements DialogInterface.OnClickListener {
    public final EventEditView owner;

    public DiscardExitListener(EventEditView view) {
        this.owner = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.owner.editor.finish();
    }
}
