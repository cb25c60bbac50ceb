/*
 * Click handler that makes its task editor re-evaluate the save button, whatever view was clicked.
 */
package app.ui;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    private final TaskEditorView host;

    public ActionClickListener(TaskEditorView host) {
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        host.updateSaveButton();
    }
}
