package app.suggest;

import android.view.LayoutInflater;

public abstract class SuggestionsAdapterBase
	extends CursorAdapterBase
{
	/**
	 * Plain fields. Nothing in this class sets them.
	 */
	public int dropDownResId;
	public int viewResId;
	public LayoutInflater layoutInflater;
}
