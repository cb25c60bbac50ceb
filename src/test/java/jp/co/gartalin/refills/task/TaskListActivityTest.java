package jp.co.gartalin.refills.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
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
import jp.co.gartalin.refills.TaskActivity;
import jp.co.gartalin.refills.TaskIncompletedIconView;
import jp.co.gartalin.refills.TaskListNameActivity;
import jp.co.gartalin.refills.calendar.MonthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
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
		TaskListActivity screen = openTaskPage().get();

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
		assertEquals(1, column("Check off a task", "col_completed"));
		assertEquals(0, column("Add a task", "col_completed"));
		assertEquals(4, TaskIncompletedIconView.incompletedCount);

		// Menu's button "Delete completed tasks" hides the checked one from the list.
		menuButton(screen, "Delete completed tasks").performClick();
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
	 * Menu on a list page: the sort dialog's choices say what they show, the list menu's items
	 * add, delete and rename the list, and "All lists" turns back to the first page.
	 */
	@Test
	public void menuOfAListPageSortsAndManagesTheList() {
		TaskListActivity screen = openTaskPage().get();
		View index = screen.indexFragment.listView;
		tap(find(index, "My Tasks"));
		firstOf((View) find(currentPage(screen), "Check off a task").getParent(), CheckBox.class)
				.performClick();
		idle();

		menuButton(screen, "Sort tasks").performClick();
		assertEquals(List.of("\u2714 In list order", "\u3000 By due date",
				"\u3000 Completed tasks only"), choices());
		choose("Completed tasks only");
		List<String> texts = texts(currentPage(screen));
		assertTrue(texts.toString(), texts.contains("Check off a task") && !texts.contains("Add a task"));
		// The options menu's sort items mark the chosen one.
		Menu menu = new PopupMenu(screen, index).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		Menu sort = menu.findItem(R.id.action_sort_mode).getSubMenu();
		assertEquals("Completed tasks only", sort.getItem(2).getTitle().toString());
		assertTrue(sort.getItem(2).isChecked());
		assertFalse(sort.getItem(0).isChecked());

		menuButton(screen, "Manage list").performClick();
		assertEquals(List.of("Add a list", "Delete list", "Rename list"), choices());
		choose("Rename list");
		answer("Chores");
		assertTrue(texts(index).toString(), texts(index).contains("Chores"));

		menuButton(screen, "Manage list").performClick();
		choose("Add a list");
		answer("Errands");
		assertEquals("Errands", screen.tasks.get(screen.currentPage).taskListName);

		menuButton(screen, "Manage list").performClick();
		choose("Delete list");
		answer(null);
		assertFalse(texts(index).toString(), texts(index).contains("Errands"));

		tap(find(index, "Chores"));
		assertEquals(1, screen.currentPage);
		menuButton(screen, "All lists").performClick();
		assertEquals(0, screen.currentPage);
	}

	/** A drag that the system cancels puts the picked task back in the list. */
	@Test
	public void cancelledDragKeepsTheTask() {
		TaskListActivity screen = openTaskPage().get();
		tap(find(screen.indexFragment.listView, "My Tasks"));
		View row = find(currentPage(screen), "Reorder tasks");
		while (!(row.getParent() instanceof android.widget.ListView)) {
			row = (View) row.getParent();
		}
		ViewGroup list = (ViewGroup) row.getParent();
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the long press picks it
		list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, x, y, 0));
		idle();
		List<String> texts = texts(currentPage(screen));
		assertTrue(texts.toString(), texts.containsAll(List.of("Add a task", "Check off a task",
				"Set a due date", "Reorder tasks", "Make more lists")));
	}

	/**
	 * A tap on a task opens its screen; "Delete task" there deletes it in the store, hands
	 * RESULT_OK back, has the widgets redrawn, and the list shows it no more.
	 */
	@Test
	public void taskScreenDeletesTheTask() {
		ActivityController<TaskListActivity> controller = openTaskPage();
		TaskListActivity screen = controller.get();
		tap(find(screen.indexFragment.listView, "My Tasks"));
		tap(find(currentPage(screen), "Add a task"));
		Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
		TaskActivity task = Robolectric.buildActivity(TaskActivity.class, open).setup().get();
		assertEquals("Add a task", task.titleView.getText().toString());

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
		task.deleteButton.performClick();
		answer(null);
		assertTrue(task.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(task).getResultCode());
		assertEquals(1, column("Add a task", "col_delete"));
		assertEquals("jp.co.gartalin.refills.action.REFILLS_ALL_WIDGET_UPDATE",
				shadowOf(app).getNextStartedService().getAction());

		shadowOf(screen).receiveResult(open, Activity.RESULT_OK, null);
		controller.pause().resume();
		idle();
		List<String> texts = texts(currentPage(screen));
		assertTrue(texts.toString(), texts.contains("Set a due date") && !texts.contains("Add a task"));
	}

	/**
	 * Another app sends its task lists (MAIN, data refillslite:tasks, the JSON in EXTRA_TEXT):
	 * the intent reaches the task page, which adds each list under its name.
	 */
	@Test
	public void listsSentByAnotherAppAreImportedUnderTheirNames() {
		prepare();
		Application app = RuntimeEnvironment.getApplication();
		Intent send = new Intent(Intent.ACTION_MAIN, Uri.parse("refillslite:tasks")).putExtra(
				Intent.EXTRA_TEXT, "[{\"taskListName\":\"Work\"},{\"taskListName\":\"Home\"}]");
		ResolveInfo target = app.getPackageManager().resolveActivity(send,
				PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(TaskListActivity.class.getName(), target.activityInfo.name);
		assertTrue(target.activityInfo.exported);

		send.setClassName(app, target.activityInfo.name);
		TaskListActivity screen = Robolectric.buildActivity(TaskListActivity.class, send).setup().get();
		idle();
		List<String> names = texts(screen.indexFragment.listView);
		assertTrue(names.toString(), names.containsAll(List.of("My Tasks", "Work", "Home")));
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

	/** The providers and the permissions of a first start; background work runs at once. */
	static void prepare() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppSettings.instance = null; // the settings of an earlier test's application
		StartApp.registerProviders();
		StartApp.grantPermissions();
	}

	/** Month page, then Tasks in the nav bar: the task page it starts. */
	static ActivityController<TaskListActivity> openTaskPage() {
		prepare();
		MonthActivity month = Robolectric.buildActivity(MonthActivity.class).setup().get();
		month.findViewById(R.id.taskLayout).performClick();
		Intent started = shadowOf(month).getNextStartedActivity();
		assertEquals(TaskListActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<TaskListActivity> screen =
				Robolectric.buildActivity(TaskListActivity.class, started).setup();
		idle();
		return screen;
	}

	/** The texts of the list of the dialog on screen. */
	static List<String> choices() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			texts.add(dialog.getListView().getItemAtPosition(i).toString());
		}
		return texts;
	}

	/** Taps the item of the dialog on screen whose text ends with the given text. */
	static void choose(String text) {
		List<String> texts = choices();
		for (int i = 0; i < texts.size(); i++) {
			if (texts.get(i).endsWith(text)) {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError(text + " not in " + texts);
	}

	/** Types the text (if any) into the dialog on screen and taps its positive button. */
	static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) {
			firstOf(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Opens Menu on the page; returns its button with the text, which shows. */
	static View menuButton(TaskListActivity screen, String text) {
		screen.menuLayout.performClick();
		View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		assertEquals(View.VISIBLE, button.getVisibility());
		return button;
	}

	private static View currentPage(TaskListActivity screen) {
		return screen.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof TaskListFragment
						&& ((TaskListFragment) f).taskListId == screen.selectedTaskId)
				.findFirst().get().getView();
	}

	private static int column(String title, String column) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				RefillsTask.TASK_URI, new String[] {column}, "col_title = ?",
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
