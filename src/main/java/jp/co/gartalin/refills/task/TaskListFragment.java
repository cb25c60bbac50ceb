/*
 * Shows either every task list (id -1) or the tasks of one list, inside a themed page whose
 * geometry comes from a ThemeLoader. newInstance stores the settings as arguments; onCreateView
 * registers a broadcast receiver, and onActivityCreated picks the task store and hooks global
 * layout. Each layout pass with a new root size restyles the views from the theme, then calls
 * loadTasks. loadTasks cancels any running AsyncTask and starts a new one, which clears the list,
 * queries the store while holding the activity's monitor, and sets an adapter. Broadcasts that
 * arrive while the fragment is paused set pending flags, and onResume acts on them.
 */
package jp.co.gartalin.refills.task;

import app.ui.GoogleTaskStore;
import app.ui.RefillsTaskStore;
import app.ui.Task2;
import app.ui.TaskList2;
import compat.ReceiverCompat;
import store.TaskRepository;
import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.ThemeLoader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.gartalin.refills.task.view.TaskListDragnDropListView;

/**
 * Also acts as the listener for root layout passes, to notice size changes, and for list
 * scrolling, to update the header date and the scroll buttons.
 */
public class TaskListFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener, AbsListView.OnScrollListener {

	/**
	 * The host activity implements this to hear about checkbox edits; onAttach picks it up, and
	 * otherwise it stays null.
	 */
	public interface OnChangeListener {
		public abstract void onChanged();
	}

	/**
	 * A new instance is made each time a row is bound, so the listener targets the task the
	 * recycled row currently shows.
	 */
	public final class CheckBoxClickListener implements View.OnClickListener {
		public final CheckBox checkBox;
		public final Task2 item;
		public CheckBoxClickListener(final CheckBox checkBox, final Task2 item) {
			this.checkBox = checkBox;
			this.item = item;
		}
		
		@Override
		public void onClick(View v) {
			// The box has already toggled when onClick runs, so its state is copied into the task
			// and persisted before the host is notified.
			item.completed = checkBox.isChecked();
			taskSource.saveTask(item);
			if (listener != null) listener.onChanged();
		}
	}

	/**
	 * Fills the list with every task list; loadTasks uses it when taskListId is -1.
	 */
	public final class LoadAllTasksTask extends AsyncTask<Void, Void, List<TaskList2>> {

		public LoadAllTasksTask() {
		}

