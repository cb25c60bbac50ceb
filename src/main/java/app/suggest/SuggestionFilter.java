package app.suggest;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import l.SuggestionsAdapter;

/**
 * adapter must hold a SuggestionsAdapter before filtering starts, because both methods cast it.
 */
public final class SuggestionFilter extends Filter
{
	public CursorAdapterBase adapter = null;
	
	@Override
	public final CharSequence convertResultToString(final Object resultValue)
	{
		return ((SuggestionsAdapter)adapter).convertToString((Cursor)resultValue);
	}
	
	/**
	 * Runs on the filter's worker thread. A null constraint is queried as the empty string. A
	 * hidden view or a thrown query yields zero results.
	 */
	@Override
	public final FilterResults performFiltering(final CharSequence constraint)
	{
		FilterResults result = new FilterResults();
		final SuggestionsAdapter suggestionsAdapter = (SuggestionsAdapter) adapter;
		final String query = (constraint == null) ? "" : constraint.toString();
		final View searchView = suggestionsAdapter.searchView;
		Cursor cursor = null;
		
		// Only query while the search view is actually shown
		if(searchView.getVisibility() == View.VISIBLE && searchView.getWindowVisibility() == View.VISIBLE)
		{
			try
			{
				cursor = suggestionsAdapter.querySuggestions(suggestionsAdapter.searchable, query);
				// Touch the count so the query runs here, on the filtering thread
				if(cursor != null)
					cursor.getCount();
			}
			catch(RuntimeException e)
			{
				Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
				cursor = null;
			}
		}
		
		if(cursor != null)
		{
			result.count = cursor.getCount();
			result.values = cursor;
		}
		else
		{
			result.count = 0;
			result.values = null;
		}
		
		return(result);
	}
	
	@Override
	public final void publishResults(final CharSequence constraint, final FilterResults result)
	{
		// Null results keep the current cursor, and the same cursor is never swapped in again.
		Cursor oldCursor = adapter.cursor;
		
		if(result.values != null && result.values != oldCursor)
			((SuggestionsAdapter)adapter).changeCursor((Cursor)result.values);
	}
}
