/*
 * Pads the view it is attached to by the system window insets, keeping content clear of the system
 * bars, then returns the insets marked as consumed.
 */
package jp.co.gartalin.refills;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.OnApplyWindowInsetsListener;

import android.view.View;

public final class WindowInsetsPaddingListener implements OnApplyWindowInsetsListener {

	@Override
	public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {

		v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());

		return insets.consumeSystemWindowInsets();
	}
}
