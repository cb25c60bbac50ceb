package app.ui;

import android.os.AsyncTask;

import jp.co.gartalin.refills.CalendarView;

/**
 * Runs the view's reloadEvents() off the UI thread. The view's busy field is true for the duration
 * and reset on the UI thread afterwards.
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
		this.calendarView.busy = true;
	}

	@Override
	public final Object doInBackground(final Object[] params) {
		return this.calendarView.reloadEvents();
	}

	@Override
	public final void onPostExecute(final Object result) {
		this.calendarView.busy = false;

		// The result is unboxed as an Integer. 0 takes the success path; any other value takes the
		// retry path.
		if ((Integer)result == 0) {
			if (this.calendarView.animating) {
				this.calendarView.updatePending = true;
			} else {
				this.calendarView.runPendingUpdate();
			}
		} else if (this.retryOnFailure) {
			// Retry once, without a further retry
			new CalendarRefreshTask(this.calendarView, this.retries, false).execute(new Void[0]);
		}
	}
}
