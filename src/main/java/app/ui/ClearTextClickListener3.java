/*
 * Click handler that empties an EventEditView's title field.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EventEditView;

public final class ClearTextClickListener3 implements View.OnClickListener
{
    public final EventEditView editor;
    
    public ClearTextClickListener3(EventEditView editor)
    {
        this.editor = editor;
    }
    
    public void onClick(View view)
    {
        // Setting empty text also fires any text watcher attached to the field.
        editor.titleEdit.setText("");
    }
}
