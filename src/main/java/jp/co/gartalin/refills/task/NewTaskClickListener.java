/*
 * Button click handler that calls the activity's selectTask with id -1 and true, which its own
 * comment marks as creating a new list.
 */
package jp.co.gartalin.refills.task;

import android.view.View;

/**
 * 新規リストボタンを処理する
 */
public final class NewTaskClickListener implements
	View.OnClickListener {

	/**
	 * 操作対象部品
	 */
	public final TaskListActivity activity;

	/**
	 * @param activity 操作対象画面
	 */
	public NewTaskClickListener(
			final TaskListActivity activity) {
		this.activity = activity;
	}

	/**
	 * 新規作成
	 */
	@Override
	public final void onClick(final View v) {
		this.activity.selectTask(-1L, true);
	}

}
