/*
 * Empties the task editor's title field when clicked; any text watchers on that field are then
 * notified of the change.
 */
package app.ui;

import android.view.View;

public final class ClearTextClickListener2 implements View.OnClickListener {
    private final TaskEditorView host;

    public ClearTextClickListener2(TaskEditorView host) {
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        host.titleEditText.setText("");
    }
}
