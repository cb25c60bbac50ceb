/*
 * Maps the three dialog items to fixed sort, list and display mode values on the activity, saves
 * them to settings and reloads the lists; any other index does nothing.
 */
package jp.co.gartalin.refills.task;

import android.content.DialogInterface;

/**
 * タスクリスト切替を処理する
 */
public final class SortModeClickListener implements
	DialogInterface.OnClickListener {

	/**
	 * 操作対象部品
	 */
	public final TaskListActivity activity;

	/**
	 * @param activity 操作対象画面
	 */
	public SortModeClickListener(final TaskListActivity activity) {
		this.activity = activity;
	}

	/**
	 * メニュークリックを処理
	 */
	@Override
	public final void onClick(DialogInterface dialog, int i) {
		switch (i) {
		case 0:
			this.activity.sortMode = 1;
			this.activity.listMode = 0;
			this.activity.displayMode = 2;
			// Settings take the values in display, list, sort order, the reverse of the
			// assignments above; e.g. item 0 sets sort 1, list 0, display 2 and saves (2, 0, 1).
			this.activity.settings.setTaskModes(2, 0, 1);
			this.activity.reloadTasks();
			break;
		case 1:
			this.activity.sortMode = 2;
			this.activity.listMode = 0;
			this.activity.displayMode = 1;
			this.activity.settings.setTaskModes(1, 0, 2);
			this.activity.reloadTasks();
			break;
		case 2:
			this.activity.sortMode = 3;
			this.activity.listMode = 1;
			this.activity.displayMode = 2;
			this.activity.settings.setTaskModes(2, 1, 3);
			this.activity.reloadTasks();
			break;
		default:
			break;
		}
	}

}
