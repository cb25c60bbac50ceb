package app.ui;

import android.os.AsyncTask;

import jp.co.gartalin.refills.CalendarView;

/**
 * Runs the view's n() off the UI thread. The view's k field is true for the duration and reset on
 * the UI thread afterwards.
 */
public final class CalendarRefreshTask extends AsyncTask {
	public final CalendarView calendarView;

	public final int retries;

	public final boolean retryOnFailure;

	public CalendarRefreshTask(final CalendarView calendarView,
			final int retries, final boolean retryOnFailure) {
		this.calendarView = calendarView;
		this.retries = retries;
		this.retryOnFailure = retryOnFailure;
	}

	@Override
	public final void onPreExecute() {
		this.calendarView.k = true;
	}

	@Override
	public final Object doInBackground(final Object[] params) {
		return this.calendarView.n();
	}

	@Override
	public final void onPostExecute(final Object result) {
		this.calendarView.k = false;

		// The result is unboxed as an Integer. 0 takes the success path; any other value takes the
		// retry path.
		if ((Integer)result == 0) {
			if (this.calendarView.j) {
				this.calendarView.l = true;
			} else {
				this.calendarView.q();
			}
		} else if (this.retryOnFailure) {
			// Retry once, without a further retry
			new CalendarRefreshTask(this.calendarView, this.retries, false).execute(new Void[0]);
		}
	}
}
