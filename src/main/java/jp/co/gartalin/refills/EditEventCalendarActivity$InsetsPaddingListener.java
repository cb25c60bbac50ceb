/*
 * Pads a view by the system window insets on every side and consumes those insets so they are not
 * applied again below it.
 */
package jp.co.gartalin.refills;

import androidx.core.view.WindowInsetsCompat;

import android.view.View;

public final class EditEventCalendarActivity$InsetsPaddingListener implements androidx.core.view.OnApplyWindowInsetsListener {
   @Override
   public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
   }
}
