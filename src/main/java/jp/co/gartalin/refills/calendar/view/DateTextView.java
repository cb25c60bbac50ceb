/*
 * A TextView that adds a custom state_today drawable state, so state lists in its background or
 * text color can style the current date differently.
 */
package jp.co.gartalin.refills.calendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.co.gartalin.refills.R;

public class DateTextView extends TextView
{
    public boolean today = false;

    public DateTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public final int[] onCreateDrawableState(int extraSpace)
    {
        // One extra slot is reserved for STATE_TODAY, which mergeDrawableStates writes into.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (today) {
            View.mergeDrawableStates(drawableState, STATE_TODAY);
        }

        return drawableState;
    }

    public static final int[] STATE_TODAY = {R.attr.state_today};

    public void setToday(boolean today)
    {
        // Only a real change refreshes the drawable state.
        if (this.today != today) {
            this.today = today;
            refreshDrawableState();
        }
    }
}
