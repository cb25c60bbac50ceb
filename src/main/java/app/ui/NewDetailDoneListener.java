/*
 * Dialog button handler that only finishes the owning NewDetailActivity, ignoring which button was
 * pressed.
 */
package app.ui;

import android.content.DialogInterface;

import jp.co.gartalin.refills.NewDetailActivity;

public final class NewDetailDoneListener implements DialogInterface.OnClickListener
{
    public final NewDetailActivity activity;

    public NewDetailDoneListener(NewDetailActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        this.activity.finish();
    }
}
