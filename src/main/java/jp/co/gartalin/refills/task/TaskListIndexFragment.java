/*
 * Fragment showing every task list from the chosen store in a list view with drag sorting off.
 * onCreate picks the store from the task source setting, and onCreateView inflates the layout and
 * finds the list. TaskLoadTask clears the adapter, reads all lists in the background while locked
 * on the activity, then installs a TaskAdapter. The adapter draws each list's name with the theme
 * size and typeface and, depending on the count mode, a count queried from the store for each row.
 * onDestroyView unbinds drawables and drops the adapter.
 */
package jp.co.gartalin.refills.task;

import store.TaskRepository;
import app.ui.GoogleTaskStore;
import app.ui.RefillsTaskStore;
import app.ui.TaskList2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;
import jp.co.gartalin.refills.ThemeLoader;
import jp.co.gartalin.refills.task.view.TaskListDragnDropListView;

/**
 * タスクリスト一覧画面
 */
public class TaskListIndexFragment extends Fragment {

	/**
	 * UI部品にあたるルートビュー
	 */
	public View rootView = null;

	/**
	 * タスクリスト一覧
	 */
	public TaskListDragnDropListView listView = null;

	/**
	 * 設定
	 */
	public AppSettings settings = null;

	/**
	 * データアクセスオブジェクト
	 */
	public TaskRepository taskStore;

	/**
	 * タスクリストの読み込み
	 */
	public TaskLoadTask loader = null;

