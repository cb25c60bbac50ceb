/*
 * Pads the view with four values read from the insets object and returns a value taken from it.
 */
package jp.co.gartalin.refills;

import E.S_2;
import E.u_2;

import android.view.View;

public final class InsetsPaddingListener implements u_2
{

	@Override
	public final S_2 g(View view, S_2 insetsCompat)
	{
		view.setPadding(insetsCompat.b(), insetsCompat.d(), insetsCompat.c(), insetsCompat.a());
		return insetsCompat.a.c();
	}
}
