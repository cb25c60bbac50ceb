package app.ui;

import android.content.DialogInterface;

import jp.co.gartalin.refills.EventFormView;

public final class FinishActivityClickListener implements DialogInterface.OnClickListener {
    private final EventFormView host;

    public FinishActivityClickListener(EventFormView host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Closes the editor activity without saving. The button index is ignored.
        host.editor.finish();
    }
}
