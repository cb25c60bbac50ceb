/*
 * Mirror of the bottom handler: scrolls the day view to the top, hides the up button while keeping
 * its space, and shows the down button.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.DayView;

public final class ScrollTopClickListener implements View.OnClickListener {
    private final DayView activity;
    
    public ScrollTopClickListener(DayView activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        DayView dayView = this.activity;
        dayView.scrollView.fullScroll(View.FOCUS_UP);
        dayView.moreUpButton.setVisibility(View.INVISIBLE);
        dayView.moreDownButton.setVisibility(View.VISIBLE);
    }
}
