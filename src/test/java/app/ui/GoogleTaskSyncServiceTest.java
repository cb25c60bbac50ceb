package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import android.widget.EditText;

import app.refills.provider.GoogleTaskContract;
import app.refills.provider.GoogleTaskListContract;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import googletasks.GoogleTasksServer;

import java.util.ArrayList;
import java.util.List;

import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.GoogleOAuthActivity;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.StartApp;
import jp.co.gartalin.refills.task.TaskListActivity;
import jp.co.gartalin.refills.task.TaskListFragment;
import jp.co.gartalin.refills.task.TaskListActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Google Tasks sync against the local stand-in server: what the app stores goes up to the server,
 * what the server holds comes down into the app's Google task table.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleTaskSyncServiceTest {
	private GoogleTasksServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = GoogleTasksServer.start(0);
		app = RuntimeEnvironment.getApplication();
		AppSettings.instance = null; // the settings of an earlier test's application
		StartApp.registerProviders();
		StartApp.grantPermissions();
		// Signed in (what the sign-in stores) with Google Tasks as the task source, and the
		// client pointed at the stand-in server.
		AppSettings.getInstance(app).setTaskSourceAndTokens(1, "access-token", "refresh-token");
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(TasksClientProvider.PREFERENCE_KEY_ROOT_URL, server.getRootUrl()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
		TasksClientProvider.instance = null;
	}

	@Test
	public void localTasksGoUpAndServerTasksComeDown() throws Exception {
		String work = server.addTaskList("Work");
		server.addTask(work, "Send report");

		Intent intent = new Intent(app, TaskListActivity.class);
		intent.putExtra("intent_key_display_time", System.currentTimeMillis());
		TaskListActivity screen = Robolectric.buildActivity(TaskListActivity.class, intent).setup().get();
		idle();

		// A list added on the task page is sent to the server by the sync the store starts.
		screen.findViewById(R.id.addButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TaskListActivityTest.firstOf(dialog.getWindow().getDecorView(), EditText.class).setText("Errands");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		runStartedSyncs();
		String errands = serverListId("Errands");
		assertNotNull(titles(server.getTaskLists()).toString(), errands);

		// A task made in the app's store goes up too.
		GoogleTaskStore store = new GoogleTaskStore(screen);
		Task2 task = new Task2();
		task.title = "Buy stamps";
		task.listId = localListId("Errands");
		assertTrue(store.insertTask(task) > 0);
		runStartedSyncs();
		assertEquals(List.of("Buy stamps"), taskTitles(server.getTasks(errands)));

		// The refresh of the task page brings the server's list and task into the app.
		shadowOf(screen).clickMenuItem(R.id.action_refresh);
		runStartedSyncs();
		long workLocal = localListId("Work");
		Cursor cursor = app.getContentResolver().query(GoogleTaskContract.GOOGLE_TASK_URI,
				new String[] {"title", "google_task_id"}, "task_list_id = ? AND delete_flag = 0",
				new String[] {String.valueOf(workLocal)}, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("Send report", cursor.getString(0));
		assertEquals(server.getTasks(work).get(0).getId(), cursor.getString(1));
		cursor.close();
	}

	/**
	 * A task dragged to the top of its list on the task page takes that place in the Google
	 * store, and the sync the store starts moves it there on the server too.
	 */
	@Test
	public void aTaskDraggedToTheTopMovesThereOnTheServer() throws Exception {
		String work = server.addTaskList("Work");
		server.addTask(work, "Third");
		server.addTask(work, "Second");
		server.addTask(work, "First");
		runSync(-1);

		Intent intent = new Intent(app, TaskListActivity.class);
		intent.putExtra("intent_key_display_time", System.currentTimeMillis());
		TaskListActivity screen = Robolectric.buildActivity(TaskListActivity.class, intent).setup().get();
		idle();
		screen.onTaskSelected(localListId("Work"));
		idle();
		ListView list = currentList(screen);
		assertEquals(3, list.getChildCount());

		View from = list.getChildAt(2);
		View to = list.getChildAt(0);
		float x = from.getWidth() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, center(from), 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, center(to), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, x, center(to), 0));
		idle();

		List<String> local = new ArrayList<>();
		for (Object task : new GoogleTaskStore(app).getTasks(localListId("Work"), 0, 2)) {
			local.add(((Task2) task).title);
		}
		assertEquals(List.of("Third", "First", "Second"), local);
		runStartedSyncs();
		assertEquals(List.of("Third", "First", "Second"), taskTitles(server.getTasks(work)));
	}

	/**
	 * A list the user deletes that another device already deleted on the server does not stop
	 * the sync: the server's news still come down.
	 */
	@Test
	public void aListDeletedOnBothSidesDoesNotStopTheSync() throws Exception {
		String work = server.addTaskList("Work");
		String home = server.addTaskList("Home");
		runSync(-1);
		server.deleteTaskList(home);
		server.addTask(work, "Water plants");

		new GoogleTaskStore(app).deleteTaskListTasks(localListId("Home"));
		runStartedSyncs();
		runSync(-1);
		Cursor cursor = app.getContentResolver().query(GoogleTaskContract.GOOGLE_TASK_URI,
				new String[] {"title"}, "task_list_id = ? AND delete_flag = 0",
				new String[] {String.valueOf(localListId("Work"))}, null);
		assertEquals(1, cursor.getCount());
		cursor.close();
	}

	/**
	 * A sync from the older task list's menu (from the older day page, behind its expiry check;
	 * started directly) ends there: its notice goes and the menu starts the next sync.
	 */
	@Test
	public void olderTaskListSyncEndsAndTheNextOneStarts() {
		jp.co.gartalin.refills.TaskListActivity screen = Robolectric.buildActivity(
				jp.co.gartalin.refills.TaskListActivity.class).setup().get();
		idle();
		shadowOf(screen).clickMenuItem(25);
		runStartedSyncs();
		assertNull(shadowOf(screen.notificationManager).getNotification(R.id.notification_google_task_sync));
		shadowOf(screen).clickMenuItem(25);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	private static float center(View row) {
		return row.getTop() + row.getHeight() / 2f;
	}

	private static ListView currentList(TaskListActivity screen) {
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			if (f instanceof TaskListFragment && ((TaskListFragment) f).taskListId == screen.selectedTaskId) {
				return ((TaskListFragment) f).listView;
			}
		}
		throw new AssertionError("no page of list " + screen.selectedTaskId);
	}

	/** Runs a sync the way the task page's refresh starts it. */
	private void runSync(int mode) {
		Intent intent = new Intent(app, GoogleTaskSyncService.class);
		intent.putExtra("GOOGLE_TASK_SYNC_MODE_INTENT_KEY", mode);
		intent.putExtra("GOOGLE_TASK_SYNC_COUNT_INTENT_KEY", -1);
		app.startService(intent);
		runStartedSyncs();
	}

	/**
	 * The sign-in page hands back the authorization code that Google's approval page shows in
	 * its title. (Nothing in the app starts this page or reads its result yet.)
	 */
	@Test
	public void signInPageReturnsTheCodeOfTheApprovalPage() {
		Intent intent = new Intent(app, GoogleOAuthActivity.class);
		intent.putExtra("INTENT_KEY_AUTH_URL", server.getRootUrl() + "o/oauth2/auth");
		GoogleOAuthActivity page = Robolectric.buildActivity(GoogleOAuthActivity.class, intent).setup().get();
		assertEquals(server.getRootUrl() + "o/oauth2/auth", shadowOf(page.webView).getLastLoadedUrl());
		page.webView.loadUrl("https://accounts.google.com/o/oauth2/approval?as=1");
		shadowOf(page.webView).getWebChromeClient().onReceivedTitle(page.webView, "Success code=4/abc");
		assertTrue(page.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals("4/abc", shadowOf(page).getResultIntent().getStringExtra("INTENT_KEY_AUTH_CODE"));
	}

	/** Runs the sync service for each start the app asked for, as the system would. */
	private void runStartedSyncs() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<GoogleTaskSyncService> controller =
					Robolectric.buildService(GoogleTaskSyncService.class, intent).create();
			controller.get().onHandleIntent(intent);
			controller.destroy();
		}
		idle();
	}

	private String serverListId(String title) {
		for (TaskList list : server.getTaskLists()) {
			if (title.equals(list.getTitle())) {
				return list.getId();
			}
		}
		return null;
	}

	private long localListId(String name) {
		Cursor cursor = app.getContentResolver().query(GoogleTaskListContract.GOOGLE_TASK_LIST_URI,
				new String[] {"_id"}, "task_list_name = ? AND delete_flag = 0", new String[] {name}, null);
		assertTrue(name, cursor.moveToFirst());
		long id = cursor.getLong(0);
		cursor.close();
		return id;
	}

	private static List<String> titles(List<TaskList> lists) {
		List<String> titles = new ArrayList<>();
		lists.forEach(l -> titles.add(l.getTitle()));
		return titles;
	}

	private static List<String> taskTitles(List<Task> tasks) {
		List<String> titles = new ArrayList<>();
		tasks.forEach(t -> titles.add(t.getTitle()));
		return titles;
	}

	private static void idle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
