/*
 * Shows an OK/Cancel dialog before the history list on screen is cleared; OK runs
 * ClearHistoryConfirmListener, which reaches the activity through this object's activity field.
 */
package jp.co.gartalin.refills;

import android.app.AlertDialog;
import android.view.View;

public final class ClearHistoryClickListener implements View.OnClickListener {
	public final InputHistoryActivity activity;
	
	public ClearHistoryClickListener(InputHistoryActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(R.string.dialog_title_confirm);
		builder.setMessage(R.string.action_clear_message);
		builder.setPositiveButton(R.string.label_ok, new ClearHistoryConfirmListener(this));
		// Cancel only dismisses the dialog.
		builder.setNegativeButton(R.string.label_cancel, null);
		builder.show();
	}
}
