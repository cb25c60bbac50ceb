/*
 * Shows the task lists as pages of a ViewPager, with an index pane beside them. Page 0 is a
 * made-up "all tasks" entry placed in front of the lists read from the repository. The fields
 * tasks, currentPage and selectedTaskId are shared by reloadTasks, selectTask and onPageSelected,
 * and the chosen list id is saved through settings and read back on each reload. The repository is
 * picked from the task-source setting in onCreate and replaced in onResume when that setting has
 * changed. The activity also adds lists, opens the sort and list menus, starts Google Tasks sync
 * with a static result callback, reacts to shakes through the accelerometer, and imports list
 * names from JSON carried by the launching intent.
 */
package jp.co.gartalin.refills.task;

import store.TaskRepository;

import app.ui.CalendarHelper;
import app.ui.GoogleTaskStore;
import app.ui.GoogleTaskSyncService;
import app.ui.MainMenuDialog;
import app.ui.RefillsTaskStore;
import app.ui.TaskList2;
import app.ui.TimedItem;
import app.ui.TopViewBaseActivity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.core.app.NotificationCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.EditorActivity;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;
import jp.co.gartalin.refills.task.view.TaskListDragnDropListView;

public class TaskListActivity extends TopViewBaseActivity implements 
TaskListFragment.OnChangeListener,
TaskListDragnDropListView.SortListener {

	/**
	 * Passed to the made-up "all tasks" entry; page 0 is always that entry after reloadTasks.
	 */
	public static final int ALL_TASKS_INDEX = 0; // 仮想リストの場所

	public TaskListIndexFragment indexFragment = null; // インデックスペインを管理するFragment
	public TaskRepository taskRepository = null; // データアクセス用オブジェクト
	public List<TaskList2> tasks = null; // タスクリストの一覧

	/**
	 * -1 means the "all tasks" page, and selectTask sends -2 to page 1.
	 */
	public long selectedTaskId = -1L; // 選択中のリストID

	/**
	 * Values 1 to 3 stand for created-at, nanod and due order in the sort dialog and the menu
	 * checks.
	 */
	public int sortMode = 0;

	/**
	 * Read from settings.getSecondaryColor and handed to every page fragment.
	 */
	public int listMode = 0;

	public int displayMode = 2;

	/**
	 * Stays -1 from the start of reloadTasks until selectTask sets it. Page 0 turns off the
	 * list-specific buttons and menu items.
	 */
	public int currentPage = -1; // 現在選択中のページ番号

	/**
	 * Kept so that showAddTaskDialog can refuse to open a second dialog while one is already
	 * showing.
	 */
	public AlertDialog dialog;
	

	/**
	 * タスクを追加します。<br>
	 * リスト名を入力するダイアログを表示します。
	 */
	public final void showAddTaskDialog() {
		if(dialog != null && dialog.isShowing()) {
			// 既に追加タスクダイアログが開いている場合は何もしない
			return;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Resources res = getResources();
		builder.setTitle(res.getString(R.string.new_task_dialog_title));
		final EditText nameInput = new EditText(this);
		nameInput.setHint(getResources().getString(R.string.new_task_dialog_hint));
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(nameInput);
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dlg, final int whichBtn) {
				String name = nameInput.getText().toString();
				// An empty entry takes the hint text as the name, so a list is never created
				// without a name.
				if (TextUtils.isEmpty(name)) {
					name = getString(R.string.new_task_dialog_hint);
				}
				
				// The id -1 stands for "not yet stored"; insertTaskList returns the real id.
				TimedItem task = new TimedItem(-1L, name, 0);
				long id = taskRepository.insertTaskList(task);
				// Only a positive id counts as success. That id is saved as the last list before
				// reloadTasks, so the reload opens the new list's page.
				if (0L < id) {
					settings.setLastTaskListId(id);
					reloadTasks();
				}
			}
		};
		builder.setPositiveButton(R.string.ok, onClickListener);
		builder.setNegativeButton(R.string.cancel, null);
		// The dialog can only be closed with OK or Cancel, not with the back key or an outside
		// tap.
		builder.setCancelable(false);
		dialog = builder.create();
		dialog.show();
			
	}

	/**
	 * Turns a list id into a page index. -1 gives 0, -2 gives 1, and any other id is searched for
	 * in tasks. For example, with tasks [all(-1), A(5), B(9)], id 9 gives index 2. An unknown id
	 * falls back to page 0, but the unknown id is still saved as selected.
	 */
	public final void selectTask(final long taskid, final boolean smoothScroll) {
		int index = 0;
		if (taskid == -1L) {
			index = 0;
		} else if (taskid == -2L) {
			index = 1;
		} else if (tasks != null) {
			for (int i = 0; i < tasks.size(); i++) {
				if (taskid == tasks.get(i).taskListId) {
					index = i;
					break;
				}
			}
		}
		currentPage = index;
		selectedTaskId = taskid;
		// The id is saved on every selection, so the next reloadTasks returns to this list.
		settings.setLastTaskListId(selectedTaskId);
		viewPager.setCurrentItem(index, smoothScroll);
	}

	/**
	 * 管理するタスクリストを読み込みます。
	 */
	public final void reloadTasks() {
		// Cleared so that no page from the old list survives until selectTask below picks the page
		// in the new list.
		currentPage = -1;
		final AppSettings appSettings = this.settings;
		final long lastTaskListId;
		// The last list id is read straight from the default shared preferences while holding the
		// settings object's lock. If nothing has been saved, it is -1, which opens the "all tasks"
		// page.
		synchronized (appSettings) {
			lastTaskListId = PreferenceManager.getDefaultSharedPreferences(appSettings.context)
					.getLong("preferences_key_last_screen_task_list_id", -1L);
		}
		selectedTaskId = lastTaskListId;
		

		sortMode = settings.getTaskSortMode();
		
		listMode = settings.getSecondaryColor();
		displayMode = settings.getLayoutMode();
		// The add at index 0 below needs this returned list to accept insertion.
		tasks = taskRepository.getAllTaskLists();
		final String allTitle = getString(R.string.task_title_all_item);
		// This entry uses taskListId -1, so selectTask and onPageSelected map it to page 0. It
		// carries no Google Tasks fields.
		final TaskList2 allItem = new TaskList2(ALL_TASKS_INDEX);
		allItem.order = 0;
		allItem.googleTaskListId = null;
		allItem.eTag = null;
		allItem.kind = null;
		allItem.selfLink = null;
		allItem.deleteFlag = false;
		allItem.updateFlag = false;
		allItem.orderChanged = false;
		allItem.deleteCompleted = false;
		allItem.taskListId = -1L;
		allItem.taskListName = allTitle;
		tasks.add(0, allItem);
		
		// A new adapter is made on each reload so every page is rebuilt with the current lists and
		// modes.
		final TaskPagerAdapter adapter = new TaskPagerAdapter(getSupportFragmentManager());
		adapter.tasks = tasks;
		adapter.listMode = listMode;
		adapter.displayMode = displayMode;
		viewPager.setAdapter(adapter);
		
		// タスクを選択されるようにインデックスを合わせる
		selectTask(selectedTaskId, false);
		
		// A loader still running is cancelled before a new one starts, so the index pane ends up
		// showing the newest lists.
		if (indexFragment != null && indexFragment.listView != null) {
			if (indexFragment.loader != null
					&& indexFragment.loader.getStatus() == AsyncTask.Status.RUNNING) {
				indexFragment.loader.cancel(true);
			}
			indexFragment.loader = indexFragment.new TaskLoadTask();
			indexFragment.loader.execute();
		}
	}

	/**
	 * Googleタスクとの同期を開始します。
	 */
	public final void startGoogleTaskSync() {
		// The service gets this class's name and the method name "syncCallback" as plain strings,
		// and that string matches the static method below. The two -1 extras are passed as they
		// are.
		Intent tsIntent = new Intent(getBaseContext(), GoogleTaskSyncService.class);
		tsIntent.putExtra("GOOGLE_TASK_SYNC_MODE_INTENT_KEY", -1);
		tsIntent.putExtra("GOOGLE_TASK_SYNC_COUNT_INTENT_KEY", -1);
		tsIntent.putExtra("GOOGLE_TASK_SYNC_CALLBACK_CLASSNAME_KEY", getClass().getName());
		tsIntent.putExtra("GOOGLE_TASK_SYNC_CALLBACK_METHODNAME_KEY", "syncCallback");
		getBaseContext().startService(tsIntent);
	}

	/**
	 * 同期完了後のコールバックです。
	 * 
	 * @param syncResult 同期結果
	 */
	public static void syncCallback(Context context, boolean syncResult) {
		// The method is static and takes only a Context, so it can run without an activity
		// instance. On success it refreshes the widgets, then posts a success notification and
		// cancels it at once under the same id. On failure the failure notification stays. An
		// IllegalArgumentException thrown by notify is printed and not rethrown.
		if (syncResult) {			
			// ウィジットを更新
			RefillsApplication.refreshWidgets(context);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.google_task_sync_channel));
			builder.setSmallIcon(R.drawable.ic_stat_notify_refills);
			builder.setContentTitle(context.getString(R.string.app_name));
			builder.setContentText(context.getString(R.string.google_task_sync_success_message));
			String ticker = context.getString(R.string.google_task_sync_success_message);
			builder.setTicker(ticker);
			builder.setWhen(System.currentTimeMillis());
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(NOTIFICATION_SERVICE);
			try {
				notificationManager.notify(R.id.notification_google_task_sync, builder.build());

				notificationManager.cancel(R.id.notification_google_task_sync);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.google_task_sync_channel));
			builder.setSmallIcon(R.drawable.ic_stat_notify_refills);
			builder.setContentTitle(context.getString(R.string.app_name));
			builder.setContentText(context.getString(R.string.google_task_sync_failure_message));
			String ticker = context.getString(R.string.google_task_sync_failure_message);
			builder.setTicker(ticker);
			builder.setWhen(System.currentTimeMillis());
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(NOTIFICATION_SERVICE);
			try {
				notificationManager
						.notify(
								R.id.notification_google_task_sync,
								builder.build());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds one page per entry in tasks, each a TaskListFragment for that list's id. All three
	 * fields must be set before the adapter reaches the ViewPager, because getCount reads tasks.
	 */
	public static final class TaskPagerAdapter extends FragmentStatePagerAdapter {

		public List<TaskList2> tasks;
		public int listMode;
		public int displayMode;
		
		public TaskPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final int getCount() {
			return tasks.size();
		}

		@Override
		public final Fragment getItem(final int position) {
			TaskList2 task = tasks.get(position);
			final TaskListFragment fragment = TaskListFragment.newInstance(
					task.taskListId, listMode, displayMode, false, -1);
			return fragment;
		}

	}

	/** JSONから読み込むインポート用のタスクリストです。 */
	public final class TaskSnapshot {
		/**
		 * Gson fills this field from each JSON object during import, and other JSON fields are
		 * ignored.
		 */
		public String taskListName;
	}

	@Override
	public final boolean isButtonVisible(final int id) {
		// Buttons are hidden on the all-tasks page, and the header button is never shown.
		return (currentPage != 0) && (id != R.id.menu_header_button);
	}

	@Override
	public final void showMenuDialog() {
		final MainMenuDialog menu = new MainMenuDialog(TaskListActivity.this, TaskListActivity.this);
		menu.show();
	}

	/**
	 * On page 0 this adds a new list. On any other page it opens the editor for a new task in the
	 * selected list, timed at the current moment.
	 */
	@Override
	public final void onAddClick() {
		if (currentPage == 0) {
			showAddTaskDialog();
		} else {
			EditorActivity.launchNewTask(TaskListActivity.this, System.currentTimeMillis(),
					selectedTaskId);
		}
	}

	@Override
	public final void applyDisplayMode(final int shakeAction) {
		// The accelerometer is registered only when shakeAction is 2 or 3, using the first sensor
		// found at the fastest rate. sensorRegistered records whether registration worked, and
		// isPaused is cleared so shakes are accepted at once.
		sensorRegistered = false;
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// シェイク操作が有効な場合のみ加速度センサーを登録する
		if (shakeAction == 2 || shakeAction == 3) {
			isPaused = false;
			List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (sensorList.size() > 0) {
				Sensor sensor = sensorList.get(0);
				sensorRegistered = sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_FASTEST);
			}
		}
	}

	@Override
	public final boolean onButtonClicked(int id) {
		boolean result = true;
		
		switch (id) {
		// Clears the completed tasks of the selected list, then reloads the pages and the widgets
		// so they show the change.
		case R.id.menu_header_link:
			taskRepository.clearCompletedTasks(selectedTaskId);
			reloadTasks();
			RefillsApplication.refreshWidgets(getApplicationContext());
			break;
		case R.id.menu_footer_link:
			{
				String[] items = new String[3];
				items[0] = getResources().getString(R.string.task_menu_delete);
				items[1] = getResources().getString(R.string.task_menu_rename);
				items[2] = getResources().getString(R.string.task_menu_share);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TaskListActivity.this).setTitle(
								getResources().getString(
										R.string.task_menu_title));
				// TaskMenuClickListener gets only the position of the tapped item, so the order
				// delete, rename, share must match what it expects.
				builder.setItems(items, new TaskMenuClickListener(this));
				builder.show();
			}
			
			break;
		case R.id.menu_footer_button:
			{
				final Resources res = getResources();
				
				String[] items = new String[3];
				items[0] = res.getString(R.string.task_sort_mode_created_at);
				items[1] = res.getString(R.string.task_sort_nanod);
				items[2] = res.getString(R.string.task_sort_mode_due);
				
				// sortMode 1 to 3 maps to dialog index 0 to 2, and any other value marks the first
				// item. For example, sortMode 3 gives index 2, so the due entry gets the check
				// mark.
				int selectedIndex = this.sortMode - 1;

				if (selectedIndex < 0 || selectedIndex > 2) {
					selectedIndex = 0;
				}

				for (int i = 0; i < items.length; i++) {
					if (i == selectedIndex) {
						items[i] = "\u2714 " + items[i];
					} else {
						// Unchecked entries start with an ideographic space instead of the check
						// mark, so the labels line up.
						items[i] = "\u3000 " + items[i];
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TaskListActivity.this).setTitle(res.getString(
								R.string.task_sort_dialog_title));
				builder.setItems(items, new SortModeClickListener(this));
				builder.show();
			}
			
			break;
		case R.id.menu_back_button:
			selectTask(-1L, true);
			break;
		default:
			result = super.onButtonClicked(id);
			break;
			
		}
		
		return result;
	}
	
	/**
	 * Deletes the list on the current page, so currentPage must be a valid index into tasks; -1
	 * would make get throw.
	 */
	public static void confirmDelete(TaskListActivity activity) {
		TaskList2 task = activity.tasks.get(activity.currentPage);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.task_delete_dialog_title));
		String message = activity.getString(R.string.task_delete_dialog_message, task.taskListName);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.yes, new DeleteTaskClickListener(activity));
		builder.setNegativeButton(R.string.no, null);
		builder.setCancelable(false);
		builder.show();
	}
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_task_list);

		// The index pane may be missing from the layout. indexFragment is then null, and
		// reloadTasks and onChanged skip it.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.indexFragment);
		if(fragment instanceof TaskListIndexFragment) {
			indexFragment = (TaskListIndexFragment) fragment;
		} else {
			indexFragment = null;
		}
		
		placeholderView = findViewById(R.id.main_layout);
		// This listener is removed in onDestroy.
		placeholderView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		super.bindViews();
		findViewById(R.id.headerView).setBackgroundResource(R.drawable.bg_task_list);
		
		findViewById(R.id.actionButton).setOnClickListener(new NewTaskClickListener(this));
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setOnPageChangeListener(this);
		
		final int margin = getResources().getDimensionPixelSize(
				R.dimen.activity_horizontal_margin);
		viewPager.setPageMargin(margin);
		
		// Source 1 selects the Google Tasks store and any other value selects the local store. The
		// repository has to exist before reloadTasks uses it.
		int taskSource = this.settings.getTaskSource();
		if (taskSource == 1) {
			// Googleタスクが選択されている場合
			this.taskRepository = new GoogleTaskStore(this);
		} else {
			this.taskRepository = new RefillsTaskStore(this);
		}

		reloadTasks();

		// 広告を表示
		com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
		if (adView != null) {
			adView.setVisibility(View.VISIBLE);
			com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();
			for (String deviceId : getResources().getStringArray(
					R.array.test_device_ids)) {
			}
			adView.loadAd(builder.build());
		}

		// Import runs only for a MAIN intent whose data string is "refillslite:tasks", with the
		// JSON in EXTRA_TEXT. For example, [{"taskListName":"Shopping"}] inserts one list named
		// Shopping.
		if (getIntent() != null && getIntent().getAction() != null
				&& getIntent().getAction().equals("android.intent.action.MAIN")
				&& getIntent().getDataString() != null
				&& getIntent().getDataString().equals("refillslite:tasks")) {
			Gson gson = new Gson();
			String json = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			Type listType = new TypeToken<List<TaskSnapshot>>(){}.getType();
			
			List<TaskSnapshot> snapshotList = null;
			try {
				snapshotList = gson.fromJson(json, listType);
				// A null or empty result is reported with the same failure dialog as malformed
				// JSON.
				if (snapshotList == null || snapshotList.isEmpty()) {
					throw new Exception();
				}
			} catch (Exception e) {
				new AlertDialog.Builder(this)
				.setTitle(R.string.import_task_dialog_title_failure)
				.setMessage(
						R.string.import_task_dialog_message_failure)
				.setNegativeButton(R.string.import_task_dialog_negative_button_failure, null)
				.show();
				
				return;
			}
			
			// If one insert throws, the rest are skipped, but lists already inserted stay.
			try {
				for (TaskSnapshot snapshot: snapshotList) {
					TaskList2 task = new TaskList2();
					task.taskListName = snapshot.taskListName;
					taskRepository.insertTaskList(task);
				}
			} catch (Exception e) {
				new AlertDialog.Builder(this)
				.setTitle(R.string.import_task_dialog_title_failure)
				.setMessage(
						R.string.import_task_dialog_message_failure)
				.setNegativeButton(R.string.import_task_dialog_negative_button_failure, null)
				.show();
				
				return;
			}
					
			// The pages are reloaded so the imported lists appear before the success dialog shows.
			reloadTasks();

			new AlertDialog.Builder(this)
					.setTitle(R.string.import_task_dialog_title)
					.setMessage(
							R.string.import_task_dialog_message)
					.setNegativeButton(R.string.import_task_dialog_negative_button, null)
					.show();
		}
		
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.task_list, menu);
		return true;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		placeholderView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Sync starts only when the sync service is not already running, so two syncs never
		// overlap from this menu.
		case R.id.action_refresh:
			// リフレッシュ
			if (!CalendarHelper.isServiceRunning(getApplicationContext(),
					GoogleTaskSyncService.class)) {
				startGoogleTaskSync();
			}
			break;
		case R.id.action_settings:
			// アプリ設定
			super.showMenuDialog();
			break;
		case R.id.menu_delete_completed:
			// 完了タスクを削除
			taskRepository.clearCompletedTasks(selectedTaskId);
			reloadTasks();

			// ウィジットを更新
			RefillsApplication.refreshWidgets(getApplicationContext());
			break;
		case R.id.action_all_tasks:
			// すべてのタスクを表示する
			selectTask(-1L, true);
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;

	}

	@Override
	public final boolean onPrepareOptionsMenu(final Menu menu) {

		super.onPrepareOptionsMenu(menu);

		// すべてのタスク表示
		MenuItem allTaskMenu = menu.findItem(R.id.action_all_tasks);
		// ソートモード
		MenuItem sortMode = menu.findItem(R.id.action_sort_mode);
		// 完了タスクを削除
		MenuItem deleteCompleted = menu.findItem(R.id.menu_delete_completed);

		MenuItem sortModeItem = menu.findItem(R.id.menu_sort_mode_created_at);
		MenuItem sortModeCreated = menu
				.findItem(R.id.menu_sort_mode_created_at);
		MenuItem sortModeAscNanod = menu.findItem(R.id.menu_sort_mode_nanod);
		MenuItem sortModeAscDue = menu.findItem(R.id.menu_sort_mode_due);
		// リフレッシュ
		MenuItem refresh = menu.findItem(R.id.action_refresh);

		// On the "all tasks" page, the items that act on a single list are disabled.
		if (currentPage == 0) {
			// すべてのタスクが選択されている場合
			allTaskMenu.setEnabled(false);
			sortMode.setEnabled(false);
			deleteCompleted.setEnabled(false);
			sortModeItem.setEnabled(false);
		} else {
			// すべてのタスク以外の場合
			allTaskMenu.setEnabled(true);
			sortMode.setEnabled(true);
			deleteCompleted.setEnabled(true);
			sortModeItem.setEnabled(true);

			// メニューの選択状態を解除する
			sortModeCreated.setChecked(false);
			sortModeAscNanod.setChecked(false);
			sortModeAscDue.setChecked(false);

			// The check mark follows sortMode 1 to 3. Any other value leaves all three items
			// unchecked.
			switch (this.sortMode) {
			case 1:
				sortModeCreated.setChecked(true);
				break;
			case 2:
				sortModeAscNanod.setChecked(true);
				break;
			case 3:
				sortModeAscDue.setChecked(true);
				break;
			default:
				break;
			}
		}
		
		// Refresh is enabled only for task source 1, the Google task store.
		if (this.settings.getTaskSource() == 1) {
			refresh.setEnabled(true);
		} else {
			refresh.setEnabled(false);
		}

		return true;
	}

	@Override
	public final void onResume() {
		super.onResume();
		// The task source may change in settings while this activity is paused. Swapping the store and
		// reloading keeps the pages in line with the chosen source.
		if (this.taskRepository instanceof RefillsTaskStore
				&& this.settings.getTaskSource() == 1) {
			// 現在のリストとタスクの種類が異なる場合にリストを再度読み込む
			this.taskRepository = new GoogleTaskStore(this);
			reloadTasks();
		} else if (this.taskRepository instanceof GoogleTaskStore
				&& this.settings.getTaskSource() == 0) {
			// 現在のリストとタスクの種類が異なる場合にリストを再度読み込む
			this.taskRepository = new RefillsTaskStore(this);
			reloadTasks();
		}
		this.settings.setLastScreenId(4);
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		if (this.isPaused) {
			return;
		}
		// 加速度を取得する
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// This is the size of the acceleration vector in m/s². At rest gravity alone gives
			// about 9.8, so the limit of 20 needs a sharp shake. For example, values (12, 12, 10)
			// give sqrt(388), about 19.7, which does not trigger.
			double sqrt = Math.sqrt(Math.pow(event.values[0], 2)
					+ Math.pow(event.values[1], 2)
					+ Math.pow(event.values[2], 2));
			if (sqrt > 20) {
				// 振動が大きい場合にイベントを処理する
				switch (this.settings.getDisplayDaysSetting()) {
				case 2:
					if (!CalendarHelper.isServiceRunning(getApplicationContext(), GoogleTaskSyncService.class)) {
						int taskSource = this.settings.getTaskSource();
						if (taskSource == 1) {
							startGoogleTaskSync();
						}
					}
					break;
				case 3:
					if (currentPage == 0) {
						showAddTaskDialog();
					} else {
						EditorActivity.launchNewTask(TaskListActivity.this, System.currentTimeMillis(),
								selectedTaskId);
					}
					break;
				}

				// Every shake over the limit sets isPaused, which blocks further shakes for 1000
				// ms until the posted Runnable clears it.
				this.isPaused = true;
				// 1秒後に再びシェイクを受け付ける
				placeholderView.postDelayed(new Runnable() {
					@Override
					public void run() {
						isPaused = false;
					}
				}, 1000);
			}
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
		RefillsApplication app = (RefillsApplication) getApplication();
		app.notifyActivityStarted(TaskListActivity.this);
	}

	@Override
	public final void onTaskSelected(long taskid) {
		// インデックスペインが選択された場合
		selectTask(taskid, true);
	}

	@Override
	public final void onPageSelected(int page) {
		// 単一フラグメントのページが選択された場合
		if (this.currentPage != page) {
			this.currentPage = page;
			this.selectedTaskId = this.tasks.get(this.currentPage).taskListId;
			this.settings.setLastTaskListId(this.selectedTaskId);
		}
	}

	@Override
	public final void onChanged() {
		// After a page reports a change, the task count is reloaded, the index adapter is redrawn,
		// and a completion broadcast goes out.
		if (this.taskIconView != null) {
			this.taskIconView.loadCount();
		}
		if (this.indexFragment != null) {
			// インデックスフラグメントを更新する
			if (this.indexFragment.listView != null) {
				// リストビューの更新
				ListAdapter adapter = this.indexFragment.listView
						.getAdapter();
				if (adapter instanceof TaskListIndexFragment.TaskAdapter) {
					((TaskListIndexFragment.TaskAdapter) adapter)
							.notifyDataSetChanged();
				}
			}
		}
		
		sendBroadcast(new Intent("jp.co.gartalin.refills.task.TaskListFragment.ACTION_TASK_COMPLETED"));
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		// NOP
	}

	@Override
	public final void onOrderChanged() {
		// The lists are reloaded after a drag reorder, so the pages follow the new order.
		reloadTasks();
	}

	@Override
	public final void onOptionMenuSelected() {
		// NOP
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// NOP
	}
}
