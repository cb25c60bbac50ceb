/*
 * Opens the input history screen from the event editor, asking for history kind 0 and launching
 * with request code 4 so the editor can tell this result apart from others.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EventEditView;
import jp.co.gartalin.refills.InputHistoryActivity;

public final class EventHistoryClickListener implements View.OnClickListener {
    private final EventEditView host;

    public EventHistoryClickListener(EventEditView host) {
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(host.editor,
                InputHistoryActivity.class);
        intent.putExtra("historyKind", 0);
        host.editor.startActivityForResult(intent, 4);
    }
}
