/*
 * Dialog button handler that only dismisses the dialog it was clicked in, whichever button was
 * pressed.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener
{
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
