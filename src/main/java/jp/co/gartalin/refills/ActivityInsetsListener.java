package jp.co.gartalin.refills;

import E.S_2;

import android.view.View;

/**
 * Applies window insets as padding to the view.
 */
public final class ActivityInsetsListener implements E.u_2 {
    @Override
    public final S_2 g(View v, S_2 insets) {
        // setPadding replaces all four sides, so padding from the layout is lost.
        v.setPadding(insets.b(), insets.d(), insets.c(), insets.a());
        return insets.a.c();
    }
}
