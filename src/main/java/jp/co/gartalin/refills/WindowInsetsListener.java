package jp.co.gartalin.refills;

import E.S_2;
import E.u_2;

import android.view.View;

public final class WindowInsetsListener implements u_2 {

    @Override
    public final S_2 g(View view, S_2 insets) {
        // setPadding takes left, top, right, bottom, filled from insets in that order.
        view.setPadding(insets.b(), insets.d(), insets.c(), insets.a());
        return insets.a.c();
    }
}