		@Override
		protected List<TaskList2> doInBackground(Void... params) {
			ArrayList<TaskList2> result = new ArrayList<TaskList2>();
			FragmentActivity activity = getActivity();
			// Returns null when the fragment is detached; onPostExecute treats that as nothing to
			// show and only hides the progress bar.
			if (activity == null) return null;
			// Holds the activity's monitor during the query, so it is serialized with any other
			// block that locks the same activity.
			synchronized (activity) {
				result = taskSource.getAllTaskLists();
			}
			result.size();
			return result;
		}
		@Override
		protected void onPostExecute(List<TaskList2> result) {
			TaskListFragment fragment = TaskListFragment.this;
			FragmentActivity activity = fragment.getActivity();
			if (activity != null && result != null) {
				TaskAdapter adapter = fragment.new TaskAdapter(activity, result);
				listView.setAdapter(adapter);
			}
			// The progress bar is hidden even when the result was dropped.
			progressBar.setVisibility(View.INVISIBLE);
		}
		/**
		 * Runs on the UI thread before the query: it sets the header title, hides the date and
		 * clears the old adapter, so stale rows are not shown during loading.
		 */
		@Override
		protected void onPreExecute() {
			titleView.setText(getString(R.string.category_all));
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			titleView.setTextColor(textColor);
			dateView.setVisibility(View.GONE);
			listView.setAdapter(null);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads the tasks of one list by id, filter condition and sort order; order 1 is the date
	 * order that turns on date labels.
	 */
	public final class LoadTasksTask extends AsyncTask<Void, Void, List<Task2>> {
		public final long taskId;
		public final int condition;
		public final int order;
		public LoadTasksTask(final long taskId, final int condition, final int order) {
			this.taskId = taskId;
			this.condition = condition;
			this.order = order;
		}
		
		@Override
		protected List<Task2> doInBackground(Void... params) {
			ArrayList<Task2> result = new ArrayList<Task2>();
			FragmentActivity activity = getActivity();
			if (activity == null) return null;
			synchronized (activity) {
				result = taskSource.getTasks(taskId, condition, order);
			}
			result.size();
			return result;
		}
		@Override
		protected void onPostExecute(List<Task2> result) {
			final TaskListFragment fragment = TaskListFragment.this;
			FragmentActivity activity = fragment.getActivity();
			if (activity != null && result != null) {
				// Example: order 1 shows the header date view and makes rows print due dates at
				// group starts; any other order hides both.
				boolean isDsplayDate = (order == 1);
				if (isDsplayDate)
					dateView.setVisibility(View.VISIBLE);
				else
					dateView.setVisibility(View.GONE);
				PreviewAdapter adapter = fragment.new PreviewAdapter(activity, result, isDsplayDate);
				listView.setAdapter(adapter);
			}
			progressBar.setVisibility(View.INVISIBLE);
		}
		/**
		 * Reads the list name on the UI thread so the header is titled before the background query
		 * starts.
		 */
		@Override
		protected void onPreExecute() {
			TaskList2 cat = taskSource.getTaskList(taskId);
			titleView.setText(cat.taskListName);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			titleView.setTextColor(textColor);
			dateView.setVisibility(View.GONE);
			listView.setAdapter(null);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Task-row adapter; the drag-and-drop list view calls the drag methods, and dropPosition
	 * decides which row shows a drop indicator.
	 */
	public final class PreviewAdapter extends ArrayAdapter<Task2> implements TaskListDragnDropListView.SortableAdapter {
		public final boolean isDsplayDate;
		public int dragPosition = -1;
		public int dropPosition = -1;
		public PreviewAdapter(FragmentActivity context, List<Task2> objects, boolean isDsplayDate) {
			super(context, 0, objects);
			this.isDsplayDate = isDsplayDate;
		}
		
		/**
		 * Skips redundant redraws: the list is only invalidated when the position actually
		 * changes.
		 */
		@Override
		public void onDragStarted(final int position) {
			if (dragPosition == position) return;
			dragPosition = position;
			notifyDataSetChanged();
		}
		@Override
		public void onDragMoved(final int position) {
			if (dropPosition == position) return;
			dropPosition = position;
			notifyDataSetChanged();
		}
		/**
		 * View-holder pattern: a new row is inflated and its children cached in the tag once, and
		 * recycled rows reuse that holder.
		 */
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View v = convertView;
			PreviewViewHolder holder = null;
			if (v == null) {
				v = View.inflate(getContext(), R.layout.task_detail_item1, null);
				holder = new PreviewViewHolder();
				holder.topIndicator = (TextView)v.findViewById(R.id.task_detail_top_indicator);
				holder.bottomIndicator = (TextView)v.findViewById(R.id.task_detail_bottom_indicator);
				holder.dateView = (TextView) v.findViewById(R.id.task_date);
				holder.rowLayout = (LinearLayout)v.findViewById(R.id.task_detail_row_layout);
				holder.checkBox = (CheckBox) v.findViewById(R.id.task_check);
				holder.nameView = (TextView) v.findViewById(R.id.task_detail_name);
				holder.iconView = (ImageView) v.findViewById(R.id.note);
				v.setTag(holder);
			} else {
				holder = (PreviewViewHolder)v.getTag();
			}
			Task2 item = getItem(position);
			// In multi-window mode the name is measured at the item text size; if it is at least
			// as tall as a row, the shared rowHeight becomes twice that height. Example: rowHeight
			// 40 and measured 45 give rowHeight 90 for this row and every later one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getActivity().isInMultiWindowMode()) {
				holder.nameView.setTextSize(itemTextSize);
				holder.nameView.measure(android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED), android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
				itemHeight = holder.nameView.getMeasuredHeight();
				if (itemHeight >= rowHeight)
					rowHeight = itemHeight * 2;
			}

			// The indicators and the row share one height, so a shown indicator takes exactly one
			// row's space.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
			holder.topIndicator.setLayoutParams(layoutParams);
			holder.bottomIndicator.setLayoutParams(layoutParams);
			holder.rowLayout.setLayoutParams(layoutParams);
			if (isDsplayDate) {
				if (item.hasDueDate) {
					DateFormat dateFormat;
					// The full date style of the default locale is formatted in GMT rather than
					// the device zone, so the shown day is the GMT day of the stored millisecond
					// value.
					dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
					dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					Date date = new Date(item.dueDate);
					String dateText = dateFormat.format(date);
					holder.dateView.setText(dateText);
				} else {
					holder.dateView.setText(R.string.no_deadline);
				}
				// Date labels act as group headers. The first row never shows one, since the
				// header date view covers it, and later rows show it only when the raw dueDate
				// differs from the previous row's. Example: values A, A, B put a label only on the
				// third row.
				if (position == 0) {
					holder.dateView.setVisibility(View.GONE);
				} else {
					Task2 prevItem = getItem(position - 1);
					if (item.dueDate == prevItem.dueDate) {
						holder.dateView.setVisibility(View.GONE);
					} else {
						holder.dateView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				holder.dateView.setVisibility(View.GONE);
			}
			holder.dateView.setTypeface(typeface);
			holder.checkBox.setChecked(item.completed);
			// A new listener per bind ties the checkbox to this row's task, not the task the
			// recycled view held before.
			holder.checkBox.setOnClickListener(new CheckBoxClickListener(holder.checkBox, item));
			holder.nameView.setText(item.title);
			holder.nameView.setTextSize(itemTextSize);
			// Task names use dateColor, a fixed resource color, not the theme's title color.
			holder.nameView.setTextColor(dateColor);
			holder.nameView.setTypeface(boldTypeface);
			if (TextUtils.isEmpty(item.notes)) {
				holder.iconView.setVisibility(View.GONE);
			} else {
				holder.iconView.setVisibility(View.VISIBLE);
			}
			// Both indicators are reset first because recycled rows may still show one from an
			// earlier bind.
			holder.topIndicator.setVisibility(View.GONE);
			holder.bottomIndicator.setVisibility(View.GONE);
			// dropPosition equal to getCount() means a drop after the last row, drawn as the last
			// row's bottom indicator. Example: with 5 items and dropPosition 5, row 4 shows its
			// bottom indicator.
			if (position == dropPosition) {
				holder.topIndicator.setVisibility(View.VISIBLE);
			} else if (position == getCount() - 1 && dropPosition == getCount()) {
				holder.bottomIndicator.setVisibility(View.VISIBLE);
			}
			return v;
		}
	}

	/**
	 * Adapter for task-list rows, showing each list's name and an optional per-list task count.
	 */
	public final class TaskAdapter extends ArrayAdapter<TaskList2> implements TaskListDragnDropListView.SortableAdapter {
		public int countMode = 0;
		public int dragPosition = -1;
		public int dropPosition = -1;
		

		public TaskAdapter(FragmentActivity context, List<TaskList2> objects) {
			super(context, 0, objects);
			// The count mode is read once per adapter: 1 shows incomplete tasks, 2 shows due tasks,
			// anything else hides the count.
			countMode = settings.getTaskCountMode();
		}
		
		@Override
		public void onDragStarted(final int position) {
			if (dragPosition == position) return;
			dragPosition = position;
			notifyDataSetChanged();
		}
		@Override
		public void onDragMoved(final int position) {
			if (dropPosition == position) return;
			dropPosition = position;
			notifyDataSetChanged();
		}
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View v = convertView;
			TaskViewHolder holder = null;
			if (v == null) {
				v = View.inflate(getContext(), R.layout.task_row, null);
				holder = new TaskViewHolder();
				holder.topIndicator = (TextView)v.findViewById(R.id.top_indicator);
				holder.bottomIndicator = (TextView)v.findViewById(R.id.bottom_indicator);
				holder.rowLayout = (LinearLayout)v.findViewById(R.id.task_row_layout);
				holder.nameView = (TextView) v.findViewById(R.id.task_name);
				holder.countView = (TextView) v.findViewById(R.id.task_count);
				v.setTag(holder);
			} else {
				holder = (TaskViewHolder)v.getTag();
			}
			TaskList2 item = getItem(position);
			
			// Same multi-window height adjustment as in the task-row adapter, sharing the
			// fragment's rowHeight.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getActivity().isInMultiWindowMode()) {
				holder.nameView.setTextSize(itemTextSize);
				holder.nameView.measure(android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED), android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
				itemHeight = holder.nameView.getMeasuredHeight();
				if (itemHeight >= rowHeight)
					rowHeight = itemHeight * 2;
			}
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
			holder.topIndicator.setLayoutParams(layoutParams);
			holder.bottomIndicator.setLayoutParams(layoutParams);
			holder.rowLayout.setLayoutParams(layoutParams);
			holder.nameView.setText(item.taskListName);
			holder.nameView.setTextSize(itemTextSize);
			holder.nameView.setTextColor(textColor);
			holder.nameView.setTypeface(boldTypeface);
			// count stays 0 when hidden, and the text is still set, so a recycled row never keeps
			// an old number.
			int count = 0;
			if (countMode == 1) {
				holder.countView.setVisibility(View.VISIBLE);
				// Counts are queried from the store on the UI thread each time a row is bound, so
				// scrolling repeats these queries.
				count = taskSource.countIncompleteTasks(item.taskListId);
			} else if (countMode == 2) {
				holder.countView.setVisibility(View.VISIBLE);
				count = taskSource.countDueTasks(item.taskListId);
			} else {
				holder.countView.setVisibility(View.GONE);
			}
			holder.countView.setText(String.valueOf(count));
			holder.countView.setTextSize(itemTextSize);
			holder.countView.setTypeface(boldTypeface);
			holder.topIndicator.setVisibility(View.GONE);
			holder.bottomIndicator.setVisibility(View.GONE);
			if (position == dropPosition) {
				holder.topIndicator.setVisibility(View.VISIBLE);
			} else if (position == getCount() - 1 && dropPosition == getCount()) {
				holder.bottomIndicator.setVisibility(View.VISIBLE);
			}
			return v;
		}
	}
	/**
	 * Redraw and forced reload act at once when the fragment is resumed and otherwise set a
	 * pending flag for onResume.
	 */
	public final class TaskBroadcastReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			final String action_recv = intent.getAction();
			final String action_watch = intent.getAction();
			// Clearing the cached size and theme makes onGlobalLayout treat the layout as new, so
			// it restyles the views and reloads; that reload also covers any pending reload.
			if (TaskListFragment.ACTION_REDRAW.equals(action_watch)) {
				if (!TaskListFragment.this.isResumed()) {
					redrawPending = true;
					return;
				}
				TaskListFragment.this.viewWidth = 0;
				TaskListFragment.this.viewHeight = 0;
				TaskListFragment.this.layoutConfig = null;
				onGlobalLayout();
				redrawPending = false;
				reloadPending = false;
			} else if (TaskListFragment.ACTION_RELOAD_TASK_FORCE.equals(action_watch)) {
				if (!TaskListFragment.this.isResumed()) {
					reloadPending = true;
					return;
				}
				loadTasks();
				reloadPending = false;
			} else if (TaskListFragment.ACTION_RELOAD_TASK.equals(action_watch)) {
				// A plain reload only marks the data stale; the list reloads at the next onResume.
				reloadPending = true;
			} else if (TaskListFragment.ACTION_TASK_COMPLETED.equals(action_watch)) {
				// Completion only rebinds task-list rows so their counts refresh; a task-row
				// adapter is left unchanged.
				if (listView != null) {
					ListAdapter adapter = (ListAdapter) listView.getAdapter();
					if (adapter instanceof TaskAdapter) {
						((TaskAdapter) adapter).notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Cached child views of a task row, stored in the row's tag.
	 */
	public static final class PreviewViewHolder {
		public TextView topIndicator = null;
		public TextView bottomIndicator = null;
		public TextView dateView = null;
		public LinearLayout rowLayout = null;
		public CheckBox checkBox = null;
		public TextView nameView = null;
		public ImageView iconView = null;
	}

	/**
	 * Cached child views of a task-list row, stored in the row's tag.
	 */
	public static final class TaskViewHolder {
		public TextView topIndicator = null;
		public TextView bottomIndicator = null;
		public LinearLayout rowLayout = null;
		public TextView nameView = null;
		public TextView countView = null;
	}

	/**
	 * The receiver's filter is built from these actions, so senders must broadcast these exact
	 * strings.
	 */
	private static final String ACTION_REDRAW = "jp.co.gartalin.refills.task.TaskListFragment.ACTION_REDRAW";

	private static final String ACTION_RELOAD_TASK = "jp.co.gartalin.refills.task.TaskListFragment.ACTION_RELOAD_TASK";

	private static final String ACTION_RELOAD_TASK_FORCE = "jp.co.gartalin.refills.task.TaskListFragment.ACTION_RELOAD_TASK_FORCE";

	private static final String ACTION_TASK_COMPLETED = "jp.co.gartalin.refills.task.TaskListFragment.ACTION_TASK_COMPLETED";

	/**
	 * Argument keys written by newInstance and read back by loadArguments.
	 */
	public static final String FRAGMENT_ARGS_PREVIEW_ID = "fragment_args_preview_id";

	public static final String FRAGMENT_ARGS_PREVIEW_MODE = "fragment_args_preview_mode";

	public static final String FRAGMENT_ARGS_TASKLIST_ID = "fragment_args_task_list_id";

	public static final String FRAGMENT_ARGS_CONDITION = "fragment_args_condition";

	public static final String FRAGMENT_ARGS_ORDER = "fragment_args_order";

	/**
	 * Volatile because the receiver sets them; each is cleared once onResume or the receiver has
	 * acted on it.
	 */
	public volatile boolean redrawPending = false;
	public volatile boolean reloadPending = false;
	
	/**
	 * All settings go into the arguments bundle, so they survive fragment re-creation and are read
	 * again by loadArguments.
	 */
	public static TaskListFragment newInstance(final long taskListId, final int condition, final int order,  final boolean previewMode, final int previewId) {
		TaskListFragment fragment = new TaskListFragment();

		Bundle args = new Bundle();
		args.putLong(FRAGMENT_ARGS_TASKLIST_ID, taskListId);
		args.putInt(FRAGMENT_ARGS_CONDITION, condition);
		args.putInt(FRAGMENT_ARGS_ORDER, order);
		args.putBoolean(FRAGMENT_ARGS_PREVIEW_MODE, previewMode);
		args.putInt(FRAGMENT_ARGS_PREVIEW_ID, previewId);
		fragment.setArguments(args);

		return fragment;
	}


	/**
	 * Special ids: -1 shows all task lists and -2 shows the first list; -2 is also the fallback
	 * when there are no arguments.
	 */
	public long taskListId = -2;
	public int condition = -1;
	public int order = -1; // 1 - date order
	public boolean previewMode;
	public int previewId;
	
	public OnChangeListener listener;
	public TaskRepository taskSource;
	public AppSettings settings = null;
	public ThemeLoader layoutConfig = null;

	public View rootView = null;
	public TextView titleView = null;
	public LinearLayout headerLayout = null;
	public TextView dateView = null;
	public TaskListDragnDropListView listView = null;
	public Button scrollTopButton = null;
	public Button scrollBottomButton = null;
	public ProgressBar progressBar = null;
	/**
	 * Last measured root size; 0 means no layout yet, and loadTasks does nothing until it is set.
	 */
	public int viewWidth = 0;
	public int viewHeight = 0;
	public int itemHeight = 0;
	public Typeface typeface = null;
	public Typeface boldTypeface = null;
	/**
	 * Pixel height of one row, from the theme's task area divided by the rows-per-page setting,
	 * and possibly raised in multi-window mode.
	 */
	public int rowHeight = 0;
	public float textSize = 0;
	public int textColor = 0;
	public float itemTextSize = 0;
	public int dateColor = 0;

	public LoadAllTasksTask loadAllTask = null;
	public LoadTasksTask loadTask = null;


	/**
	 * Registered in onCreateView and unregistered in onDestroyView, so it is tied to the lifetime
	 * of the view.
	 */
	public final TaskBroadcastReceiver actionReceiver = new TaskBroadcastReceiver();


	/**
	 * Walks the view tree depth-first and drops the image and background drawables of each view,
	 * so the views stop holding them.
	 */
	public final void clearDrawables(final View v) {
		if (v != null) {
			if (v instanceof ImageButton) {
				((ImageButton) v).setImageDrawable(null);
			} else if (v instanceof ImageView) {
				((ImageView) v).setImageDrawable(null);
			}
			v.setBackgroundDrawable(null);

			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				int count = vg.getChildCount();
				for (int i = 0; i < count; i++) {
					clearDrawables(vg.getChildAt(i));
				}
			}
		}
	}

	/**
	 * Re-reads the arguments on each call; with no arguments it falls back to list -2, condition
	 * 0, order 2, no preview and preview id 0.
	 */
	public final void loadArguments() {
		taskListId = getArguments() != null ? getArguments().getLong(FRAGMENT_ARGS_TASKLIST_ID) : -2;
		condition = getArguments() != null ? getArguments().getInt(FRAGMENT_ARGS_CONDITION) : 0;
		order = getArguments() != null ? getArguments().getInt(FRAGMENT_ARGS_ORDER) : 2;
		previewMode = getArguments() != null ? getArguments().getBoolean(FRAGMENT_ARGS_PREVIEW_MODE) : false;
		previewId = getArguments() != null ? getArguments().getInt(FRAGMENT_ARGS_PREVIEW_ID) : 0;
	}

	/**
	 * Cancelling with interruption stops a running load from delivering its result, so an older
	 * load cannot replace the adapter of a newer one.
	 */
	public final void loadTasks() {
		// Loads wait for the first sized layout, because the async tasks use views that
		// onGlobalLayout looks up.
		if (viewWidth == 0 || viewHeight == 0) return;

		if (loadAllTask != null && loadAllTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadAllTask.cancel(true);
		}
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
		// -1 lists all task lists, -2 shows the first task list
		if (taskListId == -1L) {
			loadAllTask = new LoadAllTasksTask();
			loadAllTask.execute();
		} else if (taskListId == -2L) {
			// The -2 case reads every list on the UI thread and loads the first one; with no lists
			// nothing loads and the progress bar is left as it was.
			ArrayList<TaskList2> taskLists = taskSource.getAllTaskLists();
			if (taskLists.size() > 0) {
				long id = taskLists.get(0).taskListId;
				loadTask = new LoadTasksTask(id, condition, order);
				loadTask.execute();
			}
		} else {
			loadTask = new LoadTasksTask(taskListId, condition, order);
			loadTask.execute();
		}
	}

	/**
	 * Clears the cached size and theme so the first layout with a nonzero size counts as a change;
	 * the layout callback runs later on the UI thread, after taskSource is set below.
	 */
	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		settings = AppSettings.getInstance(getActivity().getApplicationContext());
		View view = getView();
		viewHeight = viewWidth = 0;
		layoutConfig = null;
		view.getViewTreeObserver().addOnGlobalLayoutListener(this);
		loadArguments();
		// Task source 1 selects the Google store. Any other value uses the local store.
		if (settings.getTaskSource() == 1) {
			taskSource = new GoogleTaskStore(getActivity());
		} else {
			taskSource = new RefillsTaskStore(getActivity());
		}
	}

	/**
	 * The host becomes the change listener only if it implements OnChangeListener; otherwise
	 * checkbox edits are saved without notification.
	 */
	@Override
	public final void onAttach(final Activity activity) {
		super.onAttach(activity);
		listener = null;
		if (activity instanceof OnChangeListener) {
			listener = (OnChangeListener) activity;
		}
	}

	/**
	 * Clears pending flags from any earlier view, registers the action receiver on the activity,
	 * and inflates the layout without attaching it to the container.
	 */
	@SuppressLint("UnspecifiedRegisterReceiverFlag")
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		redrawPending = false;
		reloadPending = false;

		final IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REDRAW);
		filter.addAction(ACTION_RELOAD_TASK_FORCE);
		filter.addAction(ACTION_RELOAD_TASK);
		filter.addAction(ACTION_TASK_COMPLETED);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ReceiverCompat.registerReceiver(getActivity(), this.actionReceiver, filter);
		} else {
			getActivity().registerReceiver(this.actionReceiver, filter);
		}

