/*
 * Cancel handler for the privacy options screen: it reports RESULT_CANCELED and closes the
 * activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditEventOptionsPrivacyActivity;

public final class PrivacyCancelClickListener implements View.OnClickListener
{
    public final EditEventOptionsPrivacyActivity activity;
    
    public PrivacyCancelClickListener(EditEventOptionsPrivacyActivity activity)
    {
        this.activity = activity;
    }
    
    public void onClick(View view)
    {
        // An empty Intent is returned with the cancel, so the caller receives no visibility extra.
        activity.setResult(Activity.RESULT_CANCELED, new Intent());
        activity.finish();
    }
}
