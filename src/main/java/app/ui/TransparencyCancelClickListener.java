/*
 * Cancel handler for the transparency options screen: it returns RESULT_CANCELED with an empty
 * Intent and finishes the activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditEventOptionsTransparencyActivity;

public final class TransparencyCancelClickListener implements View.OnClickListener
{
    public final EditEventOptionsTransparencyActivity activity;
    
    public TransparencyCancelClickListener(EditEventOptionsTransparencyActivity activity)
    {
        this.activity = activity;
    }
    
    public void onClick(View view)
    {
        // The result is set before finish so that the caller's result callback sees the cancel.
        activity.setResult(Activity.RESULT_CANCELED, new Intent());
        activity.finish();
    }
}
