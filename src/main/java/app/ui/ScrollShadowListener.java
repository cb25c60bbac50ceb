/*
 * Scroll listener for one WeekView column, chosen by index. It shows the column's start and end
 * buttons while rows extend past the top or bottom edge, and hides them when that end of the list
 * is fully in view.
 */
package app.ui;

import android.view.View;
import android.widget.AbsListView;

import jp.co.gartalin.refills.WeekView;

public final class ScrollShadowListener implements AbsListView.OnScrollListener {
    public final WeekView host;
    public final int index;

    public ScrollShadowListener(WeekView view, int index) {
        this.host = view;
        this.index = index;
    }

    @Override // android.widget.AbsListView.OnScrollListener
    public final void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount) {
        int height = absListView.getHeight();
        // With no children, top stays at the height and bottom at 0, so both buttons end up
        // hidden.
        int top = height;
        int bottom = 0;
        if (absListView.getChildCount() > 0) {
            // Starting top at 0 means it only goes negative when a child is cut off above; for
            // example, a first child at top -12 shows the start button.
            top = 0;
            bottom = 0;
            for (int childIndex = 0; childIndex < absListView.getChildCount(); childIndex++) {
                View childView = absListView.getChildAt(childIndex);
                top = Math.min(top, childView.getTop());
                bottom = Math.max(bottom, childView.getBottom());
            }
        }
        if (firstVisible == 0) {
            if (top < 0) {
                this.host.startMoreButtons[this.index].setVisibility(View.VISIBLE);
            } else {
                this.host.startMoreButtons[this.index].setVisibility(View.INVISIBLE);
            }
        } else {
            this.host.startMoreButtons[this.index].setVisibility(View.VISIBLE);
        }
        // Even when the last rows are visible, a cut-off last child, for example height 500 with
        // bottom 520, still shows the end button.
        if (firstVisible + visibleCount == totalCount) {
            if (height < bottom) {
                this.host.endMoreButtons[this.index].setVisibility(View.VISIBLE);
            } else {
                this.host.endMoreButtons[this.index].setVisibility(View.INVISIBLE);
            }
        } else {
            this.host.endMoreButtons[this.index].setVisibility(View.VISIBLE);
        }
    }

    @Override // android.widget.AbsListView.OnScrollListener
    public final void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }
}
