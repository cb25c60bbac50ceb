package jp.co.gartalin.refills.map;

import E.S_2;
import E.u_2;

import android.view.View;

// Pads the view by the window insets it receives
public final class InsetsListener implements u_2
{
	/**
	 * Arguments follow setPadding's left, top, right, bottom order.
	 */
	@Override public final S_2 g(View v, S_2 insets)
	{
		v.setPadding(insets.b(), insets.d(), insets.c(), insets.a());
		return insets.a.c();
	}
}
