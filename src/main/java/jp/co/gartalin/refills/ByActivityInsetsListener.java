/*
 * Pads the view it is set on by the system window insets on all four sides, replacing whatever
 * padding the view had before.
 */
package jp.co.gartalin.refills;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import android.view.View;

public final class ByActivityInsetsListener implements OnApplyWindowInsetsListener {
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(final View view, final WindowInsetsCompat insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        // Returning the insets as consumed keeps child views from applying the same insets a
        // second time.
        return insets.consumeSystemWindowInsets();
    }
}
