/*
 * Focus handler that refreshes the event editor's save state on every focus change, gained or
 * lost, of the view it is attached to.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.EventEditView;

public final class SearchFocusListener implements View.OnFocusChangeListener {
    private final EventEditView host;

    public SearchFocusListener(EventEditView host) {
        this.host = host;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        host.refreshSaveState();
    }
}
