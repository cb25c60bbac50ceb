package jp.co.gartalin.refills;

import E.S_2;
import E.u_2;

import android.view.View;

/**
 * Listener to handle window insets for edge-to-edge display
 */
public final class ColorInsetsListener implements u_2 {
    /**
     * Each call replaces the view's whole padding, so repeated dispatches never accumulate.
     */
    @Override
    public final S_2 g(View v, S_2 insets) {
        // Apply padding to avoid system bars
        v.setPadding(insets.b(), insets.d(),
                     insets.c(), insets.a());
        return insets.a.c();
    }
}
