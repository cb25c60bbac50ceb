package jp.co.gartalin.refills;

import E.OnApplyWindowInsetsListener;
import E.WindowInsetsCompat;

import android.view.View;

public final class EveryInsetsPaddingListener implements OnApplyWindowInsetsListener {
    @Override
    public final WindowInsetsCompat g(final View view, final WindowInsetsCompat insets) {
        // setPadding takes left, top, right, bottom in that order.
        view.setPadding(insets.b(), insets.d(), insets.c(), insets.a());
        return insets.a.c();
    }
}
