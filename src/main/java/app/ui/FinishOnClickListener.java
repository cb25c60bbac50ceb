package app.ui;

import android.content.DialogInterface;

import jp.co.gartalin.refills.EventFormView;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {
    private final EventFormView host;

    public FinishOnClickListener(EventFormView host) {
        this.host = host;
    }

    /**
     * Closes the editor activity without saving. The button index is ignored.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        host.editor.finish();
    }
}
