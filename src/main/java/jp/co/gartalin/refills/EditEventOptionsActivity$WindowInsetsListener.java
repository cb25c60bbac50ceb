/*
 * Copies the system window insets onto a view's padding so its content stays clear of the system
 * bars, then marks those insets as used.
 */
package jp.co.gartalin.refills;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import android.view.View;

public final class EditEventOptionsActivity$WindowInsetsListener implements OnApplyWindowInsetsListener
 {
  // Pads the view by the insets and returns them consumed
  @Override
  public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsetsCompat) {
   v.setPadding(windowInsetsCompat.getSystemWindowInsetLeft(), windowInsetsCompat.getSystemWindowInsetTop(), windowInsetsCompat.getSystemWindowInsetRight(), windowInsetsCompat.getSystemWindowInsetBottom());
   // Consuming the insets keeps them from being applied again further down the view tree.
   return windowInsetsCompat.consumeSystemWindowInsets();
  }
 }
