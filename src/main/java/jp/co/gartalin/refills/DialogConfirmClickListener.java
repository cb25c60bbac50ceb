/*
 * Marks the OAuth activity's result as RESULT_OK when a dialog button is pressed, whatever button
 * index arrives.
 */
package jp.co.gartalin.refills;

import android.app.Activity;
import android.content.DialogInterface;

public final class DialogConfirmClickListener implements DialogInterface.OnClickListener {

    public final GoogleOAuthActivity.SslAwareWebViewClient oauthHolder;

    public DialogConfirmClickListener(final GoogleOAuthActivity.SslAwareWebViewClient holder) {
        this.oauthHolder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the result is set; the activity is not finished here.
        oauthHolder.activity.setResult(Activity.RESULT_OK);
    }
}
