/*
 * Pads the view it is attached to by the system window insets on each of its four sides, then
 * returns the insets marked as consumed so they are not applied to the view again further down the
 * dispatch.
 */
package jp.co.gartalin.refills;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.OnApplyWindowInsetsListener;

import android.view.View;

public final class InsetsListener implements OnApplyWindowInsetsListener {
  @Override
  public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
    int left = insets.getSystemWindowInsetLeft();
    int top = insets.getSystemWindowInsetTop();
    int right = insets.getSystemWindowInsetRight();
    int bottom = insets.getSystemWindowInsetBottom();

    view.setPadding(left, top, right, bottom);

    WindowInsetsCompat emptyInset = insets.consumeSystemWindowInsets();
    return emptyInset;
  }
}
