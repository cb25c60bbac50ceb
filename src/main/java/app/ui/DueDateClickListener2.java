/*
 * Click handler that opens EditTaskDueDateActivity for a TaskEditorView and passes it the editor's
 * current hasDueDate and dueDate values.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditTaskDueDateActivity;

public final class DueDateClickListener2 implements View.OnClickListener
{
    public final TaskEditorView editor;
    
    public DueDateClickListener2(TaskEditorView editor)
    {
        this.editor = editor;
    }
    
    public void onClick(View view)
    {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClassName(editor.editor, EditTaskDueDateActivity.class.getName());
        intent.putExtra("has_due_date", editor.hasDueDate);
        intent.putExtra("due_date", editor.dueDate);
        // Request code 9 matches the case in TaskEditorView.handleActivityResult that reads
        // has_due_date and due_date back under the same extra names.
        editor.editor.startActivityForResult(intent, 9);
    }
}
