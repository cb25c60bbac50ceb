package jp.co.gartalin.refills.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.refills.provider.RefillsTask;
import app.refills.provider.RefillsTaskList;
import app.ui.RefillsTaskStore;
import app.ui.TimedItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.StartApp;
import jp.co.gartalin.refills.TaskIncompletedIconView;
import jp.co.gartalin.refills.TaskListNameActivity;
import jp.co.gartalin.refills.calendar.MonthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The task page, reached from the Tasks button of the month page: the index shows the lists of
 * the task provider, a tap on a list shows its tasks, a checked box completes the task in the
 * provider, and a list added with the add button shows in the index.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskListActivityTest {

	@Test
	public void tasksButtonShowsListsAndTasksThatCanBeCompletedAndAdded() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppSettings.instance = null; // the settings of an earlier test's application
		StartApp.registerProviders();
		StartApp.grantPermissions();
		MonthActivity month = Robolectric.buildActivity(MonthActivity.class).setup().get();
		month.findViewById(R.id.taskLayout).performClick();
		Activity started = StartApp.follow(month);
		assertTrue(String.valueOf(started), started instanceof TaskListActivity);
		TaskListActivity screen = (TaskListActivity) started;
		idle();

		// The index shows the seed list; a tap on it turns the pager to its tasks.
		View index = screen.indexFragment.listView;
		tap(find(index, "My Tasks"));
		assertEquals(1, screen.currentPage);
		View page = currentPage(screen);
		List<String> texts = texts(page);
		assertTrue(texts.toString(), texts.containsAll(List.of("My Tasks", "Add a task",
				"Check off a task", "Set a due date", "Reorder tasks", "Make more lists")));

		// Checking the box of a task completes it in the store.
		View row = (View) find(page, "Check off a task").getParent();
		CheckBox box = firstOf(row, CheckBox.class);
		box.performClick();
		idle();
		assertEquals(1, completed("Check off a task"));
		assertEquals(0, completed("Add a task"));
		assertEquals(4, TaskIncompletedIconView.incompletedCount);

		// Deleting the completed tasks hides the checked one from the list.
		shadowOf(screen).clickMenuItem(R.id.menu_delete_completed);
		idle();
		texts = texts(currentPage(screen));
		assertTrue(texts.toString(), texts.contains("Add a task") && !texts.contains("Check off a task"));

		// Back on the all-lists page, the add button asks for a name and the new list shows.
		screen.findViewById(R.id.actionButton).performClick();
		idle();
		assertEquals(0, screen.currentPage);
		screen.findViewById(R.id.addButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		EditText name = firstOf(dialog.getWindow().getDecorView(), EditText.class);
		name.setText("Groceries");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(texts(index).toString(), texts(index).contains("Groceries"));
		Cursor lists = RuntimeEnvironment.getApplication().getContentResolver().query(
				RefillsTaskList.TASK_LIST_URI, null, "col_list = ?", new String[] {"Groceries"}, null);
		assertEquals(1, lists.getCount());
		lists.close();
	}

	/**
	 * The list chooser the task editor opens shows every list with the task's list checked, and
	 * a tap on another list returns that list.
	 */
	@Test
	public void listChooserReturnsTheTappedList() {
		AppSettings.instance = null;
		Application app = RuntimeEnvironment.getApplication();
		long errands = new RefillsTaskStore(app).insertTaskList(new TimedItem(-1L, "Errands", 0));
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setClassName(app, TaskListNameActivity.class.getName());
		intent.putExtra("selected_listid", 1L);
		TaskListNameActivity chooser = Robolectric.buildActivity(TaskListNameActivity.class, intent).setup().get();

		CheckBox myTasks = (CheckBox) find(chooser.listContainer, "My Tasks");
		CheckBox other = (CheckBox) find(chooser.listContainer, "Errands");
		assertTrue(myTasks.isChecked());
		other.performClick();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals(errands, result.getLongExtra(TaskListNameActivity.EXTRA_SELECTED_LISTID, -1));
		assertEquals("Errands", result.getStringExtra(TaskListNameActivity.EXTRA_SELECTED_STRING));
	}

	/**
	 * The older task list (from the older day page, behind its expiry check; started directly):
	 * a tap on a list in its index shows that list's tasks.
	 */
	@Test
	public void olderTaskListTapOnListShowsItsTasks() {
		AppSettings.instance = null;
		StartApp.registerProviders();
		jp.co.gartalin.refills.TaskListActivity screen = Robolectric.buildActivity(
				jp.co.gartalin.refills.TaskListActivity.class).setup()
				.windowFocusChanged(true).get(); // the switcher's pages are made on focus
		idle();
		tap(find(screen.taskSwitcher.getCurrentView(), "My Tasks"));
		List<String> texts = texts(screen.taskSwitcher.getCurrentView());
		assertTrue(texts.toString(), texts.containsAll(List.of("My Tasks", "Add a task", "Make more lists")));
	}

	private static View currentPage(TaskListActivity screen) {
		return screen.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof TaskListFragment
						&& ((TaskListFragment) f).taskListId == screen.selectedTaskId)
				.findFirst().get().getView();
	}

	private static int completed(String title) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				RefillsTask.TASK_URI, new String[] {"col_completed"}, "col_title = ?",
				new String[] {title}, null);
		c.moveToFirst();
		int value = c.getInt(0);
		c.close();
		return value;
	}

	static void idle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A finger tap on the view, as the list's gesture detector sees it. */
	static void tap(View view) {
		ViewGroup list = (ViewGroup) view.getParent();
		while (!(list instanceof android.widget.ListView)) {
			view = list;
			list = (ViewGroup) view.getParent();
		}
		float x = view.getLeft() + view.getWidth() / 2f;
		float y = view.getTop() + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		idle();
	}

	static TextView find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static <T extends View> T firstOf(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = firstOf(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
