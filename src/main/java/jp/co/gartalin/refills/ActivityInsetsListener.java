/*
 * Pads the view it is attached to by the system window insets on all four sides;
 * InputHistoryActivity attaches it to its decor view.
 */
package jp.co.gartalin.refills;

import androidx.core.view.WindowInsetsCompat;

import android.view.View;

/**
 * Applies window insets as padding to the view.
 */
public final class ActivityInsetsListener implements androidx.core.view.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        // Returned consumed, so descendants get no system window insets.
        return insets.consumeSystemWindowInsets();
    }
}
