/*
 * Click handler that smooth-scrolls the fragment's task list back to its first row, position 0,
 * using the list view the fragment holds.
 */
package jp.co.gartalin.refills.task;

import android.view.View;

public final class ScrollToTopListener implements View.OnClickListener {
	public final jp.co.gartalin.refills.task.TaskListFragment fragment;

	public ScrollToTopListener(final jp.co.gartalin.refills.task.TaskListFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public void onClick(View view) {
		fragment.listView.smoothScrollToPosition(0);
	}
}
