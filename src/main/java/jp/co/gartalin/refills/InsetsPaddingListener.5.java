/*
 * Sets a view's padding from an insets object, and the preference activity installs it on its
 * decor view on API 34 and later.
 */
package jp.co.gartalin.refills;

import E.S_2;
import E.u_2;

import android.view.View;

// Pads the view by the window insets.
public final class InsetsPaddingListener implements u_2 {

    @Override
    public final S_2 g(
            final View v,
            final S_2 insets) {

        // View.setPadding takes left, top, right, bottom in that order, so b, d, c and a fill
        // those four sides.
        v.setPadding(
                insets.b(),
                insets.d(),
                insets.c(),
                insets.a()
                );
        return insets.a.c();
    }

}
