/*
 * Click handler that opens TaskListNameActivity for a TaskEditorView, passing the editor's current
 * task list id as selected_listid.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.TaskListNameActivity;

public final class TaskListClickListener implements View.OnClickListener
{
    public final TaskEditorView editor;
    
    public TaskListClickListener(TaskEditorView editor)
    {
        this.editor = editor;
    }
    
    public void onClick(View view)
    {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClassName(editor.editor, TaskListNameActivity.class.getName());
        intent.putExtra("selected_listid", editor.taskListId);
        // Request code 10 matches TaskEditorView.handleActivityResult, which reads selected_listid
        // back into taskListId.
        editor.editor.startActivityForResult(intent, 10);
    }
}
