package jp.co.gartalin.refills;

import E.S_2;

import android.view.View;

public final class EditEventCalendarActivity$InsetsPaddingListener implements E.u_2 {
   @Override
   public final S_2 g(View view, S_2 insets) {
      // The four insets values go to setPadding in its left, top, right, bottom order.
      view.setPadding(insets.b(), insets.d(), insets.c(), insets.a());
      return insets.a.c();
   }
}
