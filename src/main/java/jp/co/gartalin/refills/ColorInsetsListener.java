package jp.co.gartalin.refills;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.OnApplyWindowInsetsListener;

import android.view.View;

/**
 * Listener to handle window insets for edge-to-edge display
 */
public final class ColorInsetsListener implements OnApplyWindowInsetsListener {
    /**
     * Each call replaces the view's whole padding, so repeated dispatches never accumulate.
     */
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Apply padding to avoid system bars
        v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                     insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets.consumeSystemWindowInsets();
    }
}
