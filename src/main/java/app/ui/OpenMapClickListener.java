package app.ui;

import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EventEditView;
import jp.co.gartalin.refills.map.MapsActivity;

public final class OpenMapClickListener implements View.OnClickListener
{
    public final EventEditView editor;
    
    public OpenMapClickListener(EventEditView editor)
    {
        this.editor = editor;
    }
    
    public void onClick(View view)
    {
        // Opens the map with the current location text. The picked place name comes back to the
        // editor under request code 6.
        Intent intent = new Intent(editor.editor, MapsActivity.class);
        intent.putExtra("INTENT_EXTRA_KEY_LOCATION_NAME", editor.locationEdit.getText().toString());
        editor.editor.startActivityForResult(intent, 6);
    }
}
