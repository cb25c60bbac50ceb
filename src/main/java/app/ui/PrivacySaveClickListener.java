/*
 * Save handler for the privacy options screen: it returns the activity's visibility value to the
 * caller and closes the screen.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditEventOptionsPrivacyActivity;

public final class PrivacySaveClickListener implements View.OnClickListener
{
    public final EditEventOptionsPrivacyActivity activity;
    
    public PrivacySaveClickListener(EditEventOptionsPrivacyActivity activity)
    {
        this.activity = activity;
    }
    
    public void onClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("visibility", activity.visibility);
        // The result must be set before finish so that RESULT_OK and the visibility extra reach
        // the activity that started this one.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
