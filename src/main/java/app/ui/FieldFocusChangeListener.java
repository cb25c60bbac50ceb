/*
 * Focus handler for the event editor's title field that adjusts the title container's button and
 * then refreshes the save state.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

import jp.co.gartalin.refills.EventEditView;

public final class FieldFocusChangeListener implements View.OnFocusChangeListener {
    private final EventEditView host;

    public FieldFocusChangeListener(EventEditView host) {
        this.host = host;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
    	EventEditView form = this.host;
        // Focused and empty hides the button but keeps its space (INVISIBLE), focused with text
        // removes it from the layout (GONE), and unfocused shows it.
        if (hasFocus) {
            if (TextUtils.isEmpty(form.titleEdit.getText())) {
            	form.titleContainer.setButtonVisibility(View.INVISIBLE);
            } else {
            	form.titleContainer.setButtonVisibility(View.GONE);
            }
        } else {
        	form.titleContainer.setButtonVisibility(View.VISIBLE);
        }
        form.refreshSaveState();
    }
}
