/*
 * Pads the view it is attached to by the system window insets on all four sides.
 */
package jp.co.gartalin.refills;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.OnApplyWindowInsetsListener;

import android.view.View;

public final class EditEventRruleRepeatOnInsetsListener implements OnApplyWindowInsetsListener {
    // インセット分のパディングを設定
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        // Returned insets have zero system window values, so nothing later adds the padding again.
        return insets.consumeSystemWindowInsets();
    }
}
