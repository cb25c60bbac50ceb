/*
 * Focus listener for an EventEditView's location field. It applies the same button visibility rule
 * as FieldTextWatcher mode 0, then refreshes the editor's save state.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

import jp.co.gartalin.refills.EventEditView;

public final class SearchFocusChangeListener implements View.OnFocusChangeListener
{
    public final EventEditView editor;
    
    public SearchFocusChangeListener(EventEditView editor)
    {
        this.editor = editor;
    }
    
    public void onFocusChange(View view, boolean focused)
    {
        if (focused) {
            // Focused and empty gives INVISIBLE, focused with text gives GONE, and unfocused gives
            // VISIBLE.
            if (TextUtils.isEmpty(editor.locationEdit.getText())) {
                editor.locationContainer.setButtonVisibility(View.INVISIBLE);
            } else {
                editor.locationContainer.setButtonVisibility(View.GONE);
            }
        } else {
            editor.locationContainer.setButtonVisibility(View.VISIBLE);
        }
        // This runs on every focus event, after the visibility change.
        editor.refreshSaveState();
    }
}