		rootView = inflater.inflate(R.layout.task_list1, container, false);
		return rootView;
	}
	/**
	 * Undoes the setup: it strips drawables, removes the layout listener and unregisters the
	 * receiver, all of which need the view and the activity still present.
	 */
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		clearDrawables(getView());
		getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
		getActivity().unregisterReceiver(this.actionReceiver);
	}


	/**
	 * Runs on each layout pass and from the redraw paths, and does work only when the root size
	 * differs from the cached one. It then obtains the theme for the selected or previewed
	 * catalog, restyles the views if the theme object changed, and reloads tasks.
	 */
	@Override
	public final void onGlobalLayout() {
		View view = getView();
		int width;
		int height;
		if (view != null) {
			width = view.getWidth();
			height = view.getHeight();
		} else {
			width = viewWidth;
			height = viewHeight;
		}
		loadArguments();
		if (viewWidth != width || viewHeight != height) {
			int catalogId;
			String name;
			viewWidth = width;
			viewHeight = height;
			// Preview mode uses the saved catalog named by the preview id instead of the user's
			// selected catalog.
			if (previewMode) {
				catalogId = previewId;
				name = (String) settings.getSavedCatalogs(getActivity()).get(catalogId);
			} else {
				catalogId = settings.getSelectedCatalogId(getActivity());
				name = settings.getSelectedCatalogPackage(getActivity());
			}
			Context context = getActivity();
			Configuration config = context.getResources().getConfiguration();
			int screenSize = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
			ThemeLoader layout = ThemeLoader.obtain(context, catalogId, name, viewWidth, viewHeight, screenSize, config.orientation);
			// Compared by reference: when the same theme object comes back, only the reload below
			// runs.
			if (layout != layoutConfig) {
				layoutConfig = layout;
				ThemeLoader.TaskDesign taskConf = layout.taskDesign;

				typeface = settings.getPrimaryTypeface();
				boldTypeface = settings.getSecondaryTypeface();

				Drawable bg = null;
				// Preset catalogs take the background from this app's resources and others from
				// the theme package's context; a missing package or resource falls back to the
				// default task background.
				if (AppSettings.isValidPresetIndex(layout.catalogId)) {
					bg = getResources().getDrawable(taskConf.background);
				} else {
					String pack = layout.packageName;
					try {
						context = getActivity().createPackageContext(pack, 2);
						bg = context.getResources().getDrawable(taskConf.background);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						bg = getResources().getDrawable(R.drawable.bg_task_0_1);
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
						bg = getResources().getDrawable(R.drawable.bg_task_0_1);
					}
				}
				rootView.setBackgroundDrawable(bg);

				typeface = settings.getPrimaryTypeface();
				boldTypeface = settings.getSecondaryTypeface();
				textSize = TypedValue.applyDimension(taskConf.title.fontSizeUnit, taskConf.title.fontSize, getResources().getDisplayMetrics());
				textColor = taskConf.title.color;
				itemTextSize = taskConf.task.fontSize;
				itemTextSize = settings.getTaskTextSize(itemTextSize);
				dateColor = getResources().getColor(R.color.note_color_text_date);
				// Example: a task area with top 100 and bottom 699 gives 600 pixels, and
				// rows-per-page setting 3 maps to 9 rows, so each row is 600 / 9 = 66 pixels after
				// integer division.
				rowHeight = taskConf.task.rect.bottom - taskConf.task.rect.top + 1;

				int rows;
				// Settings 0 to 7 map to 6 to 13 rows, and any other value gives 14.
				switch (settings.getTaskRowsPerPage()) {
					case 7: {
						rows = 13;
						break;
					}
					case 6: {
						rows = 12;
						break;
					}
					case 5: {
						rows = 11;
						break;
					}
					case 4: {
						rows = 10;
						break;
					}
					case 3: {
						rows = 9;
						break;
					}
					case 2: {
						rows = 8;
						break;
					}
					case 1: {
						rows = 7;
						break;
					}
					case 0: {
						rows = 6;
						break;
					}
					default: {
						rows = 14;
					}
				}
				rowHeight = (rowHeight / rows);
				titleView = (TextView)getView().findViewById(R.id.title);
				headerLayout = (LinearLayout)getView().findViewById(R.id.task_header_layout);
				dateView = (TextView)getView().findViewById(R.id.header_date);
				listView = (TaskListDragnDropListView)getView().findViewById(R.id.task_list);
				scrollTopButton = (Button)getView().findViewById(R.id.to_top);
				scrollBottomButton = (Button)getView().findViewById(R.id.to_bottom);
				progressBar = (ProgressBar)getView().findViewById(R.id.progress_bar);
				// The theme places the title and the task area at absolute coordinates, so these
				// params rely on an AbsoluteLayout parent.
				titleView.setLayoutParams(new AbsoluteLayout.LayoutParams(taskConf.title.rect.width(), taskConf.title.rect.height(), taskConf.title.rect.left, taskConf.title.rect.top));
				titleView.setGravity(taskConf.title.align);
				titleView.setTextSize(taskConf.title.fontSizeUnit, taskConf.title.fontSize);
				titleView.setTypeface(typeface, taskConf.title.typeStyle);
				titleView.setTextColor(taskConf.title.color);
				// This gravity replaces the theme alignment set a few lines above.
				titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				headerLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(taskConf.task.rect.width(), taskConf.task.rect.height(), taskConf.task.rect.left, taskConf.task.rect.top));
				listView.setOnScrollListener(this);
				listView.setPreviewMode(previewMode);
				int buttonWidth = getResources().getDimensionPixelSize(R.dimen.scroll_button_width);
				int buttonHeight = getResources().getDimensionPixelSize(R.dimen.scroll_button_height);
				// The scroll buttons sit at the right edge of the task area, one at its top and
				// one at its bottom, and stay hidden until onScroll finds room to scroll.
				scrollTopButton.setLayoutParams(new AbsoluteLayout.LayoutParams(buttonWidth, buttonHeight, taskConf.task.rect.right - buttonWidth, taskConf.task.rect.top));
				scrollTopButton.setTypeface(typeface);
				scrollTopButton.setVisibility(View.INVISIBLE);
				scrollTopButton.setOnClickListener(new ScrollToTopListener(this));
				scrollBottomButton.setLayoutParams(new AbsoluteLayout.LayoutParams(buttonWidth, buttonHeight, taskConf.task.rect.right - buttonWidth, taskConf.task.rect.bottom - buttonHeight));
				scrollBottomButton.setTypeface(typeface);
				scrollBottomButton.setVisibility(View.INVISIBLE);
				scrollBottomButton.setOnClickListener(new ScrollToBottomListener(this));
			}
			loadTasks();
		}
	}

	/**
	 * Applies work deferred while paused: a redraw also reloads, so it clears the reload flag;
	 * otherwise a pending reload runs alone.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		if (redrawPending) {
			viewHeight = viewWidth = 0;
			layoutConfig = null;
			onGlobalLayout();
			redrawPending = false;
			reloadPending = false;
		}
		if (reloadPending) {
			loadTasks();
			reloadPending = false;
		}
	}

	/**
	 * Keeps the header date on the first visible task's due date and shows each scroll button only
	 * when the list can move that way. Example: with 20 items, first visible 15 and 5 visible, the
	 * list is at its end, so the bottom button hides.
	 */
	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An empty list leaves the header and the buttons as they were.
		if (totalItemCount > 0) {
			Object obj = view.getItemAtPosition(firstVisibleItem);
			if (obj instanceof Task2) {
				Task2 task = (Task2) obj;
				if (task.hasDueDate) {
					DateFormat dateFormat;
					dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
					dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					Date date = new Date(task.dueDate);
					String dateText = dateFormat.format(date);
					dateView.setText(dateText);
				} else {
					dateView.setText(R.string.no_deadline);
				}
			} else {
				// Task-list rows carry no date, so the header date is hidden.
				dateView.setVisibility(View.GONE);
			}
			if (firstVisibleItem == 0) {
				scrollTopButton.setVisibility(View.INVISIBLE);
			} else {
				scrollTopButton.setVisibility(View.VISIBLE);
			}
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				scrollBottomButton.setVisibility(View.INVISIBLE);
			} else {
				scrollBottomButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Required by the scroll listener interface; scroll state changes need no handling here.
	 */
	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
