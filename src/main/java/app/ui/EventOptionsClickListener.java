/*
 * Click handler that calls returnResult on the event options activity it was built with; the
 * clicked view is not consulted.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventOptionsActivity;

public final class EventOptionsClickListener implements View.OnClickListener {
    private final EditEventOptionsActivity activity;
    
    public EventOptionsClickListener(EditEventOptionsActivity activity) {
        this.activity = activity;
    }

	@Override
	public final void onClick(View v) {
	    String[] projection = EditEventOptionsActivity.CONTACT_PROJECTION;
	    activity.returnResult();
	}
}
