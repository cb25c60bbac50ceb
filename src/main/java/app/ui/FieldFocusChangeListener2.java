/*
 * Applies the event editor's title focus rule to the task editor's title field, followed by
 * updateSaveButton.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

public final class FieldFocusChangeListener2 implements View.OnFocusChangeListener {
    private final TaskEditorView host;

    public FieldFocusChangeListener2(TaskEditorView host) {
        this.host = host;
    }

	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		TaskEditorView taskEditor = this.host;
		// INVISIBLE still reserves the button's space and GONE frees it, so the surrounding layout
		// only shifts when the focused field has text.
		if (hasFocus) {
			if (TextUtils.isEmpty(taskEditor.titleEditText.getText())) {
				taskEditor.titleContainer
						.setButtonVisibility(View.INVISIBLE);
			} else {
				taskEditor.titleContainer.setButtonVisibility(View.GONE);
			}
		} else {
			taskEditor.titleContainer.setButtonVisibility(View.VISIBLE);
		}

		taskEditor.updateSaveButton();
	}
}
