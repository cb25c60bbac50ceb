/*
 * Dialog button listener that closes the dialog it belongs to when its button is pressed.
 */
package jp.co.gartalin.refills;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {

		dialog.dismiss();
	}
}
