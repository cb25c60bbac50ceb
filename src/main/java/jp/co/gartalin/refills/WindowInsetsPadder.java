package jp.co.gartalin.refills;

import E.S_2;
import E.u_2;

import android.view.View;

// Applies the window insets to the view as padding
public final class WindowInsetsPadder implements u_2 {
    @Override
    public final S_2 g(View v, S_2 insets) {
        // Any padding the view had before is replaced, not added to.
        v.setPadding(insets.b(), insets.d(), insets.c(), insets.a());
        return insets.a.c();
    }
}
