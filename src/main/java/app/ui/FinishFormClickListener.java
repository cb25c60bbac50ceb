/*
 * Dialog button handler that finishes the task editor's activity, whatever button triggered it,
 * without calling any save step itself.
 */
package app.ui;

import android.content.DialogInterface;

public final class FinishFormClickListener implements DialogInterface.OnClickListener {
    private final TaskEditorView host;

    public FinishFormClickListener(TaskEditorView host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        host.editor.finish();
    }
}
