/*
 * Handles the three items of the task-list menu dialog: item 0 opens the add dialog, item 1 may
 * open the delete confirmation, and item 2 builds a rename dialog whose OK button passes the
 * edited text field to TaskRenameListener. Any other index does nothing.
 */
package jp.co.gartalin.refills.task;

import app.ui.TaskList2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import jp.co.gartalin.refills.R;

/**
 * タスクリストの操作ボタンを処理する
 */
public final class TaskMenuClickListener implements
	DialogInterface.OnClickListener {

	/**
	 * 操作対象部品
	 */
	public final TaskListActivity activity;

	/**
	 * @param activity 操作対象画面
	 */
	public TaskMenuClickListener(final TaskListActivity activity) {
		this.activity = activity;
	}

	/**
	 * 操作ボタンのタップを処理
	 */
	@Override
	public final void onClick(DialogInterface dialog, int i) {
		switch (i) {
		case 0:
			this.activity.showAddTaskDialog();
			break;
		case 1:
			// 削除
			if (1 < this.activity.tasks.size() - 1) {
				if (activity.settings.getTaskSource() == 1
						|| activity.selectedTaskId == 1L) {
					// カタログ1のときやID 1のリストは削除しない
				}
				else {
					TaskListActivity.confirmDelete(activity);
				}
			}
			else if (activity.settings.getTaskSource() != 1
					&& activity.selectedTaskId != 1L) {
				TaskListActivity.confirmDelete(activity);
			}
			break;
		case 2:
			// 名前編集
			final TaskList2 list = this.activity.tasks.get(activity.currentPage);

			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(activity.getString(R.string.category_3_line_1));

			EditText nameBox = new EditText(activity);
			nameBox.setText(list.taskListName);
			nameBox.setHint(activity.getResources().getString(
					R.string.category_edit_hint));
			nameBox.setInputType(InputType.TYPE_CLASS_TEXT);

			alert.setView(nameBox);

			alert.setPositiveButton(R.string.button_ok,
					new TaskRenameListener(activity, nameBox));

			alert.setNegativeButton(R.string.cancel_str, null);
			// Not cancelable, so only OK or Cancel closes the dialog; Cancel has no listener and
			// saves nothing.
			alert.setCancelable(false);

			alert.show();

			break;
		default:
			break;
		}
	}

}
