/*
 * Runs one calendar search off the main thread: doInBackground counts matching instances before
 * today and opens a cursor over the wider range, then onPostExecute binds that cursor to the
 * result list and starts the next pending query if there is one. onPreExecute sets queueSearches
 * and closes the previous cursor, and queueSearches is cleared only when no pending query remains,
 * so it stays true for a whole chain of searches. The shared state lives on SearchActivity:
 * resultCount, resultCursor and pendingQueries.
 */
package app.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.Time;

import jp.co.gartalin.refills.SearchActivity;

public final class SearchTask extends AsyncTask<String, Void, Integer> {
    private final Activity activity;

    public SearchTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final Integer doInBackground(String[] params) {
        String query = params[0];
        SearchActivity search = ((SearchActivity)activity);
        search.resultCount = 0;
        Time time = search.time;
        // Today's Julian day from the activity's time and its UTC offset; julianDay - 1 is passed
        // for the earlier-than-today count.
        int julianDay = Time.getJulianDay(time.toMillis(true), time.gmtoff);
        // Count the events earlier than today
        Cursor cursor = search.queryInstances(julianDay - 1, query);
        if (cursor != null) {
            // This count is later used as the list selection index in onPostExecute.
            search.resultCount = cursor.getCount();
            cursor.close();
        }
        // Now create the cursor for everything including today
        cursor = search.queryInstances(SearchActivity.rangeEndJulianDay, query);
        search.resultCursor = cursor;
        return 0;
    }

    @Override
    public final void onCancelled() {
        super.onCancelled();
        // A cancelled search closes the whole search activity.
        activity.finish();
    }

    @Override
    public final void onPostExecute(Integer result) {
        Activity act = this.activity;
        // doInBackground always returns 0, so this branch runs every time the task completes.
        if (result.intValue() == 0) {
            SearchActivity search = (SearchActivity) act;
            SearchActivity.SearchResultAdapter adapter = search.new SearchResultAdapter(
                    search, search.resultCursor);
            search.resultList.setAdapter(adapter);
            search.resultList.setSelection(search.resultCount);
        }

        SearchActivity search = (SearchActivity) act;

        // If there is a pending new search, run it
        String newQuery = null;
        if (search.pendingQueries != null
                && !search.pendingQueries.isEmpty()) {
            // Only one pending query runs; clear discards the rest, so the queries in between are
            // dropped.
            newQuery = search.pendingQueries.pop();
            search.pendingQueries.clear();
        }

        if (newQuery == null) {
            search.queueSearches = false;
        } else {
            // queueSearches stays true because the new task's onPreExecute sets it again.
            new SearchTask((SearchActivity) act)
                    .execute(new String[] { newQuery });
        }
    }

    @Override
    public final void onPreExecute() {
        SearchActivity search = ((SearchActivity) activity);
        search.queueSearches = true;
        if (search.resultCursor != null) {
            if (!search.resultCursor.isClosed()) {
                search.resultCursor.close();
            }
        }
    }
}
