package jp.co.gartalin.refills;

import app.ui.GoogleTaskStore;
import app.ui.RefillsTaskStore;
import app.ui.Task2;
import app.ui.TaskList2;
import store.TaskRepository;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * タスクの詳細画面. Shows the task whose id comes in the "_id" extra (long), read from the store
 * the selected catalog uses: its title, completion, due date, list and notes. The task lists, the
 * day and week pages and the task editor (after saving) open it. Its delete button deletes the
 * task from that store.
 */
public class TaskActivity extends Activity {

	public TextView titleView = null;
	public CheckBox completedView = null;
	public TextView dueDateView = null;
	public TextView listNameView = null;
	public TextView notesView = null;
	public Button deleteButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_detail);

		titleView = (TextView) findViewById(R.id.task_detail_title);
		completedView = (CheckBox) findViewById(R.id.task_detail_completed);
		dueDateView = (TextView) findViewById(R.id.task_detail_due_date);
		listNameView = (TextView) findViewById(R.id.task_detail_list_name);
		notesView = (TextView) findViewById(R.id.task_detail_notes);
		deleteButton = (Button) findViewById(R.id.task_detail_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(TaskActivity.this)
						.setMessage(R.string.task_delete_confirm)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteTask(getIntent().getLongExtra("_id", -1L));
							}
						})
						.setNegativeButton(R.string.no, null)
						.show();
			}
		});
	}

	/** The task store of the selected catalog: Google Tasks (index 1) or this app's own. */
	public final TaskRepository store() {
		if (AppSettings.getInstance(this).getTaskSource() == 1) {
			return new GoogleTaskStore(this);
		}
		return new RefillsTaskStore(this);
	}

	/**
	 * Deletes the task from its store, hands RESULT_OK back to the screen that opened this one,
	 * has the task lists, the calendar pages and the widgets reload, and closes.
	 */
	public final void deleteTask(long taskId) {
		if (store().deleteTask(taskId) > 0) {
			setResult(RESULT_OK);
			RefillsApplication.refreshAll(this);
			finish();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The editor brings this screen back to the front with the saved task's id.
		setIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		showTask(getIntent().getLongExtra("_id", -1L));
	}

	/**
	 * Reads the task again, so a change made in the editor shows when this screen comes back.
	 * A task that is not found leaves the screen empty.
	 */
	public final void showTask(long taskId) {
		final TaskRepository store = store();
		final Task2 task = store.getTask(taskId);
		if (task == null) {
			return;
		}

		titleView.setText(task.title);
		completedView.setChecked(task.completed);
		if (task.hasDueDate) {
			// Same day format as the task lists: the UTC calendar day of dueDate.
			final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			dueDateView.setText(dateFormat.format(new Date(task.dueDate)));
		} else {
			dueDateView.setText(R.string.no_deadline);
		}
		final TaskList2 list = store.getTaskList(task.listId);
		listNameView.setText(list != null ? list.taskListName : "");
		if (TextUtils.isEmpty(task.notes)) {
			notesView.setVisibility(View.GONE);
		} else {
			notesView.setVisibility(View.VISIBLE);
			notesView.setText(task.notes);
		}
	}
}
