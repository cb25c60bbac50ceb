/*
 * Dialog button handler that tells the task editor to save its task, ignoring which button was
 * pressed.
 */
package app.ui;

import android.content.DialogInterface;

public final class PrimaryDialogClickListener implements DialogInterface.OnClickListener {
    private final TaskEditorView host;

    public PrimaryDialogClickListener(TaskEditorView host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        host.saveTask();
    }
}
