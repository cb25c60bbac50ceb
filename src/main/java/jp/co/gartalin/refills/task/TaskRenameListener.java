/*
 * OK handler for the rename dialog: reads the text field, loads the selected task list from the
 * repository, overwrites its name, saves it, and reloads the activity's lists when the save result
 * is positive.
 */
package jp.co.gartalin.refills.task;

import app.ui.TaskList2;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * タスクリスト編集を処理する
 */
public final class TaskRenameListener implements
	DialogInterface.OnClickListener {

	/**
	 * 操作対象部品
	 */
	public final TaskListActivity activity;

    /**
	 * タスクリスト名編集の入力欄
	 */
	public final EditText nameInput;

	/**
	 * @param activity 操作対象画面
	 * @param nameBox タスクリスト名の入力欄
	 */
	public TaskRenameListener(final TaskListActivity activity, final EditText nameBox) {
		this.activity = activity;
		this.nameInput = nameBox;
	}

	/**
	 * 編集完了
	 */
	@Override
	public final void onClick(DialogInterface dialog, int i) {
		// 変更後の名前を取得
		final String uiText = this.nameInput.getText().toString();

		// タスクリスト名を上書きして保存する
		final TaskList2 list = activity.taskRepository.getTaskList(activity.selectedTaskId);
		list.taskListName = uiText;
		final long upd = this.activity.taskRepository.saveTaskList(list);
		// A result of zero or less skips the reload, so the displayed list is not refreshed.
		if (upd > 0) {
			// カテゴリ一覧の変更を再読み込み
			activity.reloadTasks();
		}
	}

}