	/**
	 * Source 1 selects GoogleTaskStore and any other value RefillsTaskStore; taskStore has to be
	 * set here because both the loader and getView query it.
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FragmentActivity activity = getActivity();
		final Context context = activity.getApplicationContext();
		settings = AppSettings.getInstance(context);
		final int taskSource = settings.getTaskSource();
		// 選択中のカタログに応じてデータアクセスを切り替える
		if (taskSource == 1) {
			taskStore = new GoogleTaskStore(getActivity());
		}
		else {
			taskStore = new RefillsTaskStore(getActivity());
		}
	}

	/**
	 * Sorting is switched off right after inflation, so listView is ready before any loader sets
	 * an adapter on it.
	 */
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.task_list_index, container, false);
		listView = (TaskListDragnDropListView) rootView.findViewById(R.id.task_list_index);
		listView.setEnabledSort(false);
		return rootView;
	}

	/**
	 * タスクを読み込んでアダプターに割り当てる
	 */
	public final class TaskLoadTask extends AsyncTask<Void, Void, List<TaskList2>> {

		/**
		 * Clearing the adapter first leaves the list empty while loading runs.
		 */
		@Override
		public final void onPreExecute() {
			listView.setAdapter(null);
		}

		/**
		 * Returns null when the fragment is detached, which onPostExecute treats as nothing to
		 * show; the store read is synchronized on the activity so it cannot overlap other code
		 * locking the same object.
		 */
		@Override
		public final List<TaskList2> doInBackground(final Void... noUse) {
			List<TaskList2> data = new ArrayList<TaskList2>();
			final FragmentActivity activity = getActivity();
			if (activity == null) {
				return null;
			}
			synchronized (activity) {
				final List<TaskList2> lists = taskStore.getAllTaskLists();
				data = lists;
			}
			data.size();
			return data;
		}

		/**
		 * The activity is checked again because the fragment may have detached while loading ran.
		 */
		@Override
		public final void onPostExecute(final List<TaskList2> result) {
			final FragmentActivity activity = getActivity();
			if (activity != null && result != null) {
				final TaskAdapter taskList = new TaskAdapter(activity, result);
				listView.setAdapter(taskList);
			}
		}

	}

	/**
	 * ListView用の保持オブジェクト
	 */
	public static final class TaskViewHolder {
		/**
		 * Views looked up once per inflated row and stored as its tag, so recycled rows skip
		 * findViewById.
		 */
		public TextView subtitleView = null;
		public TextView detailView = null;
		public LinearLayout container = null;
		public TextView titleView = null;
		public TextView countView = null;
	}

	/**
	 * タスクリスト用のアダプター
	 */
	public final class TaskAdapter extends ArrayAdapter<TaskList2>
		implements TaskListDragnDropListView.SortableAdapter {

		/**
		 * 件数表示　1＝未完了　2＝期限　それ以外＝表示なし
		 */
		public int countMode = 0;
		/**
		 * タスクリスト本文表示用のテーマ文字サイズ
		 */
		public float textSize = 0;
		/**
		 * カテゴリ表示用のテーマ書体
		 */
		public Typeface typeface = null;
		/**
		 * Style from the theme's task design, applied together with typeface to both title and
		 * count.
		 */
		public int typefaceStyle = 0;

		/**
		 * テーマを反映させながらリストとアダプターを登録
		 * @param context アクティビティ
		 * @param items リスト一覧
		 */
		public TaskAdapter(final FragmentActivity context, final List<TaskList2> items) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(context, 0, items);
			// Count mode, text size and typeface are read once here, so settings changed later
			// show only after a new adapter is built; the text size is asked of settings with the
			// theme's task font size passed in.
			countMode = settings.getTaskCountMode();

			final Context appContext = getActivity().getApplicationContext();
			final ThemeLoader theme = ThemeLoader.getInstance(appContext);
			final ThemeLoader.TaskDesign d = theme.taskDesign;
			textSize = settings.getTaskTextSize(d.task.fontSize);
			typeface = settings.getSecondaryTypeface();
			typefaceStyle = d.task.typeStyle;
		}

		/**
		 * Positions reported by the drag-and-drop list; both stay -1 until a drag reports one.
		 */
		public int draggedPosition = -1;
		public int dropPosition = -1;

		@Override
		public void onDragStarted(final int position) {
			// Redraws only when the position actually changes, so repeated events for the same row
			// cost nothing.
			if (draggedPosition != position) {
				draggedPosition = position;
				notifyDataSetChanged();
			}
		}

		@Override
		public void onDragMoved(final int position) {
			if (dropPosition != position) {
				dropPosition = position;
				notifyDataSetChanged();
			}
		}

		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			View view = convertView;
			TaskViewHolder holder = null;
			// Subtitle and detail are hidden once when the row is first inflated; recycled rows
			// keep that state.
			if (view == null) {
				holder = new TaskViewHolder();
    			view = View.inflate(getContext(), R.layout.list_custom, null);
				holder.subtitleView = (TextView) view.findViewById(R.id.subtitle);
				holder.detailView = (TextView) view.findViewById(R.id.detail_counts);
				holder.container = (LinearLayout) view.findViewById(R.id.container);
				holder.titleView = (TextView) view.findViewById(R.id.title);
		        holder.countView = (TextView) view.findViewById(R.id.item_counts);
		        view.setTag(holder);

				// サブタイトルと詳細は使わない
				holder.subtitleView.setVisibility(View.GONE);
				holder.detailView.setVisibility(View.GONE);
				holder.container.setVisibility(View.VISIBLE);
			}
			else {
				// 保持オブジェクトを再利用する
				holder = (TaskViewHolder) view.getTag();
			}

			final TaskList2 taskList = getItem(position);
			holder.titleView.setText(taskList.taskListName);
			holder.titleView.setTextSize(textSize);
	        holder.titleView.setTypeface(typeface, typefaceStyle);

	        // count stays 0 when counts are off, so the hidden view still gets text; e.g. mode 1
	        // shows incomplete tasks, mode 2 due tasks, any other mode hides the view.
	        int count = 0;
	        if (countMode == 1) {
	        	holder.countView.setVisibility(View.VISIBLE);
	        	// 未完了タスクの件数
	        	count = taskStore.countIncompleteTasks(taskList.taskListId);
	        }
	        else if (countMode == 2) {
	        	holder.countView.setVisibility(View.VISIBLE);
	        	// 期限タスクの件数
	        	count  = taskStore.countDueTasks(taskList.taskListId);
	        }
	        else {
	        	holder.countView.setVisibility(View.GONE);
	        }
	        holder.countView.setText(String.valueOf(count));
	        holder.countView.setTextSize(textSize);
	        holder.countView.setTypeface(typeface, typefaceStyle);

			return view;
		}
	}

	/**
	 * The root's drawables are unbound and the adapter cleared so that rows no longer hold
	 * references once the view is gone.
	 */
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		RefillsApplication.unbindDrawables(getView());
		listView.setAdapter(null);
	}

}
