/*
 * Draws a badge with a task count, loaded off the UI thread. The constructor starts a
 * CountLoadTask. Its background step picks a repository from the task source setting and counts
 * tasks according to the count mode. Its UI-thread step passes the result to setIncompletedCount,
 * which clamps it, shows or hides the badge background and triggers onDraw.
 */
package jp.co.gartalin.refills;

import app.ui.GoogleTaskStore;
import app.ui.RefillsTaskStore;
import store.TaskRepository;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

public class TaskIncompletedIconView extends View {
	public AppSettings prefs = null;

	public Paint paint = null;

	public TaskRepository taskRepository = null;

	/**
	 * Static, so every instance of this view shares the latest count; whichever loader finishes
	 * last decides what all badges draw.
	 */
	public static int incompletedCount = 0;

	public TaskIncompletedIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		prefs = AppSettings.getInstance(getContext());
		loadCount();

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(1.5f);
		int txSize = getResources().getDimensionPixelSize(R.dimen.font_size_btnt);
		paint.setTextSize(txSize);
	}

	public final void loadCount() {
		CountLoadTask loader = new CountLoadTask();
		loader.execute();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (incompletedCount <= 0) {
			return;
		}
		String c = String.valueOf(incompletedCount);
		float textLength = paint.measureText(c);
		// getDimensionPixelSize returns int, so the halving truncates: an icon width of 41 gives
		// 20, and a 10-pixel-wide text then starts at x = 15.
		float xPos = (getResources().getDimensionPixelSize(R.dimen.task_completed_icon_width) / 2) - (textLength / 2);
		float yPos = getResources().getDimensionPixelSize(R.dimen.task_completed_icon_height) / 2;
		// Moves the baseline down by half the text size and then up by the descent, so the digits
		// sit roughly centred on the icon's vertical midpoint.
		canvas.drawText(c, xPos, yPos + paint.getTextSize() / 2 - paint.getFontMetrics().descent, this.paint);

	}

	public final class CountLoadTask extends AsyncTask<Void, Void, Integer> {

		private Typeface typeface = null;

		@Override
		public Integer doInBackground(Void... params) {
			prefs = AppSettings.getInstance(getContext());

			if (prefs.getTaskSource() == 1) {
				taskRepository = new GoogleTaskStore(getContext());
			} else {
				taskRepository = new RefillsTaskStore(getContext());
			}

			typeface = prefs.getPrimaryTypeface();

			int result = 0;
			int mode = prefs.getTaskCountMode();
			// Mode 1 counts incomplete tasks and mode 2 counts due tasks; any other mode leaves
			// the result at 0, which hides the badge.
			if (mode == 1) {
				result = taskRepository.countAllIncompleteTasks();
			} else if (mode == 2) {
				result = taskRepository.countAllDueTasks();
			}

			return result;
		}

		/**
		 * Runs on the UI thread, so the typeface read in the background is applied to the paint
		 * here rather than in doInBackground.
		 */
		@Override
		public void onPostExecute(Integer integer) {
			if (paint != null) {
				paint.setTypeface(typeface);
			}
			setIncompletedCount(integer);
		}
	}

	public void setIncompletedCount(int count) {
		// Only two digits are shown: a count of 150 is drawn as 99.
		if (count > 99) {
			count = 99;
		}
		// With no tasks the background is removed and onDraw returns early, so the view shows
		// nothing; the icon drawable is set only when none is present yet.
		if (count <= 0) {
			setBackgroundDrawable(null);
		} else if (getBackground() == null) {
			setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_agenda));
		}

		incompletedCount = count;
		try {
			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
