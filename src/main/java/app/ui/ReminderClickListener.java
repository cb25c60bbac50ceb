/*
 * Click handler that passes control to the reminder options activity's saveAndFinish.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EditEventOptionsReminderActivity;

public final class ReminderClickListener implements View.OnClickListener
{
    public final EditEventOptionsReminderActivity activity;
    
    public ReminderClickListener(EditEventOptionsReminderActivity activity)
    {
        this.activity = activity;
    }
    
    public void onClick(View view)
    {
        // This listener holds only the activity reference; the activity does the saving and
        // closing.
        activity.saveAndFinish();
    }
}
