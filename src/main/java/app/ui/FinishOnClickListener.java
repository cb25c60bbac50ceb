/*
 * Dialog button handler that finishes the event editor's activity; its body matches
 * FinishActivityClickListener, so either gives the same behaviour on a button.
 */
package app.ui;

import android.content.DialogInterface;

import jp.co.gartalin.refills.EventEditView;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {
    private final EventEditView host;

    public FinishOnClickListener(EventEditView host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        host.editor.finish();
    }
}
