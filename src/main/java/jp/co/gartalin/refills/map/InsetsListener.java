/*
 * MapsActivity registers this on the decor view for API 34 and above. Consuming the insets after
 * applying them as padding keeps child views from applying them a second time.
 */
package jp.co.gartalin.refills.map;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.OnApplyWindowInsetsListener;

import android.view.View;

// Pads the view by the window insets it receives
public final class InsetsListener implements OnApplyWindowInsetsListener
{
	@Override public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets)
	{
		v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
		// The returned insets have their system-window part consumed, so views further down
		// receive zeros.
		return insets.consumeSystemWindowInsets();
	}
}
