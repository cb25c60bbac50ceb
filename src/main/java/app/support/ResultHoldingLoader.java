package app.support;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * An {@link AsyncTaskLoader} that keeps the generated result
 * and delivers only the most recent {@link #deliverResult result}.
 */
public abstract class ResultHoldingLoader<D> extends AsyncTaskLoader<D> {
	public D result;

	/**
	 * Override this method to implement the appropriate behavior to
	 * release a previous result that is no longer needed, such as
	 * releasing resources maintained by the result and closing streams.
	 */
	public abstract void releaseResult(D result);

	public ResultHoldingLoader(Context context) {
		super(context);
	}

	@Override
	public final void deliverResult(D d) {
		if (isReset() && d != null) {
			releaseResult(d);
		}

		// The result is passed on only while started, but it is stored below either way.
		if (isStarted()) {
			super.deliverResult(d);
		}

		D oldResult = result;
		// The previous result is released unless it is the same instance being stored, so a result
		// is never released while still held.
		if (oldResult != null && oldResult != d) {
			releaseResult(oldResult);
		}

		result = d;
	}

	@Override
	public final void onCanceled(D d) {
		super.onCanceled(d);
		// A cancelled result is never stored, so it is released here.
		releaseResult(d);
	}

	@Override
	public final void onReset() {
		super.onReset();

		// ensure stopped
		cancelLoad();

		// release result if any
		D oldResult = result;
		if (oldResult != null) {
			releaseResult(oldResult);
			result = null;
		}
	}

	@Override
	public final void onStartLoading() {
		D oldResult = result;
		if (oldResult != null) {
			// A held result is redelivered at once on start.
			deliverResult(oldResult);
		}

		// A reload happens when nothing is held or the content changed since the last load.
		if (result == null || takeContentChanged()) {
			forceLoad();
		}
	}

	@Override
	public final void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}
}
