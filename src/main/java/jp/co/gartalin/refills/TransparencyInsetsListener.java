package jp.co.gartalin.refills;

import E.S_2;

import android.view.View;

public final class TransparencyInsetsListener implements E.u_2 {
    // Pads the view by the insets and consumes them
    @Override
    public final S_2 g(View view, S_2 insets) {
        // setPadding takes left, top, right, bottom, so b, d, c, a fill those in order.
        view.setPadding(insets.b(), insets.d(), insets.c(), insets.a());
        return insets.a.c();
    }
}
