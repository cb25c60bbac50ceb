/*
 * Dialog button handler that opens the activity's event through CalendarHelper. It passes the
 * first entry of RefillsApplication.activityClassNames and the event model's time in milliseconds,
 * then finishes the activity and dismisses the dialog.
 */
package app.ui;

import android.content.DialogInterface;

import jp.co.gartalin.refills.NewDetailActivity;
import jp.co.gartalin.refills.RefillsApplication;

public final class NewDetailConfirmListener implements DialogInterface.OnClickListener
{
    public final NewDetailActivity activity;

    public NewDetailConfirmListener(NewDetailActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        CalendarHelper.openEvent(this.activity, RefillsApplication.activityClassNames[0], this.activity.model.toMillis());

        this.activity.finish();

        dialog.dismiss();
    }
}
