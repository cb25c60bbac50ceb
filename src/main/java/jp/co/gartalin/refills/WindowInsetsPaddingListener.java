package jp.co.gartalin.refills;

import E.S_2;
import E.u_2;

import android.view.View;

/**
 * Sets the view's padding from four values read off the given insets.
 */
public final class WindowInsetsPaddingListener implements u_2 {

	@Override
	public final S_2 g(View v, S_2 insets) {

		v.setPadding(insets.b(), insets.d(), insets.c(), insets.a());

		return insets.a.c();
	}
}
