/*
 * Text watcher that reacts only in onTextChanged, updating the title-dependent controls of either
 * an event editor or a task editor chosen by mode; the before and after callbacks do nothing.
 */
package app.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import jp.co.gartalin.refills.EventEditView;

/**
 * One watcher for two editors. Mode 0 casts the target to EventEditView; any other mode casts it
 * to TaskEditorView, so a mismatched mode throws ClassCastException.
 */
public final class TitleTextWatcher implements TextWatcher {
	private final BaseEditorView target;
	private final int mode;

	public TitleTextWatcher(BaseEditorView target, int mode) {
		this.mode = mode;
		this.target = target;
	}

	private void afterEditable(Editable s) {
	}

	private void beforeEditable(Editable s) {
	}

	private void changedRange(int start, int before, int count, CharSequence s) {
	}

	private void changedSequence(int start, int before, int count,
			CharSequence s) {
	}

	@Override
	public final void afterTextChanged(Editable s) {
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start,
			int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// The task editor branch only ever enables the save button, so clearing the title there
		// never disables it, and because "".equals(null) is false a null title also enables it.
		switch (this.mode) {
		default:
			TaskEditorView taskEditor = (TaskEditorView) this.target;
			if (!"".equals(taskEditor.getTitle())) {
				TaskEditorView.setSaveButtonEnabled(taskEditor, true);
			}

			return;
		case 0:
			EventEditView form = (EventEditView) this.target;
			// Same visibility rule as the focus listener, repeated here so typing into a focused
			// field switches the button between INVISIBLE and GONE as the text empties or fills.
			if (form.titleEdit.hasFocus()) {
				if (TextUtils.isEmpty(form.titleEdit.getText())) {
					form.titleContainer.setButtonVisibility(View.INVISIBLE);
				} else {
					form.titleContainer.setButtonVisibility(View.GONE);
				}
			} else {
				form.titleContainer.setButtonVisibility(View.VISIBLE);
			}
			// Unlike the task branch, the event editor also disables save when the title becomes
			// empty.
			if (!"".equals(form.getTitle())) {
				EventEditView.setSaveButton(form, true);
			} else {
				EventEditView.setSaveButton(form, false);
			}
		}
	}
}
