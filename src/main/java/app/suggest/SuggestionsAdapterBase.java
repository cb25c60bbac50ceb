/*
 * Base for cursor-backed suggestion adapters that passes its arguments straight to CursorAdapter
 * and holds two layout resource ids and an inflater for subclasses.
 */
package app.suggest;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;

import androidx.cursoradapter.widget.CursorAdapter;

public abstract class SuggestionsAdapterBase
	extends CursorAdapter
{
	public SuggestionsAdapterBase(final Context context, final Cursor cursor, final int flags)
	{
		super(context, cursor, flags);
	}
	
	public int dropDownResId;
	public int viewResId;
	public LayoutInflater layoutInflater;
}
