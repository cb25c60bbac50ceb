/*
 * Dialog button handler that finishes the owning NewDetailActivity; it does not dismiss the
 * dialog.
 */
package app.ui;

import android.content.DialogInterface;

import jp.co.gartalin.refills.NewDetailActivity;

public final class NewDetailCancelListener implements
        DialogInterface.OnClickListener
{
    public final NewDetailActivity activity;

    public NewDetailCancelListener(NewDetailActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        this.activity.finish();
    }
}
