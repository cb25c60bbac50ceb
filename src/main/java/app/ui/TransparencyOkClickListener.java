/*
 * Confirms the transparency option screen: it hands the activity's current choice back to the
 * screen that opened it.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditEventOptionsTransparencyActivity;

public final class TransparencyOkClickListener implements View.OnClickListener
{
    public final EditEventOptionsTransparencyActivity activity;
    
    public TransparencyOkClickListener(EditEventOptionsTransparencyActivity activity)
    {
        this.activity = activity;
    }
    
    /**
     * Returns activity.transparency under the key "transparency" with RESULT_OK, then closes the
     * screen.
     */
    public void onClick(View view) {
        // A fresh intent carries only the transparency extra, with nothing else from this screen.
        Intent intent = new Intent();
        intent.putExtra("transparency", activity.transparency);
        activity.setResult(Activity.RESULT_OK, intent);
        // setResult comes before finish, so the result is already set when the screen closes and
        // the caller receives it.
        activity.finish();
    }
}
