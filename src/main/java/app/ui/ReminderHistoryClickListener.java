/*
 * Opens the input history screen from the task editor with history kind 2, using request code 8 to
 * mark the result for the editor's activity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.InputHistoryActivity;

public final class ReminderHistoryClickListener implements View.OnClickListener {
    private final TaskEditorView host;

    public ReminderHistoryClickListener(TaskEditorView host) {
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(host.editor,
                InputHistoryActivity.class);
        intent.putExtra("historyKind", 2);
        host.editor.startActivityForResult(intent, 8);
    }
}
