/*
 * Click handler that calls saveAndFinish on the guest options activity it holds; the clicked view
 * is not used.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventOptionsGuestsCanActivity;

public final class GuestsCanClickListener implements View.OnClickListener {
    private final EditEventOptionsGuestsCanActivity activity;
    
    public GuestsCanClickListener(EditEventOptionsGuestsCanActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int defaultInt = EditEventOptionsGuestsCanActivity.DEFAULT_INT;
        activity.saveAndFinish();
    }
}
