package app.ui;

import android.view.View;
import android.widget.ListView;

import jp.co.gartalin.refills.WeekView;

/**
 * The start more-button of a WeekView column: scrolls the column's list to its first row. The
 * list's ScrollShadowListener then shows or hides the column's more-buttons.
 */
public final class ScrollToTopClickListener implements View.OnClickListener {
    private final WeekView host;
    private final int index;

    public ScrollToTopClickListener(WeekView view, int index) {
        this.host = view;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        ListView list = this.host.eventLists[this.index];
        list.setSelection(0);
    }
}
