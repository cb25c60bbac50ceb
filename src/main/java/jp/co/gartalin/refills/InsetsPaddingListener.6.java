/*
 * Sets the view's left, top, right and bottom padding from four values read off the given insets,
 * then returns a result derived from the insets' field a.
 */
package jp.co.gartalin.refills;

import E.S_2;
import E.u_2;

import android.view.View;

/**
 * ウィンドウのインセットをパディングとして適用するリスナー
 */
public final class InsetsPaddingListener implements u_2 {
  @Override
  public final S_2 g(View v, S_2 insets) {
    v.setPadding(insets.b(), insets.d(), insets.c(), insets.a());
    return insets.a.c();
  }
}
