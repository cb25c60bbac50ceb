/*
 * Focus listener that makes a TaskEditorView recompute its save button state each time the field
 * gains or loses focus.
 */
package app.ui;

import android.view.View;

public final class EditorFocusChangeListener implements View.OnFocusChangeListener {

    public final TaskEditorView editor;

    public EditorFocusChangeListener(TaskEditorView editor) {
        this.editor = editor;
    }

    public void onFocusChange(View view, boolean hasFocus) {
        editor.updateSaveButton();
    }
}
