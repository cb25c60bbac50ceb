/*
 * Dialog button handler that finishes the event editor's activity regardless of which button was
 * pressed; the dialog itself is not dismissed here.
 */
package app.ui;

import android.content.DialogInterface;

import jp.co.gartalin.refills.EventEditView;

public final class FinishActivityClickListener implements DialogInterface.OnClickListener {
    private final EventEditView host;

    public FinishActivityClickListener(EventEditView host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        host.editor.finish();
    }
}
