package jp.co.gartalin.refills;

import E.OnApplyWindowInsetsListener;
import E.WindowInsetsCompat;

import android.view.View;

/**
 * Installed only on API 34 and newer. setPadding replaces any padding the view had.
 */
public final class EditEventOptionsActivity$WindowInsetsListener implements OnApplyWindowInsetsListener
 {
  // Pads the view by the insets and returns them consumed
  @Override
  public final WindowInsetsCompat g(View v, WindowInsetsCompat windowInsetsCompat) {
   v.setPadding(windowInsetsCompat.b(), windowInsetsCompat.d(), windowInsetsCompat.c(), windowInsetsCompat.a());
   return windowInsetsCompat.a.c();
  }
 }
