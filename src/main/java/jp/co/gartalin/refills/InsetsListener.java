package jp.co.gartalin.refills;

import E.S_2;
import E.u_2;

import android.view.View;

public final class InsetsListener implements u_2 {
  @Override
  public S_2 g(View view, S_2 insets) {
    int left = insets.b();
    int top = insets.d();
    int right = insets.c();
    int bottom = insets.a();

    // setPadding replaces the padding rather than adding to it, so repeated calls do not build up.
    view.setPadding(left, top, right, bottom);

    S_2 emptyInset = insets.a.c();
    return emptyInset;
  }
}
