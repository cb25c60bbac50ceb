package app.suggest;

import android.database.Cursor;
import android.widget.Filter;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * adapter must hold the SearchView's suggestions adapter before filtering starts.
 */
public final class SuggestionFilter extends Filter
{
	public CursorAdapter adapter = null;
	
	@Override
	public final CharSequence convertResultToString(final Object resultValue)
	{
		return adapter.convertToString((Cursor)resultValue);
	}
	
	/**
	 * Runs on the filter's worker thread. A null constraint is queried as the empty string. A
	 * hidden view or a thrown query yields zero results.
	 */
	@Override
	public final FilterResults performFiltering(final CharSequence constraint)
	{
		FilterResults result = new FilterResults();
		// The suggestions adapter queries only while its search view is shown, and touches the
		// count so the query runs here, on the filtering thread
		final Cursor cursor = adapter.runQueryOnBackgroundThread(constraint);
		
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
		Cursor oldCursor = adapter.getCursor();
		
		if(result.values != null && result.values != oldCursor)
			adapter.changeCursor((Cursor)result.values);
	}
}
