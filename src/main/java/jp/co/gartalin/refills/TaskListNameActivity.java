/*
 * Shows every task list from the configured repository as a check box and lets the user pick one.
 * The caller's EXTRA_SELECTED_LISTID marks the list that starts checked. Tapping a list checks
 * only that box and returns RESULT_OK with its name and id under the two EXTRA keys. The back
 * button returns RESULT_CANCELED, and the done button is hidden. On SDK 34 and above, the decor
 * view is padded by the system window insets through InsetsListener.
 */
package jp.co.gartalin.refills;

import app.ui.TaskList2;
import app.ui.GoogleTaskStore;
import app.ui.RefillsTaskStore;
import store.TaskRepository;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

public class TaskListNameActivity extends Activity {
	public AppSettings prefs = null;

	public Typeface typeface;
	public Typeface boldTypeface;
	public TextView titleView = null;
	public Button backButton = null;
	public Button doneButton = null;
	public LinearLayout listContainer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.task_list_name);

		if (Build.VERSION.SDK_INT >= 34) {
			// ウィンドウインセット分の余白を設定
			ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new InsetsListener());
		}

		prefs = AppSettings.getInstance(this);

		typeface = prefs.getPrimaryTypeface();
		boldTypeface = prefs.getSecondaryTypeface();

		titleView = (TextView) findViewById(R.id.title);
		backButton = (Button) findViewById(R.id.left_button);
		doneButton = (Button) findViewById(R.id.right_button);

		// テキスト設定
		titleView.setText("タスクリスト");
		backButton.setText("戻る");
		doneButton.setText("完了");

		// ボタンイベント設定
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				setResult(RESULT_CANCELED, result);
				finish();
			}
		});
		doneButton.setVisibility(View.INVISIBLE);

		titleView.setTypeface(typeface);
		backButton.setTypeface(typeface);
		doneButton.setTypeface(typeface);

		listContainer = (LinearLayout) findViewById(R.id.list_base);

		// When no id is passed, the default is -1, so a box starts checked only if a list has that
		// id.
		final long selectedListId = getIntent().getLongExtra(EXTRA_SELECTED_LISTID, -1);

		TaskRepository rp = null;
		// Source 1 reads the lists through GoogleTaskStore; any other value uses RefillsTaskStore.
		// The lists are read once, here in onCreate.
		if (AppSettings.getInstance(this).getTaskSource() == 1) {
			rp = new GoogleTaskStore(this);
		} else {
			rp = new RefillsTaskStore(this);
		}
		ArrayList<TaskList2> tls = rp.getAllTaskLists();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		LayoutInflater inflater = LayoutInflater.from(this);
		for (TaskList2 tl : tls) {
			CheckBox tv = (CheckBox) inflater.inflate(R.layout.task_list_name_item_view, null);
			tv.setText(tl.taskListName);
			tv.setTextColor(Color.BLACK);
			tv.setTypeface(boldTypeface);
			listContainer.addView(tv, lp);

			tv.setChecked(false);
			// At most the boxes whose list id equals the passed id start checked; every other box
			// is explicitly cleared.
			if (tl.taskListId == selectedListId) {
				tv.setChecked(true);
			}

			// Each listener holds its own list's id and name, so the result reports the tapped
			// list and does not depend on the box's label.
			tv.setOnClickListener(new ListItemClickListener(tl.taskListId, tl.taskListName));
		}

	}

	public final class ListItemClickListener implements View.OnClickListener {
		public final long listId;
		public final String listName;

		public ListItemClickListener(long id, String name) {
			listId = id;
			listName = name;
		}

		public void onClick(View v) {
			// Every check box in the container is cleared first, so only the tapped box shows as
			// selected before the activity closes.
			int cnt = listContainer.getChildCount();
			for (int n = 0; n < cnt; n++) {
				View rv = listContainer.getChildAt(n);
				if (rv instanceof CheckBox) {
					CheckBox cv = (CheckBox) rv;
					cv.setChecked(false);
				}
			}

			if (v instanceof CheckBox) {
				CheckBox tv = (CheckBox) v;
				tv.setChecked(true);
			}

			Intent result = new Intent();
			result.putExtra(EXTRA_SELECTED_STRING, listName);
			result.putExtra(EXTRA_SELECTED_LISTID, listId);
			// The result carries both the name and the id of the list. It replaces any result set
			// earlier and is delivered when finish closes the activity.
			setResult(RESULT_OK, result);
			finish();
		}
	}
	
    public static final String EXTRA_SELECTED_STRING = "selected_string";
    public static final String EXTRA_SELECTED_LISTID = "selected_listid";
	
	@Override
	public void onStart() {
		super.onStart();
		
		RefillsApplication app = (RefillsApplication) getApplication();
		// Each start of this screen is reported to the application object.
		app.notifyActivityStarted(this);
	}
}
