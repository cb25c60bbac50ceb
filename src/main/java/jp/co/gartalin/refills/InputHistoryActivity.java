/*
 * Shows one kind of input history as a list, either the full list or its starred list, and returns
 * a tapped value to the caller in the historyString extra. loadHistory rebuilds the shared items
 * list from the table getTableName picks for historyKind and starredOnly, and the row listeners
 * write straight to that database through historyDb. The fields starredOnly, selectionMode and
 * hasCheckedItem are state shared by the button handlers, the adapter and the row listeners, and
 * the handlers change them before reloading the list. Adding and editing starred entries go
 * through InputHistoryAddActivity, whose result onActivityResult writes to the store.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * history window activity
 */
public class InputHistoryActivity extends ListActivity {

	/**
	 * Kind taken from the historyKind extra; together with starredOnly it picks the table that is
	 * read and written.
	 */
	public int historyKind;
	/**
	 * Visible only while the starred list is shown, so new entries can only be started from that
	 * list.
	 */
	public ImageView addImage = null;
	/**
	 * True while rows show their select check boxes; toggled by modeButton and read by the adapter
	 * on each bind.
	 */
	public boolean selectionMode = false;
	/**
	 * True while the starred list is shown; only startOrStopSelectMode changes it.
	 */
	public boolean starredOnly = false;
	public InputHistoryStore historyDb;
	/**
	 * Backing list of the adapter; loadHistory and DeleteClickListener change it in place, and the
	 * adapter picks the changes up on notifyDataSetChanged.
	 */
	public ArrayList<InputHistoryStore.HistoryItem> items = null;
	public HistoryAdapter adapter = null;
	/**
	 * Set when any select box is checked and cleared only by a delete; it decides whether
	 * unchecking plays the slide-out animations.
	 */
	public boolean hasCheckedItem = false;

	public AppSettings fontHelper;
	public Typeface buttonTypeface;
	public Typeface textTypeface;
	public Button cancelButton;
	public Button editButton;
	public Button clearButton;
	public Button modeButton;
	public Button selectButton;
	public Button hiddenButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Remove title bar */
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Comes after requestWindowFeature, since window features can't be requested once content
		// is set.
		setContentView(R.layout.input_history_view);

		// Apply window insets as view padding on Android 14+
		if (Build.VERSION.SDK_INT >= 34) {
			View root = getWindow().getDecorView();
			ActivityInsetsListener insetsListener = new ActivityInsetsListener();
			// Padding the decor view keeps the layout clear of the system bars; below level 34 no
			// listener is set.
			ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
		}

		// Load typefaces
		fontHelper = AppSettings.getInstance(this);
		buttonTypeface = fontHelper.getPrimaryTypeface();
		textTypeface = fontHelper.getSecondaryTypeface();

		TextView titleLabel = (TextView) this.findViewById(R.id.text_main_title);
		LinearLayout containerLayout = (LinearLayout) this
				.findViewById(R.id.linear_layout_support_symbol_touch);
		// The layout's title is hidden and its button row shown, and the row's buttons are reused
		// with history labels below.
		titleLabel.setVisibility(View.GONE);
		containerLayout.setVisibility(View.VISIBLE);
		cancelButton = (Button) this.findViewById(R.id.button_cancel);
		hiddenButton = (Button) this.findViewById(R.id.button_toggle_digits);
		editButton = (Button) this.findViewById(R.id.button_confirm);
		clearButton = (Button) this.findViewById(R.id.button_shift);
		modeButton = (Button) this.findViewById(R.id.accent_key_up_shift);
		selectButton = (Button) this.findViewById(R.id.accent_key_up_ctrl);
		addImage = (ImageView) this.findViewById(R.id.image_add);

