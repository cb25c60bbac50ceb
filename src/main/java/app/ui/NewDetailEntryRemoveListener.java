/*
 * Removes one reminder row when its remove button is clicked, detaching it from the layout and
 * from reminderRows before the activity updates its row visibility.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import jp.co.gartalin.refills.NewDetailActivity;

public final class NewDetailEntryRemoveListener
        implements View.OnClickListener
{
    public final NewDetailActivity activity;

    public NewDetailEntryRemoveListener(NewDetailActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View view)
    {
        // Expects the button to sit directly in a LinearLayout row inside a LinearLayout body; any
        // other parent fails the cast.
        LinearLayout row = (LinearLayout) view.getParent();

        LinearLayout body = (LinearLayout) row.getParent();

        body.removeView(row);

        this.activity.reminderRows.remove(row);

        this.activity.updateRowVisibility();
    }
}
