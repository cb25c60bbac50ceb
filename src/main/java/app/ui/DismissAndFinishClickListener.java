/*
 * Dialog button handler that dismisses the dialog first and then finishes the detail activity, so
 * the dialog is closed before its activity goes away.
 */
package app.ui;

import android.content.DialogInterface;

import jp.co.gartalin.refills.DetailActivity;

public final class DismissAndFinishClickListener implements DialogInterface.OnClickListener {
    private final DetailActivity activity;

    public DismissAndFinishClickListener(DetailActivity activity) {
        this.activity = activity;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		this.activity.finish();
	}
}
