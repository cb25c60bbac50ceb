/*
 * Jumps the day view's scroll area to the bottom, then shows the up button and hides the down
 * button, which keeps its layout space.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.DayView;

public final class ScrollBottomClickListener implements View.OnClickListener {
    private final DayView activity;
    
    public ScrollBottomClickListener(DayView activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        DayView dayView = this.activity;
        dayView.scrollView.fullScroll(View.FOCUS_DOWN);
        dayView.moreUpButton.setVisibility(View.VISIBLE);
        dayView.moreDownButton.setVisibility(View.INVISIBLE);
    }
}
