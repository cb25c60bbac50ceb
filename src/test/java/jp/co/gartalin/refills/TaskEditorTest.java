/*
 * Drives EditorActivity's task form through EventEditorTest's helpers: launch starts the editor
 * from a host, and openForResult and giveResult carry a sub-screen's result back. The stored rows
 * are then read straight from the task provider at RefillsTask.TASK_URI. The first test adds a
 * task due tomorrow, then picks its title from the input history of the next new task. The second
 * edits task 1 and checks both the row and the detail screen started afterwards.
 */
package jp.co.gartalin.refills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import app.refills.provider.RefillsTask;
import app.ui.TaskEditorView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The task editor of EditorActivity: a new task with a due date is stored in the task provider. */
@RunWith(RobolectricTestRunner.class)
public class TaskEditorTest {

	@Test
	public void newTaskIsSavedWithDueDateIntoTheTaskList() {
		StartApp.registerProviders();
		StartApp.grantPermissions();
		// The last argument is the task list id. The test later expects it in task_list_id, and
		// the form shows it as My Tasks.
		EditorActivity editor = EventEditorTest.launch(
				host -> EditorActivity.launchNewTask(host, System.currentTimeMillis(), 1L));
		TaskEditorView form = editor.taskView;
		assertEquals(View.VISIBLE, form.getVisibility());
		assertEquals("My Tasks", form.taskListView.getText().toString());

		form.titleEditText.setText("Buy stamps");
		form.findViewById(R.id.due_date_button).performClick();
		EditTaskDueDateActivity due = EventEditorTest.openForResult(editor, EditTaskDueDateActivity.class);
		due.tomorrowButton.performClick();
		// Read after the click, tomorrowMillis is the exact value expected in col_duedate.
		long tomorrow = due.tomorrowMillis;
		EventEditorTest.giveResult(editor, due);
		assertEquals(due.dueDateLabel.getText().toString(), form.dueDateView.getText().toString());

		// Pressing cancelButton is expected to store the form. idle runs the posted save work so
		// the query below finds the row.
		editor.cancelButton.performClick();
		EventEditorTest.idle();

		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				RefillsTask.TASK_URI, null, "col_title=?", new String[] {"Buy stamps"}, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getInt(c.getColumnIndexOrThrow("col_has_duedate")));
			assertEquals(tomorrow, c.getLong(c.getColumnIndexOrThrow("col_duedate")));
			assertEquals(1L, c.getLong(c.getColumnIndexOrThrow("task_list_id")));
			// A value of 0 means the new row is not marked deleted.
			assertEquals(0, c.getInt(c.getColumnIndexOrThrow("col_delete")));
		}
		assertTrue(editor.isFinishing());

		// the saved title is offered by the task history of the next new task
		EditorActivity next = EventEditorTest.launch(
				host -> EditorActivity.launchNewTask(host, System.currentTimeMillis(), 1L));
		// The providers were reset by registerProviders, so the history holds only the title saved
		// above.
		next.taskView.titleContainer.findViewById(R.id.sub_button).performClick();
		InputHistoryActivity history = EventEditorTest.openForResult(next, InputHistoryActivity.class);
		ListView list = history.getListView();
		assertEquals(Arrays.asList("Buy stamps"), EventEditorTest.texts(list));
		// Clicking row 0 picks it, and giveResult hands the pick back to the editor's title.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		EventEditorTest.giveResult(next, history);
		assertEquals("Buy stamps", next.taskView.getTitle());
	}

	@Test
	public void editedTaskIsUpdatedAndItsDetailOpens() {
		StartApp.registerProviders();
		StartApp.grantPermissions();
		// Task 1 is expected to exist in a fresh provider with the title "Add a task".
		EditorActivity editor = EventEditorTest.launch(host -> EditorActivity.launchEditTask(host, 1L));
		TaskEditorView form = editor.taskView;
		assertEquals("Add a task", form.getTitle());
		form.titleEditText.setText("Add a task today");
		editor.cancelButton.performClick();
		EventEditorTest.idle();

		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				RefillsTask.TASK_URI, null, "_id=1", null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Add a task today", c.getString(c.getColumnIndexOrThrow("col_title")));
		}
		Intent detail = shadowOf(editor).getNextStartedActivity();
		// The saved task's detail is opened through the app's activity class table, with the task
		// id in the _id extra.
		assertEquals(RefillsApplication.activityClassNames[9], detail.getComponent().getClassName());
		assertEquals(1L, detail.getLongExtra("_id", -1));
	}
}
