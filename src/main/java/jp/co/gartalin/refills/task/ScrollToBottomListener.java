/*
 * Click handler that smooth-scrolls the fragment's task list toward its last row;
 * Integer.MAX_VALUE serves as a position beyond any real row.
 */
package jp.co.gartalin.refills.task;

import android.view.View;

public final class ScrollToBottomListener implements View.OnClickListener {
	public final jp.co.gartalin.refills.task.TaskListFragment fragment;

	public ScrollToBottomListener(final jp.co.gartalin.refills.task.TaskListFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public void onClick(View view) {
		fragment.listView.smoothScrollToPosition(Integer.MAX_VALUE);
	}
}
