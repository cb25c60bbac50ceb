/*
 * Text watcher shared by two editor kinds, with mode choosing what onTextChanged does. Mode 0
 * treats owner as an EventEditView and sets the location container's button visibility from the
 * field's focus and content. Any other mode treats owner as a TaskEditorView. In that case it sets
 * the title container's button visibility and turns on the save look whenever the new text is
 * non-empty.
 */
package app.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import jp.co.gartalin.refills.EventEditView;

public final class FieldTextWatcher implements TextWatcher {
    /**
     * Zero selects the EventEditView branch, and any other value selects the TaskEditorView
     * branch; owner must match the mode or the cast throws ClassCastException.
     */
    public final int mode;
    public final BaseEditorView owner;

    public FieldTextWatcher(BaseEditorView owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    public void afterTextChanged(Editable editable) {
        switch (this.mode) {
            default:
                return;
        }
    }

    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        switch (this.mode) {
            default:
                return;
        }
    }

    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        switch (this.mode) {
            case 0: {
                EventEditView eventEditView = (EventEditView) this.owner;
                // Focused and empty gives INVISIBLE, focused with text gives GONE, and unfocused
                // gives VISIBLE whatever the text.
                if (eventEditView.locationEdit.hasFocus()) {
                    if (TextUtils.isEmpty(eventEditView.locationEdit.getText())) {
                        eventEditView.locationContainer.setButtonVisibility(View.INVISIBLE);
                    } else {
                        eventEditView.locationContainer.setButtonVisibility(View.GONE);
                    }
                } else {
                    eventEditView.locationContainer.setButtonVisibility(View.VISIBLE);
                }
                return;
            }
            default: {
                TaskEditorView taskEditorView = (TaskEditorView) this.owner;
                // Unlike mode 0, this branch does not check focus.
                if (TextUtils.isEmpty(taskEditorView.titleEditText.getText())) {
                    taskEditorView.titleContainer.setButtonVisibility(View.INVISIBLE);
                } else {
                    taskEditorView.titleContainer.setButtonVisibility(View.GONE);
                }
                // charSequence is the whole new text, so typing the first character enables save
                // and deleting the last one disables it. This skips the edit-mode comparison that
                // updateSaveButton makes.
                if ("".equals(charSequence.toString())) {
                    TaskEditorView.setSaveButtonEnabled(taskEditorView, false);
                } else {
                    TaskEditorView.setSaveButtonEnabled(taskEditorView, true);
                }
                return;
            }
        }
    }

    private void onChangedNoop(int i, int i2, int i3, CharSequence charSequence) {
    }

    private void onChangedIdleNoop(int i, int i2, int i3, CharSequence charSequence) {
    }

    private void onAfterChangedNoop(Editable editable) {
    }

    private void onBeforeChangedNoop(Editable editable) {
    }
}
