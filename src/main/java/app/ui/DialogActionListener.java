package app.ui;

import android.content.DialogInterface;

import jp.co.gartalin.refills.EventFormView;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    private final EventFormView host;

    public DialogActionListener(EventFormView host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        // Saves the event form whichever button this listener is attached to; whichButton is never
        // checked.
        host.saveChanges();
    }
}