		// editButton switches to the full list, clearButton to the starred list, modeButton
		// toggles selection mode and selectButton clears the list shown; selectButton, the add
		// image and hiddenButton start hidden.
		cancelButton.setText(R.string.input_history_cancel);
		editButton.setText(R.string.input_history_show_all);
		clearButton.setText(R.string.input_history_show_starred);
		hiddenButton.setText("");
		modeButton.setText(R.string.input_history_edit);
		selectButton.setText(R.string.input_history_clear_all);
		selectButton.setVisibility(View.GONE);
		addImage.setVisibility(View.INVISIBLE);
		hiddenButton.setVisibility(View.GONE);

		// Cancel returns RESULT_CANCELED with an empty intent, as the back key does.
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				InputHistoryActivity.this.setResult(Activity.RESULT_CANCELED,
						result);
				InputHistoryActivity.this.finish();
			}
		});

		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only on the starred list: switches to the full list and reloads it.
				if (starredOnly) {
					startOrStopSelectMode(InputHistoryActivity.this);
					loadHistory(historyKind, starredOnly);
				}
			}
		});

		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only on the full list: switches to the starred list, which shows the add
				// image, and reloads it.
				if (!starredOnly) {
					startOrStopSelectMode(InputHistoryActivity.this);
					loadHistory(historyKind, starredOnly);
				}
			}
		});
		addImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTIVITY_REQUEST_ADD lets onActivityResult tell a new entry from an edit.
				startActivityForResult(new Intent(
						getApplicationContext(), InputHistoryAddActivity.class),
						ACTIVITY_REQUEST_ADD);
			}
		});

		/* Button action settings */
		modeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Entering selection mode shows the clear button and gives the mode button the
				// done label and save background; leaving restores the edit label and exit
				// background and hides the clear button.
				if (selectionMode) {
					/* manage mode to edit mode */
					selectButton.setVisibility(View.GONE);
					modeButton.setText(R.string.input_history_edit);
					modeButton.setBackgroundResource(R.drawable.exit);
					selectionMode = false;
				} else {
					/* edit mode to manage mode */
					selectButton.setVisibility(View.VISIBLE);
					modeButton.setText(R.string.input_history_done);
					modeButton.setBackgroundResource(R.drawable.save);
					selectionMode = true;
				}
				// Setting a background resource can replace the view's padding with the
				// drawable's, so the horizontal padding is set again afterwards.
				int pad = getResources().getDimensionPixelSize(R.dimen.settings_row_divider_padding);
				modeButton.setPadding(pad, 0, pad, 0);
				// Reloading rebinds every row, so the check boxes follow the new selectionMode.
				loadHistory(historyKind, starredOnly);
			}
		});
		// selectButton asks for confirmation before clearing the list shown.
		selectButton.setOnClickListener(new ClearHistoryClickListener(this));

		cancelButton.setTypeface(buttonTypeface);
		hiddenButton.setTypeface(buttonTypeface);
		editButton.setTypeface(buttonTypeface);
		clearButton.setTypeface(buttonTypeface);
		modeButton.setTypeface(buttonTypeface);
		selectButton.setTypeface(buttonTypeface);

		/* Get kind of history from activity caller */
		Bundle bundle = this.getIntent().getExtras();
		// The launching intent must carry extras; Bundle.getInt gives 0 when historyKind is
		// absent.
		historyKind = bundle.getInt("historyKind");
		historyDb = new InputHistoryStore(this.getApplicationContext());
		items = new ArrayList<InputHistoryStore.HistoryItem>();
		// The adapter holds the same items list, so later changes to items show after
		// notifyDataSetChanged.
		adapter = new HistoryAdapter(this, items);
		this.setListAdapter(adapter);
		// Starts on the full list, since starredOnly is still false here.
		loadHistory(historyKind, starredOnly);
	}

	@Override
	public void onStart() {
		// The application object is told each time this activity starts, not only when it is
		// created.
		super.onStart();
		((RefillsApplication) getApplication()).notifyActivityStarted(this);
	}

	/**
	 * update the display list
	 * 
	 * @param kind history kind
	 * @param starredOnly whether the starred list is shown
	 */
	public void loadHistory(int kind, boolean starredOnly) {
		// Uses the starredOnly parameter, not the field; every caller passes the field, so the two
		// agree.
		items.clear();
		SQLiteDatabase db = historyDb.dbHelper.getWritableDatabase();
		// Rows are sorted by time ascending and read from the last one backwards, so the newest
		// comes first: times 10, 20, 30 are listed as 30, 20, 10.
		Cursor cursor = db.query(InputHistoryStore.getTableName(kind, starredOnly), new String[] {
				"value", "isStar", "time" }, null, null, null, null, "time");

		// On an empty table moveToLast fails, but the count is 0, so the loop never reads the
		// cursor.
		cursor.moveToLast();
		int count = cursor.getCount();
		ArrayList<InputHistoryStore.HistoryItem> localBuffer = new ArrayList<InputHistoryStore.HistoryItem>();
		for (int i = 0; i < count; i++) {
			String value = cursor.getString(cursor.getColumnIndex("value"));
			boolean isStar = cursor.getInt(cursor.getColumnIndex("isStar")) != 0;
			InputHistoryStore.HistoryItem item = new InputHistoryStore.HistoryItem();
			item.value = value;
			item.isStar = isStar;
			localBuffer.add(item);
			cursor.moveToPrevious();
		}
		cursor.close();
		db.close();

		// items is filled only after the cursor and database are closed.
		for (InputHistoryStore.HistoryItem item : localBuffer) {
			items.add(item);
		}
		adapter.notifyDataSetChanged();

		// Only the text colour changes: grey for an empty list, white otherwise.
		if (localBuffer.size() == 0) {
			selectButton.setTextColor(Color.GRAY);
		} else {
			selectButton.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Binds each HistoryItem to a row, shows or hides its controls by selectionMode and
	 * starredOnly, and attaches new listeners on every bind.
	 */
	public final class HistoryAdapter extends ArrayAdapter<InputHistoryStore.HistoryItem> {
		public final ArrayList<InputHistoryStore.HistoryItem> items;
		public LayoutInflater inflater = null;

		public HistoryAdapter(InputHistoryActivity activity,
				ArrayList<InputHistoryStore.HistoryItem> objects) {
			super(activity, R.layout.input_history_line_item_view, objects);
			this.items = objects;
			// The inflater is looked up once and reused for every new row.
			this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A reused row keeps the old row's state, so everything below is set again on each
			// bind.
			if (v == null) {
				v = inflater.inflate(
						R.layout.input_history_line_item_view, null);
			}
			InputHistoryStore.HistoryItem item = items.get(position);
			if (item != null) {
				final CheckBox select = (CheckBox)v.findViewById(R.id.check_box_select);
				TextView valueText = (TextView)v.findViewById(R.id.text_value);
				final CheckBox star = (CheckBox)v.findViewById(R.id.check_box_star);
				final Button delete = (Button)v.findViewById(R.id.button_delete);

				// A focusable check box would take the row's clicks, so it is made non-focusable
				// and onListItemClick still fires.
				select.setFocusable(false);

				// In selection mode the select box shows, the delete button stays hidden until the
				// row is checked, and the star shows only on the full list; outside it all three
				// are hidden.
				if (selectionMode) {
					select.setVisibility(View.VISIBLE);
					delete.setVisibility(View.GONE);
					if (starredOnly) {
						star.setVisibility(View.GONE);
					} else {
						star.setVisibility(View.VISIBLE);
					}
				} else {
					select.setVisibility(View.GONE);
					star.setVisibility(View.GONE);
					delete.setVisibility(View.GONE);
				}

				// Listeners are replaced on each bind so they act on this row's value and
				// position, not those of the row the view last showed.
				select.setOnCheckedChangeListener(new CheckedChangeListener(select, delete, star));
				delete.setOnClickListener(new DeleteClickListener(historyKind, starredOnly, position, item.value));
				star.setOnClickListener(new StarClickListener(historyKind, star, item.value));
				valueText.setText(item.value);
				// setChecked doesn't run StarClickListener, which reacts only to clicks, so
				// binding writes nothing to the database.
				star.setChecked(item.isStar);
				// The check listener is already attached, so unchecking a recycled checked box
				// runs its unchecked branch and shows the star only where this mode offers it.
				select.setChecked(false);
				
				// Apply typefaces
				valueText.setTypeface(textTypeface);
				delete.setTypeface(buttonTypeface);
			}
			return v;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (items == null) {
			return;
		}
		InputHistoryStore.HistoryItem item = items.get(position);
		// Tapping a row of the starred list in selection mode opens it for editing; any other tap
		// returns the value with RESULT_OK and closes the window.
		if (starredOnly && selectionMode) {
			Intent i = new Intent(getApplicationContext(), InputHistoryAddActivity.class);
			i.putExtra("before_edit_string", item.value);
			startActivityForResult(i, ACTIVITY_REQUEST_EDIT);
		} else {
			Intent result = new Intent();
			result.putExtra("historyString", item.value);
			InputHistoryActivity.this.setResult(Activity.RESULT_OK, result);
			InputHistoryActivity.this.finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK is acted on; a cancelled add or edit leaves the store unchanged.
		switch (resultCode) {
			case Activity.RESULT_OK:
				switch (requestCode) {
					case ACTIVITY_REQUEST_ADD:
						// The add image is visible only on the starred list, so starredOnly is
						// normally true when this result arrives.
						String text = intent.getExtras().getString("after_edit_string");
						if (text != null) {
							historyDb.addHistory(text, historyKind, starredOnly);
							loadHistory(historyKind, starredOnly);
						}
						break;
					case ACTIVITY_REQUEST_EDIT:
						String afterEditText = intent.getExtras().getString("after_edit_string");
						String beforeEditText = intent.getExtras().getString("before_edit_string");
						// InputHistoryAddActivity hands back the before_edit_string it was given,
						// so an edit result carries both strings.
						if (afterEditText != null && beforeEditText != null) {
							SQLiteDatabase db = historyDb.dbHelper.getWritableDatabase();
							// The starred row with the old value takes the new value but keeps its
							// time, so its place in the time-sorted list stays: a starred row
							// (abc, 1, 50) edited to abd becomes (abd, 1, 50). Nothing is written
							// if no such row exists.
							Cursor cursor = db.query(InputHistoryStore.getTableName(historyKind, true),
									new String[] {
											"value", "isStar", "time" }, "value = ?",
											new String[] { beforeEditText }, null, null, null);
							if (cursor.getCount() > 0) {
								cursor.moveToFirst();
								int timeIndex = cursor.getColumnIndex("time");
								int timeValue = cursor.getInt(timeIndex);
								ContentValues values = new ContentValues();
								values.put("value", afterEditText);
								values.put("isStar", 1);
								values.put("time", timeValue);
								db.update(InputHistoryStore.getTableName(historyKind, true), values,
										"value = ?", new String[] { beforeEditText });
							}
							cursor.close();
							// The full-list row with the old value is rewritten with that same
							// value, isStar 0 and its own time, so it keeps its place but loses
							// its star.
							cursor = db.query(InputHistoryStore.getTableName(historyKind, false),
									new String[] {
											"value", "isStar", "time" }, "value = ?",
											new String[] { beforeEditText }, null, null, null);
							if (cursor.getCount() > 0) {
								cursor.moveToFirst();
								int timeIndex = cursor.getColumnIndex("time");
								int timeValue = cursor.getInt(timeIndex);
								ContentValues values = new ContentValues();
								values.put("value", beforeEditText);
								values.put("isStar", 0);
								values.put("time", timeValue);
								db.update(InputHistoryStore.getTableName(historyKind, false), values,
										"value = ?", new String[] { beforeEditText });
							}
							cursor.close();
							db.close();
							// The database is closed before the reload, which opens it again.
							loadHistory(historyKind, starredOnly);
						}
						break;
					default:
						break;
				}
				break;
			case Activity.RESULT_CANCELED:
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back returns RESULT_CANCELED, like the cancel button, so the caller gets no value.
		Intent result = new Intent();
		InputHistoryActivity.this.setResult(Activity.RESULT_CANCELED, result);
		InputHistoryActivity.this.finish();
	}

	// Inner classes for UI components
	public final class StarClickListener implements OnClickListener {
		/**
		 * Kind and value are fixed when the row is bound; star is the row's star box, read on each
		 * click.
		 */
		public final int historyKind;
		public final CheckBox star;
		public final String value;

		public StarClickListener(int historyKind, CheckBox star, String value) {
			this.historyKind = historyKind;
			this.star = star;
			this.value = value;
		}

		@Override
		public void onClick(View v) {
			// A CheckBox toggles itself before calling its click listener, so isChecked already
			// gives the new state.
			boolean value = star.isChecked();
			SQLiteDatabase db = historyDb.dbHelper.getWritableDatabase();

			// Both branches keep the full-list row's time; the current time is only a fallback
			// when no full-list row has this value.
			int defaultTimeValue = InputHistoryStore.currentTimeValue();
			Cursor cursor = db.query(InputHistoryStore.getTableName(historyKind, false),
					new String[] {
							"value", "isStar", "time" }, "value = ?", new String[] { this.value },
							null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int timeIndex = cursor.getColumnIndex("time");
				defaultTimeValue = cursor.getInt(timeIndex);
			}
			cursor.close();

			// Starring flags the full-list row and then updates or inserts the starred row with
			// the current time: starring abc stored at time 100 gives the full-list row (abc, 1,
			// 100) and the starred row (abc, 1, now).
			if (value) {
				ContentValues values = new ContentValues();
				values.put("value", this.value);
				values.put("isStar", 1);
				values.put("time", defaultTimeValue);
				db.update(InputHistoryStore.getTableName(historyKind, false), values,
						"value = ?", new String[] { this.value });

				values = new ContentValues();
				values.put("value", this.value);
				values.put("isStar", 1);
				values.put("time", InputHistoryStore.currentTimeValue());
				cursor = db.query(InputHistoryStore.getTableName(historyKind, true),
						new String[] { "value", "isStar", "time" }, "value = ?",
						new String[] { this.value }, null, null, null);
				if (cursor.getCount() > 0) {
					db.update(InputHistoryStore.getTableName(historyKind, true), values,
							"value = ?", new String[] { this.value });
				} else {
					db.insert(InputHistoryStore.getTableName(historyKind, true), null, values);
				}
				cursor.close();
			} else {
				// Unstarring clears the flag on the full-list row and deletes the starred row if
				// there is one.
				ContentValues values = new ContentValues();
				values.put("value", this.value);
				values.put("isStar", 0);
				values.put("time", defaultTimeValue);
				db.update(InputHistoryStore.getTableName(historyKind, false), values,
						"value = ?", new String[] { this.value });
				cursor = db.query(InputHistoryStore.getTableName(historyKind, true),
						new String[] { "value", "isStar", "time" }, "value = ?",
						new String[] { this.value }, null, null, null);
				if (cursor.getCount() > 0) {
					db.delete(InputHistoryStore.getTableName(historyKind, true),
							"value = ?", new String[] { this.value });
				}
				cursor.close();
			}
			// The list isn't reloaded here, since the check box already shows the new state.
			db.close();
		}
	}

	public final class DeleteClickListener implements OnClickListener {
		/**
		 * Kind, starred flag, position and text are captured when the row is bound, so a delete
		 * acts on the list as it was shown then.
		 */
		public final int historyKind;
		public final boolean starred;
		public final int position;
		public final String text;

		public DeleteClickListener(int historyKind, boolean starred, int position, String text) {
			this.historyKind = historyKind;
			this.starred = starred;
			this.position = position;
			this.text = text;
		}

		@Override
		public void onClick(View v) {
			// With hasCheckedItem cleared, the next uncheck of a select box plays no slide-out
			// animation.
			hasCheckedItem = false;
			// The row is dropped from items and the adapter before the store, so the list updates
			// without a reload.
			items.remove(position);
			adapter.notifyDataSetChanged();
			historyDb.removeHistory(text, historyKind, starred);
		}
	}

	/**
	 * Ties a row's select box to its delete button and star box: checking shows delete in place of
	 * the star, and unchecking reverses it.
	 */
	public final class CheckedChangeListener implements OnCheckedChangeListener {
		public final CheckBox checkBox;
		public final Button actionButton;
		public final CheckBox actionCheckBox;

		public CheckedChangeListener(CheckBox checkBox, Button actionButton,
				CheckBox actionCheckBox) {
			this.checkBox = checkBox;
			this.actionButton = actionButton;
			this.actionCheckBox = actionCheckBox;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// Checking one select box unchecks the others on screen, so at most one visible
				// row is checked; each of those unchecks runs the unchecked branch for its own
				// row.
				hasCheckedItem = true;
				ListView list = InputHistoryActivity.this.getListView();
				for (int i = 0; i < list.getChildCount(); i ++) {
					View child = list.getChildAt(i);
					if (child != null) {
						CheckBox otherCheckBox = (CheckBox) child.findViewById(R.id.check_box_select);
						if (otherCheckBox != null && otherCheckBox != checkBox) {
							if (otherCheckBox.isChecked()) {
								otherCheckBox.setChecked(false);
							}
						}
					}
				}
				actionCheckBox.setVisibility(View.GONE);
				actionButton.setVisibility(View.VISIBLE);
				Animation actionCheckBoxAnimation = AnimationUtils.loadAnimation(InputHistoryActivity.this, R.anim.history_star_out);
				actionCheckBox.startAnimation(actionCheckBoxAnimation);
				Animation slideInRightUncover = AnimationUtils.loadAnimation(InputHistoryActivity.this, R.anim.slidein_right_uncover);
				checkBox.startAnimation(slideInRightUncover);
				Animation slideInLeftUncover = AnimationUtils.loadAnimation(InputHistoryActivity.this, R.anim.slidein_left_uncover);
				actionButton.startAnimation(slideInLeftUncover);
			} else {
				// The star comes back only where the adapter would show it: selection mode on the
				// full list.
				actionCheckBox.setVisibility(selectionMode && !starredOnly ? View.VISIBLE : View.GONE);
				actionButton.setVisibility(View.GONE);
				// Slide-out animations play only if a box has been checked since the last delete;
				// otherwise animations that move nothing are started, replacing any left on the
				// views.
				if (hasCheckedItem) {
					Animation slideOutLeftUncover = AnimationUtils.loadAnimation(InputHistoryActivity.this, R.anim.slideout_left_uncover);
					checkBox.startAnimation(slideOutLeftUncover);
					Animation actionButtonAnimation = AnimationUtils.loadAnimation(InputHistoryActivity.this, R.anim.history_delete_out);
					actionButton.startAnimation(actionButtonAnimation);
				} else {
					checkBox.startAnimation(new RotateAnimation(0F, 0F));
					actionButton.startAnimation(new TranslateAnimation(0F, 0F, 0F, 0F));
				}
			}
		}
	}

	/**
	 * Switches between the full and the starred history list.
	 */
	public static void startOrStopSelectMode(InputHistoryActivity activity) {
		// Going to the full list hides the add image and gives selectButton the clear-all label;
		// going to the starred list shows the add image and gives selectButton the clear-starred
		// label. Every caller reloads the list afterwards.
		if (activity.starredOnly) {
			activity.selectButton.setText(R.string.input_history_clear_all);
			activity.addImage.setVisibility(View.INVISIBLE);
			activity.starredOnly = false;
		} else {
			activity.selectButton.setText(R.string.input_history_clear_starred);
			activity.addImage.setVisibility(View.VISIBLE);
			activity.starredOnly = true;
		}
	}

	/* Activity request codes for result handling */
	private static final int ACTIVITY_REQUEST_ADD = 1;
	/**
	 * add and edit need distinct request codes, because onActivityResult tells them apart by these
	 * values.
	 */
	private static final int ACTIVITY_REQUEST_EDIT = 2;
}
