package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EventEditView;

public final class ClearTextClickListener implements View.OnClickListener
{
    public final EventEditView editor;
    
    public ClearTextClickListener(EventEditView editor)
    {
        this.editor = editor;
    }
    
    /**
     * Clears only the event location field; the other fields keep their text.
     */
    public void onClick(View view)
    {
        editor.locationEdit.setText("");
    }
}
