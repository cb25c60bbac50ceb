package jp.co.gartalin.refills;

import E.S_2;
import E.u_2;

import android.view.View;

/**
 * Set on the decor view by FontSettingActivity, only on API 34 and above.
 */
public final class InsetsPaddingListener
  implements u_2
{
  // Pads the view by the given insets
  @Override
  public final S_2 g(View view, S_2 insets)
  {
    view.setPadding(insets.b(), insets.d(), insets.c(), insets.a());
    return insets.a.c();
  }
}
