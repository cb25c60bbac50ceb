/*
 * Dialog button listener with no action, so the button only closes the dialog.
 */
package jp.co.gartalin.refills.map;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener
{
	@Override public final void onClick(DialogInterface dialog, int which)
	{
	}
}
