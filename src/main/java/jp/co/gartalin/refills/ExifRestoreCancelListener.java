/*
 * Passes cancellation of the EXIF restore progress dialog to its worker thread by setting the
 * thread's abort field, which the worker's row loop checks before each image.
 */
package jp.co.gartalin.refills;

import android.content.DialogInterface;

public final class ExifRestoreCancelListener implements DialogInterface.OnCancelListener {
	public final RefillsPreferenceActivity.ExifDateRestoreThread th;

    public ExifRestoreCancelListener(RefillsPreferenceActivity.ExifDateRestoreThread th) {
        this.th = th;
    }

	@Override
	public final void onCancel(DialogInterface dialog) {
		th.abort = true;
	}

}
