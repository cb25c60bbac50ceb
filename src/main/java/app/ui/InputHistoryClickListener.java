/*
 * Click handler that opens InputHistoryActivity from an EventEditView, passing historyKind 1.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EventEditView;
import jp.co.gartalin.refills.InputHistoryActivity;

public final class InputHistoryClickListener implements View.OnClickListener
{
    public final EventEditView editor;
    
    public InputHistoryClickListener(EventEditView editor)
    {
        this.editor = editor;
    }
    
    public void onClick(View view)
    {
        Intent intent = new Intent(editor.editor, InputHistoryActivity.class);
        intent.putExtra("historyKind", 1);
        // Request code 5 is different from the codes 8, 9 and 10 that
        // TaskEditorView.handleActivityResult handles.
        editor.editor.startActivityForResult(intent, 5);
    }
}
