/*
 * Pads the view it is attached to by the system window insets;
 * EditEventOptionsTransparencyActivity attaches it to its decor view on API 34 and above.
 */
package jp.co.gartalin.refills;

import androidx.core.view.WindowInsetsCompat;

import android.view.View;

public final class TransparencyInsetsListener implements androidx.core.view.OnApplyWindowInsetsListener {
    // Pads the view by the insets and consumes them
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // setPadding replaces any existing padding, so repeated passes do not add up.
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets.consumeSystemWindowInsets();
    }
}
