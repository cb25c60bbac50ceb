/*
 * Dialog button handler whose action is fixed at construction: with finish true it closes the
 * editor activity, otherwise it only dismisses the dialog that was clicked.
 */
package app.ui;

import android.content.DialogInterface;

import jp.co.gartalin.refills.EditorActivity;

public final class ConditionalFinishClickListener implements DialogInterface.OnClickListener {
    private final boolean finish;
    private final EditorActivity activity;

    public ConditionalFinishClickListener(boolean finish, EditorActivity activity) {
        this.finish = finish;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.finish) {
            this.activity.finish();
        } else {
            dialog.dismiss();
        }
    }
}
