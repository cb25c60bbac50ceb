/*
 * Deletes the selected task list when the dialog button is pressed, then clears the remembered
 * last-opened list, refreshes the incomplete-count icon and reloads the activity's lists.
 */
package jp.co.gartalin.refills.task;

import android.content.DialogInterface;

import jp.co.gartalin.refills.TaskIncompletedIconView;

/**
 * タスクリスト削除を処理する
 */
public final class DeleteTaskClickListener implements
	DialogInterface.OnClickListener {

	/**
	 * 操作対象部品
	 */
	public final TaskListActivity activity;

	/**
	 * @param activity 操作対象画面
	 */
	public DeleteTaskClickListener(
			final TaskListActivity activity) {
		this.activity = activity;
	}

	/**
	 * 削除する
	 */
	@Override
	public final void onClick(DialogInterface dialog, int i) {
		final long deleted = activity.taskRepository.deleteTaskListTasks(activity.selectedTaskId);
		// Only a negative result skips the cleanup and reload; a result of zero still counts as
		// done.
		if (deleted >= 0) {
			// 最後に開いたタスクリストの記録を解除する
			activity.settings.setLastTaskListId(-1L);
			final TaskIncompletedIconView icon = activity.taskIconView;
			if (icon != null) {
				icon.loadCount();
			}
			// カテゴリ一覧の変更を再読み込み
			activity.reloadTasks();
		}
	}

}
