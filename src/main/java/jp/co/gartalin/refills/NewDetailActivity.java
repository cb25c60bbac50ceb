/*
 * Runs a form that creates or edits one calendar event. onCreate binds the views, builds the
 * calendar and reminder option lists, and wires the listeners. It then calls loadEvent, which
 * fills the form with defaults or with an event read through CalendarEventController, depending on
 * the action value. startTime and endTime hold the edited range: the picker listeners change them,
 * move the end through recordPickSource and adjustEndTime, and refresh the repeat summary. The
 * repeat, calendar and options dialogs write their choices back into shared fields. Saving
 * validates the form, builds an EventContent from those fields and the inflated guest and reminder
 * rows, and inserts or updates it.
 */
package jp.co.gartalin.refills;

import util.StringFormatter;
import text.TextFormatter;
import app.ui.CalendarHelper;
import app.ui.EventTimeDialog;
import app.ui.NewDetailCancelListener;
import app.ui.NewDetailConfirmListener;
import app.ui.NewDetailDoneListener;
import app.ui.NewDetailEntryRemoveListener;
import app.ui.NewDetailItemRemoveListener;
import app.ui.RefTime;
import app.ui.ReminderDialog;
import app.ui.RecurrenceRule;
import app.ui.TypefaceActivity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Screen for creating or editing a calendar event. action chooses the mode in loadEvent, and
 * saving goes through CalendarEventController.
 */
public class NewDetailActivity extends TypefaceActivity {
	public TextView titleLabel = null;	/* 新規か変更かを表示するラベル */
	public int enabledTextColor = 0;		/* 有効時のテキストの色 */

	/**
	 * startTime and endTime are the working range of the form. The date and time listeners, the
	 * time prefix parsed from the title, and loadEvent all write them, and the save handler copies
	 * them into the event.
	 */
	public final RefTime startTime = new RefTime();
	public final RefTime endTime = new RefTime();

	/* view */
	public EditText titleEdit = null;							/* タイトル */
	public EditText placeEdit = null;							/* 場所 */
	public ImageButton placeMapButton = null;					/* 場所地図 */
	public Button startDateButton = null;						/* 開始日付 */
	public Button startTimeButton = null;						/* 開始時間 */
	public Button endDateButton = null;						/* 終了日付 */
	public Button endTimeButton = null;						/* 終了時間 */
	public Button repeatButton = null;							/* 繰り返し */
	public Button calendarButton = null;						/* カレンダー */
	public Button reminderButton = null;						/* リマインダー */
	public LinearLayout reminderContainer = null;				/* ゲストリスト */
	public ImageButton contactButton = null;					/* ゲスト追加*/
	public LinearLayout reminderListLayout = null;				/* リマインダーリスト */
	public ImageButton addReminderButton = null;				/* リマインダー追加 */
	public EditText descriptionEdit = null;					/* 詳細 */
	public Button saveButton = null;							/* 保存 */
	public Button cancelButton2 = null;						/* キャンセル */
	public CheckBox allDayCheckBox = null;						/* 終日 */
	public LinearLayout guestListLayout = null;				/* リマインダー追加行（上限に達すると非表示） */

	/**
	 * Set to true only by RepeatConfirmListener. On save it is copied into rule.parsed, and while
	 * it is true the scope dialog for a repeating edit leaves out the all-succeeding button.
	 */
	public boolean repeatChanged = false;						/* 繰り返し情報が更新されたかどうか */

	public String repeatLabel = "";							/* 繰り返し文字列 */
	/**
	 * Category values in use are 0, 4, 5, 6 and 7, with 0 meaning no repeat. The interval labels
	 * pair 4 with days, 5 with weeks, 6 with months and 7 with years. The repeat dialog positions
	 * 0 to 4 map to these values in this order.
	 */
	public int repeatType = 0;									/* 繰り返しカテゴリ */
	/**
	 * Holds the until value as Time.format2445 writes it in UTC, or null for no end. The repeat
	 * button parses it back with Time.parse before opening the dialog.
	 */
	public String repeatRule = null;							/* 繰り返し終了日 */
	/**
	 * The repeat button opens the interval spinner at position repeatInterval - 1, so the value 0
	 * stored for no repeat gives position -1.
	 */
	public int repeatInterval = 0;								/* 間隔 */
	/**
	 * updateRepeatSummary keeps these three arrays consistent. Weekly uses only repeatWeekDays.
	 * Monthly uses either repeatMonthDays alone or one weekday plus repeatWeekOfMonth. Every other
	 * category clears all three.
	 */
	public String[] repeatWeekDays = null;						/* 繰り返し毎週曜日 */
	public int[] repeatWeekOfMonth = null;						/* 繰り返し毎月第n週*/
	public int[] repeatMonthDays = null;						/* 繰り返し毎月の日 */

	/**
	 * These sharing options are reset to these defaults by loadEvent for a new event, filled from
	 * the loaded event when editing, changed by ReminderConfirmListener, and copied unchanged into
	 * the saved event.
	 */
	public int visibility = 0;
	public int transparency = 0;
	public boolean guestsCanModify = false;
	public boolean guestsCanInviteOthers = true;
	public boolean guestsCanSeeGuests = true;

	/**
	 * Each element is one inflated row. The save handler reads the name and mail text of each
	 * guest row, and the two spinner positions of each reminder row. loadEvent detaches both kinds
	 * of row from their parents and clears these lists before refilling.
	 */
	public final ArrayList<LinearLayout> guestRows = new ArrayList<LinearLayout>(0);			/* ゲストリスト */
	public final ArrayList<LinearLayout> reminderRows = new ArrayList<LinearLayout>(0);		/* リマインダーリスト */

	/**
	 * Filled only when loadEvent reads an existing event. SaveConfirmListener passes the original
	 * start and end to updateEventInstance, and the three extras are written back into
	 * recurrenceDate, exceptionRule and exceptionDate without change.
	 */
	public long originalStartMillis = 0;
	public long originalEndMillis = 0;
	public String extraInfoOne = "";
	public String extraInfoTwo = "";
	public String extraInfoThree = "";

	/**
	 * Kept in fields so that each confirm listener can dismiss its own dialog and read its
	 * spinners and checkboxes after the user presses OK.
	 */
	public RepeatDialog repeatDialog;
	public ReminderDialog calendarDialog;
	public EventTimeDialog optionsDialog;

	/**
	 * These are parallel value and label lists built in onCreate. A spinner position chosen from a
	 * label list is used directly as an index into the matching value list.
	 */
	public ArrayList<Integer> reminderMinuteValues;
	public ArrayList<String> reminderMinuteLabels;
	public ArrayList<Integer> reminderMethodValues;
	public ArrayList<String> reminderMethodLabels;

	/**
	 * Parallel lists. Index 0 is a placeholder label with id -1, and the save handler refuses to
	 * save while selectedCalendarId is -1.
	 */
	public ArrayList<String> calendarNames;	/* カレンダーリスト */
	public ArrayList<Long> calendarIds;		/* カレンダーリスト */
	public long selectedCalendarId;

	public static final int DEFAULT_CODE = 0;

	/**
	 * On release of the search key, opens the activity at activityClassNames[6] for the model's
	 * time and consumes the event. Every other key goes to the superclass.
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_UP) {
			if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
				CalendarHelper.openEvent(this, RefillsApplication.activityClassNames[6], model.toMillis());
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final int callerAction = intent.getIntExtra("action", -1);
		// Action 4 only copies a location name from the intent into the place field. eventId,
		// action and the rest of the form stay as they are.
		if (callerAction == 4) {
			final String p = CalendarHelper.parseLocationName(intent);
			placeEdit.setText(p);
			return;
		}
		// Only a positive time replaces the model's time. eventId falls back to -1 when the intent
		// has no id extra.
		long time = CalendarHelper.getEventTime(intent);
		if( time > 0 ) model.setMillis(time);
		eventId = intent.getLongExtra("id", -1);
		// The action extra is kept in action, which selects new or edit mode in loadEvent.
		action = callerAction;
		loadEvent();
		return;
	}

	/**
	 * The order of steps matters. The model's time is set before startTime and endTime are copied
	 * from it. All views, the calendar lists and the reminder lists must exist before the final
	 * loadEvent call, because loadEvent reads calendarIds and the reminder value lists.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* インテントから選択された日時を取得 */
		long time = CalendarHelper.getEventTime(getIntent());
		// This must run before the two setMillis calls below, since both copy the model's time.
		if (time > 0) model.setMillis(time);
		eventId = getIntent().getLongExtra("id", -1);
		action = getIntent().getIntExtra("action", -1);

		/* 開始・終了時刻をmodelの日時で初期化する */
		startTime.setMillis(model.toMillis());
		endTime.setMillis(model.toMillis());
		/************************************************************************************
		 * 変数定数とViewの紐付け
		 ************************************************************************************/

		/* ソフトキーボードを常に隠す */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The layout must be set before any findViewById call, or every lookup below returns null.
		this.setContentView(R.layout.new_detail);
		titleLabel = (TextView) this.findViewById(R.id.new_detail_title);
		titleEdit = (EditText) this.findViewById(R.id.new_detail_title_edit);
		placeEdit = (EditText) this.findViewById(R.id.new_detail_place_edit);
		placeMapButton = (ImageButton) this.findViewById(R.id.new_detail_edit_place_map);
		startDateButton = (Button) this.findViewById(R.id.new_detail_start_date_button);
		startTimeButton = (Button) this.findViewById(R.id.new_detail_start_time_button);
		endDateButton = (Button) this.findViewById(R.id.new_detail_end_date_button);
		endTimeButton = (Button) this.findViewById(R.id.new_detail_end_time_button);
		repeatButton = (Button) this.findViewById(R.id.new_detail_repeat_calendar_button);
		calendarButton = (Button) this.findViewById(R.id.new_detail_calendar_button);
		reminderButton = (Button) this.findViewById(R.id.new_detail_reminder_button);
		reminderContainer = (LinearLayout) this.findViewById(R.id.new_detail_guest_layout);
		contactButton = (ImageButton) this.findViewById(R.id.new_detail_contact_button);
		reminderListLayout = (LinearLayout) this.findViewById(R.id.new_detail_reminder_list_layout);
		addReminderButton = (ImageButton) this.findViewById(R.id.new_detail_add_reminder_button);
		descriptionEdit = (EditText) this.findViewById(R.id.new_detail_descriptionEdit);
		saveButton = (Button) this.findViewById(R.id.new_detail_save_button);
		cancelButton2 = (Button) this.findViewById(R.id.new_detail_cancel_button);
		allDayCheckBox = (CheckBox) this.findViewById(R.id.new_detail_all_day_check);
		guestListLayout = (LinearLayout) this.findViewById(R.id.new_detail_guest_scroll_view);

		/************************************************************************************
		 * ＬＩＳＴＥＮＥＲとＡＤＡＰＴＥＲの設定
		 ************************************************************************************/

		/* 場所地図インテント */
		placeMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String loc = placeEdit.getText().toString();
				// Text after the last @ is dropped, but only when the @ is not the first
				// character. For example, "Cafe@Room 2" queries "Cafe", while "@Room" is sent
				// whole.
				int lastIndex = loc.lastIndexOf("@");
				if (lastIndex > 0) {
					loc = loc.substring(0, lastIndex);
				}

				// A geo URI with a query asks a map app to search for the text. onActivityResult
				// acts only on request code 1, so nothing is done with the result of this launch.
				startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(loc))), 2);
			}
		});

		// recordPickSource(true) runs before the dialog opens. It stores the current gap between
		// end and start so that adjustEndTime can carry the end along. For example, start 10:00
		// and end 11:00 give a gap of 3,600,000 ms, and picking a 14:00 start then moves the end
		// to 15:00.
		startDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recordPickSource(NewDetailActivity.this, true);	/* 開始側が選択されたことを記録する */
				/* DateSetListener */
				DatePickerDialog dialog = new DatePickerDialog(
						NewDetailActivity.this,
						new DateSetListener(startDateButton, startTime),
						startTime.time.year,
						startTime.time.month,
						startTime.time.monthDay);
				dialog.show();
			}
		});

		startTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recordPickSource(NewDetailActivity.this, true);	/* 開始側が選択されたことを記録する */
				TimePickerDialog dialog = new TimePickerDialog(
						NewDetailActivity.this,
						new TimeSetListener(startTimeButton, startTime),
						startTime.time.hour,
						startTime.time.minute,
						android.text.format.DateFormat.is24HourFormat(NewDetailActivity.this));
				dialog.show();
			}
		});

		// When the end side was opened, the end moves only if the picked value ends before the
		// start. It is then set to start plus the gap stored when the picker opened. For example,
		// with start 10:00 and end 11:00, picking a 9:00 end gives 10:00 plus one hour, which is
		// 11:00.
		endDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recordPickSource(NewDetailActivity.this, false);	/* 終了側が選択されたことを記録する */
				/* DateSetListener */
				DatePickerDialog dialog = new DatePickerDialog(
						NewDetailActivity.this,
						new DateSetListener(endDateButton, endTime),
						endTime.time.year,
						endTime.time.month,
						endTime.time.monthDay);
				dialog.show();
			}
		});

		endTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recordPickSource(NewDetailActivity.this, false);	/* 終了側が選択されたことを記録する */
				TimePickerDialog dialog = new TimePickerDialog(
						NewDetailActivity.this,
						new TimeSetListener(endTimeButton, endTime),
						endTime.time.hour,
						endTime.time.minute,
						android.text.format.DateFormat.is24HourFormat(NewDetailActivity.this));
				dialog.show();
			}
		});

		// The color is captured here, before any all-day toggling, so that unchecking all-day can
		// restore it to the time buttons.
		enabledTextColor = startTimeButton.getCurrentTextColor();

		/* 終日クリック */
		allDayCheckBox.setChecked(false);
		// Only the time buttons change here. startTime and endTime keep their hours and minutes.
		// loadEvent uses performClick on this box to run this listener for an all-day default.
		allDayCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				boolean onAllDay = ((CheckBox) v).isChecked();

				if (onAllDay) {
					// allday is checked
					startTimeButton.setEnabled(false);
					endTimeButton.setEnabled(false);
					startTimeButton.setTextColor(R.color.new_detail_all_day);
					endTimeButton.setTextColor(R.color.new_detail_all_day);
					startTimeButton.setFocusable(false);
					endTimeButton.setFocusable(false);
					startTimeButton.setVisibility(View.INVISIBLE);
					endTimeButton.setVisibility(View.INVISIBLE);
				} else {
					startTimeButton.setEnabled(true);
					endTimeButton.setEnabled(true);
					startTimeButton.setTextColor(enabledTextColor);
					endTimeButton.setTextColor(enabledTextColor);
					startTimeButton.setFocusable(true);
					endTimeButton.setFocusable(true);
					startTimeButton.setVisibility(View.VISIBLE);
					endTimeButton.setVisibility(View.VISIBLE);
				}
			}
		});

		repeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ArrayList<Integer> values = new ArrayList<Integer>();
				values.add(0);
				values.add(4);
				values.add(5);
				values.add(6);
				values.add(7);

				// The values list must stay in the same order as the one in RepeatConfirmListener.
				// A repeatType outside it gives position -1.
				int position = values.indexOf(repeatType);
				Time enddateObj = new Time();
				RefTime endRefTime = null;
				// A non-empty until string is turned into a RefTime for the dialog's end date. A
				// null or empty string leaves selectedDate null.
				if (repeatRule != null && repeatRule.length() > 0) {
					enddateObj.parse(repeatRule);
					enddateObj.normalize(true);
					endRefTime = new RefTime(enddateObj.toMillis(true));
				}

				int interval = repeatInterval - 1;
				// durationPosition is 1 when a week-of-month ordinal is set, and 2 when
				// repeatMonthDays is exactly {-1}. It is 0 otherwise. RepeatConfirmListener reads
				// durationSpinner position 1 as the nth-weekday monthly form.
				int endType = 0;
				if ((repeatWeekOfMonth != null) && (repeatWeekOfMonth.length > 0)) {
					endType = 1;
				} else if ((repeatMonthDays != null) && (repeatMonthDays.length == 1) && (repeatMonthDays[0] == -1)) {
					endType = 2;
				}

				RepeatConfirmListener okListener = new RepeatConfirmListener(repeatButton);
				repeatDialog = new RepeatDialog(NewDetailActivity.this);
				repeatDialog.repeatText = "";
				repeatDialog.repeatEdited = false;
				repeatDialog.okListener = okListener;
				repeatDialog.initialRepeatPosition = position;
				repeatDialog.selectedDate = endRefTime;
				repeatDialog.unitPosition = interval;
				repeatDialog.selectedWeekDays = repeatWeekDays;
				repeatDialog.durationPosition = endType;
				// The dialog gets a new RefTime built from the start millis, not the startTime
				// object itself.
				repeatDialog.startDate = new RefTime(startTime.toMillis());

				repeatDialog.show();
			}
		});

		/* カレンダー一覧の作成 */
		AppSettings.getInstance(NewDetailActivity.this);
		// Only calendars whose access level is at least CAL_ACCESS_CONTRIBUTOR are offered, after
		// the placeholder row at index 0 with id -1.
		ArrayList<AppSettings.CalendarInfo> calendarContents = AppSettings.getCalendars(NewDetailActivity.this, -1L);
		calendarNames = new ArrayList<String>();
		calendarIds = new ArrayList<Long>();
		calendarNames.add(this.getResources().getString(R.string.new_detail_calendar_select));
		calendarIds.add(-1L);
		for (AppSettings.CalendarInfo i : calendarContents) {
			int graphType = i.accessLevel;
			if (graphType >= android.provider.CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) {
				calendarNames.add(i.calendarName);
				calendarIds.add(i.calendarId);
			}
		}

		calendarButton.setSingleLine();
		calendarButton.setEllipsize(TextUtils.TruncateAt.END);
		calendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An unknown selectedCalendarId falls back to the placeholder row.
				int position = calendarIds.indexOf(selectedCalendarId);
				if (position == -1) position = 0;
				// The dialog is given the same calendarNames and calendarIds lists, so the spinner
				// position that CalendarPickListener reads maps directly to an id.
				CalendarPickListener okListener = new CalendarPickListener(calendarButton);
				calendarDialog = new ReminderDialog(NewDetailActivity.this);
				calendarDialog.okListener = okListener;
				calendarDialog.selectedIndex = position;
				calendarDialog.options = calendarNames;
				calendarDialog.optionIds = calendarIds;

				calendarDialog.show();
			}
		});

		/* リマインダーボタン */
		reminderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The dialog opens with the current sharing fields. They change only if
				// ReminderConfirmListener runs on OK.
				ReminderConfirmListener okListener = new ReminderConfirmListener();
				optionsDialog = new EventTimeDialog(NewDetailActivity.this);
				optionsDialog.okListener = okListener;
				optionsDialog.privacy = visibility;
				optionsDialog.showAsIndex = transparency;
				optionsDialog.guestsCanModify = guestsCanModify;
				optionsDialog.guestsCanInviteOthers = guestsCanInviteOthers;
				optionsDialog.guestsCanSeeGuests = guestsCanSeeGuests;

				optionsDialog.show();
			}
		});

		/* ゲスト */
		if (guestRows.size() == 0) reminderContainer.setVisibility(View.GONE);
		else reminderContainer.setVisibility(View.VISIBLE);

		/* ゲストボタン */
		contactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1 is the only one onActivityResult handles. It expects
				// "displayName" and "email_address" extras in the result.
				Intent guestIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(guestIntent, 1);
			}
		});

		/* リマインダー登録リスト初期化 */
		Resources res = this.getResources();
		/* /res/values/arrays.xml参照 */
		String[] tmpValues = res.getStringArray(R.array.rd_offset_values);
		// Every entry of rd_offset_values must parse as an int, or Integer.parseInt throws here
		// during onCreate.
		int length = tmpValues.length;
		reminderMinuteValues = new ArrayList<Integer>(length);
		for (int i = 0; i < length; i++) reminderMinuteValues.add(Integer.parseInt(tmpValues[i]));
		reminderMinuteLabels = new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.rd_offset_listst)));
		tmpValues = res.getStringArray(R.array.rd_duration_values);
		length = tmpValues.length;
		reminderMethodValues = new ArrayList<Integer>(length);
		// Duration entries are stored after AppSettings.toIntervalMinutes, so reminderMethodValues
		// holds the converted numbers. addReminderRow and the save handler match and read those
		// converted values.
		for (int i = 0; i < length; i++) reminderMethodValues.add(AppSettings.toIntervalMinutes(Integer.parseInt(tmpValues[i])));
		reminderMethodLabels = new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.rd_duration_listst)));

		// reminderRows is still empty at this point, so this hides the reminder list and shows the
		// add row until loadEvent adds rows.
		updateRowVisibility();

		/* リマインダー追加ボタン */
		addReminderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An offset of 0 from settings means no default. The row is then requested with 1
				// and 1, and addReminderRow falls back to position 0 for any value it cannot find
				// in the lists.
				int offset = settings.getDefaultViewIndex();
				int duration = settings.getDurationSetting();
				if (offset == 0) {
					addReminderRow(reminderRows, reminderMinuteValues, reminderMinuteLabels, reminderMethodValues, reminderMethodLabels, 1, 1);
				} else {
					addReminderRow(reminderRows, reminderMinuteValues, reminderMinuteLabels, reminderMethodValues, reminderMethodLabels, offset, duration);
				}
			}
		});

		/* イベント保存ボタン */
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// History is saved before validation, so the title and place entries are stored
				// even when a check below rejects the save.
				saveHistory(NewDetailActivity.this, titleEdit, titleHistory, titleHistoryKeys);
				saveHistory(NewDetailActivity.this, placeEdit, placeHistory, placeHistoryKeys);

				/* タイトルから開始時刻・終了時刻を取り出す */
				/* 例: 11:00-12:00 ミーティングの件 */
				if (action != 2L) {						/* 編集以外なら */
					String titleStr = titleEdit.getText().toString();						/* タイトルを取り出す */
					if(titleStr.length() != 0) {
						// The title splits at its first space, and the head must match H:M-H:M
						// with an optional am/pm letter pair after each minute part. For
						// "11:00-12:00 Meeting", digits before the first ':' build sH, then sM up
						// to '-', then eH, then eM. The result is start 11:00, end 12:00 on the
						// same day, and title "Meeting".
						int workIndex = titleStr.indexOf(" ");
						if (workIndex != -1) {
							String workTime = titleStr.substring(0, workIndex);		/* スペース以前の文字列を取得する */
							String workTitle = titleStr.substring(workIndex + 1);	/* スペース以後の文字列を取得しなおす */
							if (workTime.matches("[0-9]{1,2}:[0-9]{1,2}(|a|A|am|AM|p|P|pm|PM)-[0-9]{1,2}:[0-9]{1,2}(|a|A|am|AM|p|P|pm|PM)") == true) {
								int cnt = 0;
								String sH = "", sM = "", eH = "", eM = "", sAPM = "", eAPM = "";
								for (int i = 0; i < workTime.length(); i++) {
									String tmp = workTime.substring(i, i + 1);
									if ("0123456789".indexOf(tmp) != -1) {			/* 数字なら */
										switch (cnt) {
											case 0:
												sH = TextFormatter.append(sH, tmp);	/* 開始時刻の「時」に保存する */
												break;
											case 1:
												sM = TextFormatter.append(sM, tmp);	/* 開始時刻の「分」に保存する */
												break;
											case 2:
												eH = TextFormatter.append(eH, tmp);	/* 終了時刻の「時」に保存する */
												break;
											case 3:
												eM = TextFormatter.append(eM, tmp);	/* 終了時刻の「分」に保存する */
												break;
										}
									}
									// Letters are kept only while cnt is 1 or 3, that is in the
									// minute parts, where the regex allows them. "9:30pm" gives
									// sAPM "pm".
									if ("amAMpmPM".indexOf(tmp) != -1) {			/* amかpmなら */
										switch (cnt) {
											case 1:											/* 開始時刻の「分」の場合 */
												sAPM = TextFormatter.append(sAPM, tmp);	/* 保存する */
												break;
											case 3:											/* 終了時刻の「分」の場合 */
												eAPM = TextFormatter.append(eAPM, tmp);	/* 保存する */
												break;
										}
									}
									// Each ':' or '-' moves to the next field, so cnt runs through
									// 0 to 3 across the four numbers.
									if (":-".indexOf(tmp) != -1) cnt++;
								}

								// The regex has already ensured one or two digits in each part, so
								// these parses receive only digit strings.
								int cH = Integer.parseInt(sH);		/* 時 */
								int cM = Integer.parseInt(sM);		/* 分 */
								int cEH = Integer.parseInt(eH);		/* 時 */
								int cEM = Integer.parseInt(eM);		/* 分 */

								// normalizeHour returns -1 for an hour that is out of range for
								// its suffix, and minutes must be below 60. Any failed check
								// leaves the title, startTime and endTime untouched.
								cH = normalizeHour(cH, sAPM);
								if (cH != -1) {
									if (cM < 60) {
										cEH = normalizeHour(cEH, eAPM);
										if (cEH != -1) {
											if (cEM < 60) {
												// Times are compared as HHMM integers on startTime's
												// current date. "23:00-3:00" gives 2300 > 300, so
												// the end is placed on the next day. Equal times
												// stay on the same day.
												if (((cH * 100) + cM) <= ((cEH * 100) + cEM)) {		/* 開始時間が終了時間以前なら終了時間に開始時間の日付をはめ込む */
													titleEdit.setText(workTitle);
													startTime.setTimeOfDay(cH, cM, 0);
													endTime.setDate(startTime.time.year, startTime.time.month, startTime.time.monthDay);
													endTime.setTimeOfDay(cEH, cEM, 0);
												} else {											/* 夜11:00-3:00のような指定の場合は終了時間を翌日にずらす */
													titleEdit.setText(workTitle);
													startTime.setTimeOfDay(cH, cM, 0);
													endTime.setDate(startTime.time.year, startTime.time.month, startTime.time.monthDay + 1);
													endTime.setTimeOfDay(cEH, cEM, 0);
												}
											}
										}
									}
								}
							}
						}
					}
				}

				/* 開始時刻のチェックは年のみを対象とする */
				if (startTime.time.year < 1970) {/* 1970未満 */
					// The checks run in this order: start year, end year, start after end, then
					// calendar. Only the first failing check shows an OK-only alert, and the form
					// stays open with nothing saved.
					AlertDialog.Builder builder = new AlertDialog.Builder(NewDetailActivity.this);
					builder.setTitle(R.string.calendar_delete_title);
					builder.setMessage(R.string.calendar_date_less);
					builder.setPositiveButton(R.string.okay, null);
					builder.show();
				} else if (endTime.time.year > 2036) {
					/* 終了時刻のチェック */
					AlertDialog.Builder builder = new AlertDialog.Builder(NewDetailActivity.this);
					builder.setTitle(R.string.calendar_delete_title);
					builder.setMessage(R.string.calendar_date_more);
					builder.setPositiveButton(R.string.okay, null);
					builder.show();
				}
				else if (startTime.toMillis() > endTime.toMillis()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(NewDetailActivity.this);
					builder.setTitle(R.string.calendar_delete_title);
					builder.setMessage(R.string.calendar_date_anteroposterior);
					builder.setPositiveButton(R.string.okay, null);
					builder.show();
				} else if (selectedCalendarId == -1L) {
					// -1 is the id of the placeholder row, so a real calendar must have been
					// picked or loaded before saving.
					AlertDialog.Builder builder = new AlertDialog.Builder(NewDetailActivity.this);
					builder.setTitle(R.string.calendar_delete_title);
					builder.setMessage(R.string.calendar_need_calendar);
					builder.setPositiveButton(R.string.okay, null);
					builder.show();
				} else {
					/* DBにデータ登録。ＤＢアクセス用クラスを生成する */
					CalendarEventController calendarEventController = CalendarEventController.getInstance(NewDetailActivity.this);

					/* DBアクセス用データクラスを生成する */
					EventContent eventData = new EventContent();

					/********************* 基本情報 ***********************************/
					eventData.eventId = eventId;											/* イベントＩＤ */

					/* タイトル */
					eventData.title = (titleEdit.getText().toString().equals("")) ? null : titleEdit.getText().toString();

					/* 詳細 */
					eventData.description = (descriptionEdit.getText().toString().equals("")) ? null : descriptionEdit.getText().toString();

					/* 場所 */
					eventData.location = (placeEdit.getText().toString().equals("")) ? null : placeEdit.getText().toString();

					/* 開始時刻 */
					eventData.start = startTime.toMillis();

					/* 終了時刻 */
					eventData.end = endTime.toMillis();

					/* 終日 */
					eventData.allDay = allDayCheckBox.isChecked();

					/* 繰り返し */
					EventContent.RecurrenceRule rule = new EventContent.RecurrenceRule(0);
					// The repeat fields are copied as they stand. weekStart is fixed to "SU",
					// count is fixed to 0, and parsed carries repeatChanged.
					rule.frequency = repeatType; // 繰返カテゴリ
					rule.weekStart = "SU";
					rule.byDayNames = repeatWeekDays; // 毎＊＊曜日
					rule.byDayOrdinals = repeatWeekOfMonth; // 毎＊＊月第＊＊週
					rule.byMonthDays = repeatMonthDays; // 毎＊＊月＊＊日
					rule.count = 0;
					rule.interval = repeatInterval; // インターバル
					rule.until = repeatRule; // 繰り返し終了日
					rule.parsed = repeatChanged;
					eventData.recurrenceRule = rule;
					/********************** 付加機能 ***********************************/
					/* カレンダー */
					eventData.calendarId = selectedCalendarId;

					/* 招待者 */
					ArrayList<EventContent.Attendee> attendees = new ArrayList<EventContent.Attendee>();
					// Each guest row becomes one attendee of type 1, built from the text currently
					// shown in that row.
					for (int j = 0; j < guestRows.size(); j++) {
						LinearLayout layout = guestRows.get(j);
						TextView nameString = (TextView) layout.findViewById(R.id.new_detail_guest_name);
						TextView mailString = (TextView) layout.findViewById(R.id.new_detail_guest_mail);
						String name = nameString.getText().toString();
						String email = mailString.getText().toString();
						attendees.add(new EventContent.Attendee(1, name, email));
					}

					/* カレンダーの所有者が招待者にいなければ追加する */
					AppSettings.CalendarInfo calendarContent = settings.getCalendarContent(selectedCalendarId);
					if (calendarContent != null) {
						boolean hasMe = false;
						for (EventContent.Attendee a : attendees) {
							if (a.email.equals(calendarContent.ownerAccount)) {
								hasMe = true;
								break;
							}
						}
						if (!hasMe) {
						attendees.add(new EventContent.Attendee(2, null, calendarContent.ownerAccount));
						}
						eventData.syncAccount = calendarContent.syncAccount;
						eventData.syncAccountType = calendarContent.syncAccountType;
					}

					eventData.attendees = attendees;
					// hasAttendeeData is set only when the list is non-empty. Otherwise it is left
					// as EventContent has it.
					if (eventData.attendees.size() != 0) {
						eventData.hasAttendeeData = true;
					}

					/* 共有とかステータスとか */
					eventData.visibility = visibility;
					eventData.transparency = transparency;
					eventData.guestsCanModify = guestsCanModify;
					eventData.guestsCanInviteOthers = guestsCanInviteOthers;
					eventData.guestsCanSeeGuests = guestsCanSeeGuests;

					/* 通知・リマインダー */
					ArrayList<EventContent.Reminder> reminders = new ArrayList<EventContent.Reminder>();
					// Spinner positions index the value lists, so rd_offset_values must line up
					// with rd_offset_listst, and rd_duration_values with rd_duration_listst. The
					// first spinner holds the reminder method, the second the minutes before.
					for (int k = 0; k < reminderRows.size(); k++) {
						LinearLayout layout = reminderRows.get(k);
						Spinner minutesSpinner = (Spinner) layout.findViewById(R.id.reminder_spinner);
						int minutes = reminderMinuteValues.get(minutesSpinner.getSelectedItemPosition());
						Spinner durationSpinner = (Spinner) layout.findViewById(R.id.duration_spinner);
						int duration = reminderMethodValues.get(durationSpinner.getSelectedItemPosition());

						// The first spinner's value goes into method and the second's into
						// minutes. loadEvent passes method and then minutes back to addReminderRow
						// in the same order, so a saved row reopens on the same two positions.
						EventContent.Reminder info = new EventContent.Reminder(0);
						info.method = minutes;
						info.minutes = duration;

						reminders.add(info);
					}

					eventData.reminders = reminders;
					if (eventData.reminders.size() != 0) {
						eventData.hasAlarm = true;
					}

					// These are whatever loadEvent last stored. They are empty strings until an
					// existing event has been loaded.
					eventData.recurrenceDate = extraInfoOne;
					eventData.exceptionRule = extraInfoTwo;
					eventData.exceptionDate = extraInfoThree;

					/* 編集/作成によって保存先を分ける */
					boolean saved = false;
					// Action 2 is the edit mode. When dirty is true, meaning the loaded event had
					// a recurrence rule, saved stays false here. The scope dialog's
					// SaveConfirmListener then does the update and the finish or error handling.
					if (action == 2L) {
						if (dirty) {
							/* 繰り返しイベントの編集時は更新範囲を選択させる */
							SaveConfirmListener okListener = new SaveConfirmListener(eventData);
							AlertDialog.Builder builder = new AlertDialog.Builder(NewDetailActivity.this);
							int msg = R.string.calendar_event_update_exist_info_one;
							builder.setMessage(msg);
							// text holds the loaded event's syncId and is null for a new form. The
							// all-succeeding button is offered only when it is non-empty and the
							// repeat settings were not changed.
							if (text != null && text.length() != 0) {
								/* 繰り返し設定が変更されていなければ「このイベントから将来すべて」を選択させる */
								if (!repeatChanged) {
									builder.setPositiveButton(R.string.calendar_event_update_all_succeeding_simple,
											okListener);
								}
							}
							builder.setNeutralButton(R.string.calendar_event_update_this_only,
									okListener);
							builder.show();
						} else {
							saved = calendarEventController.updateEvent(eventData);

						}
					}/*新規作成時の処理*/
					else {
						saved = calendarEventController.insertEvent(eventData);
					}
					// eventId is copied back from eventData, so any id the controller stored there
					// during insert or update is kept.
					eventId = eventData.eventId;
					// On success the form finishes first, and then the activity at
					// activityClassNames[3] is opened for the saved start and id.
					if (saved) {
						String string = RefillsApplication.activityClassNames[3];
						finish();
						CalendarHelper.openEventWithId(NewDetailActivity.this, string, eventData.start, eventData.eventId);
					}

					// The !dirty test keeps this error alert from appearing when the save was
					// handed to the scope dialog. That dialog reports its own result.
					if (!saved && !dirty) {
						AlertDialog.Builder builder = new AlertDialog.Builder(NewDetailActivity.this);
						builder.setTitle(R.string.calendar_delete_title);
						int msg = R.string.calendar_create_error;
						if (action == 2L) {
							msg = R.string.calendar_update_error;
						}
						builder.setMessage(msg);
						builder.setPositiveButton(R.string.okay,
								new NewDetailDoneListener(NewDetailActivity.this));
						builder.setCancelable(false);
						builder.show();
					}
				}
			}
		});

		/* 閉じるボタン */
		cancelButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// loadEvent runs before finish. In edit mode this repeats the event lookup, and
				// any alert it raises comes with it.
				loadEvent();
				finish();
			}
		});

		/* タイトルボタン */
		titleHistory = new ArrayList<String>();
		// Entries come back in key order. Since saveHistory writes the latest text at key 0, the
		// newest entry comes first.
		loadHistory(titleHistory, titleHistoryKeys);
		ImageButton title_add_button = (ImageButton) findViewById(R.id.new_detail_title_add_button);
		title_add_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				/* 履歴のリストから文字列を選択する */
				AlertDialog.Builder builder = new AlertDialog.Builder(NewDetailActivity.this);
				builder.setTitle(R.string.calendar_detail_history);
				HistoryPickListener pickListener = new HistoryPickListener(titleEdit, titleHistory);
				// The dialog items are built from the same list the listener holds, so the index
				// the listener receives picks the matching string. An empty history shows an empty
				// list.
				builder.setItems((String[]) titleHistory.toArray(new String[0]), pickListener);
				AlertDialog da = builder.create();
				da.show();
			}
		});

		/* 場所 */
		placeHistory = new ArrayList();
		// The place history works the same way as the title history, but with its own key array,
		// so the two never share stored entries.
		loadHistory(placeHistory, placeHistoryKeys);
		ImageButton place_add_button = (ImageButton) findViewById(R.id.new_detail_place_add_button);
		place_add_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* 履歴のリストから文字列を選択する */
				AlertDialog.Builder builder = new AlertDialog.Builder(NewDetailActivity.this);
				builder.setTitle(R.string.calendar_detail_history);
				HistoryPickListener pickListener = new HistoryPickListener(placeEdit, placeHistory);
				builder.setItems((String[]) placeHistory.toArray(new String[0]), pickListener);
				AlertDialog da = builder.create();
				da.show();
			}
		});

		// This must be the last step, because loadEvent needs every view, calendarIds and the
		// reminder value lists built above.
		loadEvent();
	}
	/**
	 * ピッカーを開いた時点での終了時刻と開始時刻の差（ミリ秒）
	 */
	public long endOffsetMillis = 0;

	/**
	 * The side and the gap end - start are stored at the moment a picker opens, not when a value
	 * is set. Equal start and end give a gap of 0, so moving the start then drags the end to the
	 * same time.
	 */
	public static void recordPickSource(NewDetailActivity an, boolean b) {
		an.endOffsetMillis = 0;
		an.startPicked = b;
		long s = an.startTime.toMillis();
		an.endOffsetMillis = an.endTime.toMillis() - s;
	}
	/**
	 * true after a start picker opened and false after an end picker. adjustEndTime reads it.
	 */
	public boolean startPicked = false;

	/**
	 * 終了時刻を調節する処理
	 * 開始側が変更された場合、または終了時刻が開始時刻より前になった場合、
	 * 記録した差を保って終了時刻を移動する。
	 */
	public static void adjustEndTime(NewDetailActivity an) {
		final long s = an.startTime.toMillis();
		final RefTime endTime = an.endTime;
		final long e = endTime.toMillis();
		// With startPicked false and the end still at or after the start, nothing moves. For
		// example, start 10:00 with the end changed from 11:00 to 12:00 keeps 12:00. The end
		// labels are rewritten only when the end is moved.
		if(an.startPicked || e - s < 0) {
			final long newEnd = s + an.endOffsetMillis;
			endTime.setMillis(newEnd);
			/* 終了日付と終了時刻のラベルを更新する */
			Date aToDate = new Date(endTime.toMillis());
			DateFormat afd = android.text.format.DateFormat.getMediumDateFormat(an);
			an.endDateButton.setText(afd.format(aToDate));
			DateFormat aft = android.text.format.DateFormat.getTimeFormat(an);
			an.endTimeButton.setText(aft.format(aToDate));
		}
	}

	/**
	 * 曜日をRRULEの曜日コードに変換する
	 */
	public static String weekDayCode(int day) {
		switch(day) {
			case Time.SUNDAY: return "SU";
			case Time.MONDAY: return "MO";
			case Time.TUESDAY: return "TU";
			case Time.WEDNESDAY: return "WE";
			case Time.THURSDAY: return "TH";
			case Time.FRIDAY: return "FR";
			case Time.SATURDAY: return "SA";
		}
		// Any value outside Time.SUNDAY to Time.SATURDAY gives an empty string.
		return "";
	}
	/**
	 * 開始日に合わせて繰り返しの曜日・日付を更新し、繰り返しの表示を更新する
	 */
	public static void updateRepeatSummary(NewDetailActivity context) {
		// Called after every date or time pick, so repeat days follow startTime even when the end
		// side was picked.
		final RefTime startTime = context.startTime;
		// Weekly: a null or single-day list becomes the start's weekday. A longer list keeps its
		// days and gains the start's weekday if it is missing, so {MO,WE} with a Friday start
		// becomes {MO,WE,FR}. An empty array also gains that day.
		if(context.repeatType == 5) {
			if(context.repeatWeekDays == null) {
				/* 現在の日の曜日 */
				context.repeatWeekDays = new String[1];
				context.repeatWeekDays[0] = weekDayCode(startTime.time.weekDay);
			} else if(context.repeatWeekDays.length == 1) {
				context.repeatWeekDays[0] = weekDayCode(startTime.time.weekDay);
			} else {
				ArrayList<String> list = new ArrayList<String>(Arrays.asList(context.repeatWeekDays));
				String target = weekDayCode(startTime.time.weekDay);
				if(list.indexOf(target) == -1) {
					list.add(target);
					context.repeatWeekDays = list.toArray(new String[0]);
				}
			}
			context.repeatWeekOfMonth = null;
			context.repeatMonthDays = null;
		} else if(context.repeatType == 6) {
			// This branch sets repeatWeekDays to null, so the branch below is skipped when
			// monthDays was in use. When both arrays are null, the monthly pattern is left
			// unchanged.
			if(context.repeatMonthDays != null) {
				/* 開始日の日付 */
				context.repeatMonthDays = new int[1];
				context.repeatMonthDays[0] = startTime.time.monthDay;
				context.repeatWeekDays = null;
				context.repeatWeekOfMonth = null;
			}
			if(context.repeatWeekDays != null) {
				context.repeatWeekDays = new String[1];
				context.repeatWeekDays[0] = weekDayCode(startTime.time.weekDay);
				context.repeatWeekOfMonth = new int[1];
				// The ordinal counts seven-day blocks from the 1st. Day 15 gives 14 / 7 + 1 = 3,
				// and day 29 gives 5, which is stored as -1.
				context.repeatWeekOfMonth[0] = (startTime.time.monthDay - 1) / 7 + 1;
				if(context.repeatWeekOfMonth[0] == 5) {
					context.repeatWeekOfMonth[0] = -1;
				}
				context.repeatMonthDays = null;
			}
		} else {
			context.repeatWeekDays = null;
			context.repeatWeekOfMonth = null;
			context.repeatMonthDays = null;
		}

		/* 繰り返し表示文字列生成 */
		String text = RecurrenceRule.toDisplayString(context, context.repeatType, context.repeatInterval, context.repeatWeekDays, context.repeatWeekOfMonth, context.repeatMonthDays);
		// This replaces any text the button had, including the label RepeatConfirmListener sets
		// just before calling here.
		context.repeatButton.setText(text);
	}
	/**
	 * Appends to repeatLabel. RepeatConfirmListener adds the day parts through this after setting
	 * the base label.
	 */
	public static void appendRepeatText(NewDetailActivity an, String append) {
		an.repeatLabel += append;
	}
	/**
	 * Returns the hour on a 0–23 scale, or -1 when it is invalid. With a, A, am or AM, 12 becomes
	 * 0 and anything above 12 is rejected. With the p forms, 0 and 12 become 12, 3 becomes 15, and
	 * 13 is rejected. With no suffix, anything above 23 is rejected.
	 */
	public static int normalizeHour(int cH, String sAPM) {
		if("a".equals(sAPM) || "A".equals(sAPM) || "am".equals(sAPM) || "AM".equals(sAPM)) {
			if(cH > 12) {
				return -1;
			} else {
				if(cH == 12) {
					cH = 0;
				}
			}
		} else if("p".equals(sAPM) || "P".equals(sAPM) || "pm".equals(sAPM) || "PM".equals(sAPM)) {
			if(cH > 12) {
				return -1;
			} else {
				if(cH == 0) {	/* 24時間制で12を入れる */
					cH = 12;
				} else if(cH != 12) {
					cH += 12;
				}
			}
		} else {
			if(cH > 23) {
				return -1;
			}
		}

		return cH;
	}

	/**
	 * Bound to one button and one RefTime, either start or end. It changes only the date on that
	 * RefTime and then lets adjustEndTime and updateRepeatSummary react.
	 */
	public final class DateSetListener implements DatePickerDialog.OnDateSetListener {
		public final Button button;
		public final RefTime refTime;

		public DateSetListener(Button diff_updateTermInterface, final RefTime r) {
			button = diff_updateTermInterface;
			refTime = r;
		}

		@Override
		public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			/* 時刻は変えないまま年月日だけ変更する */
			final RefTime r = refTime;
			final Time t = r.time;
			final int h = t.hour;
			final int m = t.minute;
			NewDetailActivity context = NewDetailActivity.this;
			// The year is clamped to the range 1970 to 2037 after an alert, and the clamped date
			// is still applied. For example, picking a year of 1965 sets 1970 with the picked
			// month and day.
			if(year < 1970) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.calendar_delete_title);
				builder.setMessage(R.string.calendar_date_less);
				builder.setPositiveButton(R.string.okay, null);
				builder.show();
				year = 1970;
			}
			if(year > 2037) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.calendar_delete_title);
				builder.setMessage(R.string.calendar_date_more);
				builder.setPositiveButton(R.string.okay, null);
				builder.show();
				year = 2037;
			}
			r.setDate(year, monthOfYear, dayOfMonth);
			r.setTimeOfDay(h, m, 0);

			/* 日付ラベルを更新する */
			Date d = new Date(r.toMillis());
			// The label is rewritten before adjustEndTime, which may then rewrite the end labels
			// if the end has to move.
			DateFormat df = android.text.format.DateFormat.getMediumDateFormat(context);
			button.setText(df.format(d));
			adjustEndTime(context);
			updateRepeatSummary(context);
		}
	}

	/**
	 * Same flow as DateSetListener, but only hour and minute change. The date is written back from
	 * the RefTime's own fields first.
	 */
	public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
		public final Button button;
		public final RefTime refTime;

		public TimeSetListener(Button diff_updateTermInterface, final RefTime r) {
			button = diff_updateTermInterface;
			refTime = r;
		}

		@Override
		public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			/* 年月日は変えないまま時・分だけ変更する */
			final RefTime r = refTime;
			final Time t = r.time;
			final int y = t.year;
			final int m = t.month;
			final int d = t.monthDay;
			NewDetailActivity context = NewDetailActivity.this;
			r.setDate(y, m, d);
			r.setTimeOfDay(hourOfDay, minute, 0);

			/* 時刻ラベルを更新する */
			Date d2 = new Date(r.toMillis());
			DateFormat tf = android.text.format.DateFormat.getTimeFormat(context);
			button.setText(tf.format(d2));
			/* 終了時刻の再設定 */
			adjustEndTime(context);
			updateRepeatSummary(context);
		}

	}

	/**
	 * Reads the repeat dialog on OK and rebuilds repeatType, repeatRule, repeatInterval, the three
	 * pattern arrays and repeatLabel. It then passes control to updateRepeatSummary, whose text is
	 * what the button finally shows.
	 */
	public final class RepeatConfirmListener implements android.view.View.OnClickListener {
		public final Button button;

		public RepeatConfirmListener(Button replace) {
			button = replace;
		}

		@Override
		public final void onClick(View v) {
			NewDetailActivity context = NewDetailActivity.this;
			/* ダイアログを閉じる */
			context.repeatDialog.dismiss();

			Resources res = context.getResources();

			// The spinner is still readable after dismiss. Its position is mapped through the
			// values list below, which must match the repeat button's list.
			int repeatPosition = context.repeatDialog.repeatSpinner.getSelectedItemPosition();

			/* 繰り返しカテゴリのリスト作成 */
			ArrayList<Integer> values = new ArrayList<Integer>();
			values.add(0);
			values.add(4);
			values.add(5);
			values.add(6);
			values.add(7);

			/* /res/values/arrays.xml参照 */
			String[] strings = res.getStringArray(R.array.rd_repeat_lists);
			ArrayList<String> repeatList = new ArrayList<String>(Arrays.asList(strings));

			/* 繰り返し設定が変更されたことを記録 */
			context.repeatChanged = true;

			/* カテゴリ取り出し */
			context.repeatType = values.get(repeatPosition);

			/* ダイアログ表示用ラベル・数値 */
			context.repeatLabel = repeatList.get(repeatPosition);
			// Only a repeating category reads the end date, interval and pattern. Category 0
			// clears them all in the else branch.
			if (context.repeatType != 0) {							/* 繰り返しなし以外なら */

				/******************************** 終了日 ********************************/
				String dateString = context.repeatDialog.endDateText.getText().toString();
				// Any text other than the no-end label must be year/month/day split on '/', with
				// the month counted from 1 in the text. For example, a month of 3 in the text
				// becomes Time month 2.
				if (dateString.equals(res.getString(R.string.label_no_end_date))) {
					context.repeatRule = null;
				} else {
					String[] dateStrings = dateString.split("/");
					int y = Integer.parseInt(dateStrings[0]);
					int m = Integer.parseInt(dateStrings[1]) - 1;
					int d = Integer.parseInt(dateStrings[2]);

					Time time = new Time();
					// The end is set to 23:59:59 local time on that day and then switched to UTC,
					// so the until value covers the whole local day.
					time.set(59, 59, 23, d, m, y);
					time.normalize(false);
					time.switchTimezone("UTC");
					context.repeatRule = time.format2445();
				}

				/******************************* intervalスピナライン *************************************/
				int intervalPosition = context.repeatDialog.unitSpinner.getSelectedItemPosition();		/* インターバルスピナーの現在のインデックス */
				String[] lists = res.getStringArray(R.array.rd_interval_lists);
				ArrayList<String> intervalList = new ArrayList<String>(Arrays.asList(lists));
				// The interval is the number at the spinner position in rd_interval_lists.
				// Position 0 keeps the category label, and any other position replaces it with the
				// count followed by the unit for the category.
				context.repeatInterval = Integer.parseInt(intervalList.get(intervalPosition));

				if (intervalPosition != 0) {
					if (context.repeatType == 4) {
						context.repeatLabel = StringFormatter.build(new StringBuilder(""), context.repeatInterval, "日ごと");
					}
					if (context.repeatType == 5) {
						context.repeatLabel = StringFormatter.build(new StringBuilder(""), context.repeatInterval, "週間ごと");
					}
					if (context.repeatType == 6) {
						context.repeatLabel = StringFormatter.build(new StringBuilder(""), context.repeatInterval, "ヶ月ごと");
					}
					if (context.repeatType == 7) {
						context.repeatLabel = StringFormatter.build(new StringBuilder(""), context.repeatInterval, "年ごと");
					}
				}

				/*第n週目、第n日、毎月x日指定に対応するのでそれぞれの場合分けをする*/
				/* 初期化 */
				context.repeatWeekDays = null;
				// All three arrays are cleared before being rebuilt, so no pattern from a previous
				// category remains.
				context.repeatWeekOfMonth = null;
				context.repeatMonthDays = null;

				/* 毎週 */
				if (context.repeatType == 5) {
					// Checked boxes add codes in Sunday-to-Saturday order, and their day names are
					// joined with "/". When no box is checked the array is empty, and
					// updateRepeatSummary then adds the start's weekday.
					ArrayList<String> weekList = new ArrayList<String>();
					String weeksChecked = "";
					if (context.repeatDialog.sundayBox.isChecked()) {
						weeksChecked += "日";
						weekList.add("SU");
					}
					if (context.repeatDialog.mondayBox.isChecked()) {
						if (!weeksChecked.equals("")) weeksChecked += "/";
						weeksChecked = TextFormatter.append(weeksChecked, "月");
						weekList.add("MO");
					}
					if (context.repeatDialog.tuesdayBox.isChecked()) {
						if (!weeksChecked.equals("")) weeksChecked += "/";
						weeksChecked = TextFormatter.append(weeksChecked, "火");
						weekList.add("TU");
					}
					if (context.repeatDialog.wednesdayBox.isChecked()) {
						if (!weeksChecked.equals("")) weeksChecked += "/";
						weeksChecked = TextFormatter.append(weeksChecked, "水");
						weekList.add("WE");
					}
					if (context.repeatDialog.thursdayBox.isChecked()) {
						if (!weeksChecked.equals("")) weeksChecked += "/";
						weeksChecked = TextFormatter.append(weeksChecked, "木");
						weekList.add("TH");
					}
					if (context.repeatDialog.fridayBox.isChecked()) {
						if (!weeksChecked.equals("")) weeksChecked += "/";
						weeksChecked = TextFormatter.append(weeksChecked, "金");
						weekList.add("FR");
					}
					if (context.repeatDialog.saturdayBox.isChecked()) {
						if (!weeksChecked.equals("")) weeksChecked += "/";
						weeksChecked = TextFormatter.append(weeksChecked, "土");
						weekList.add("SA");
					}

					context.repeatWeekDays = new String[weekList.size()];
					for (int i = 0; i < weekList.size(); i++) {
						context.repeatWeekDays[i] = weekList.get(i);
					}

					// A single day gets the 曜日 suffix. Several days are shown as the joined names
					// alone.
					if (weekList.size() == 1) appendRepeatText(context, " " + weeksChecked + "曜日");
					else appendRepeatText(context, " " + weeksChecked);
				}

				/* 毎月（＊日)の処理*/
				if (context.repeatType == 6) {
					// durationSpinner position 1 selects the nth-weekday form. Every other
					// position uses a day of the month.
					if (context.repeatDialog.durationSpinner.getSelectedItemPosition() != 1) {
						/* 毎＊月＊日を選択した場合 */
						context.repeatMonthDays = new int[1];
						// This day comes from the model. updateRepeatSummary, which runs at the
						// end, rewrites it from startTime's day.
						context.repeatMonthDays[0] = context.model.time.monthDay;
						appendRepeatText(context, " " + context.repeatMonthDays[0] + "日");
					} else {
						/* 毎＊月第＊＊週を選択した場合 */
						context.repeatWeekDays = new String[1];
						context.repeatWeekOfMonth = new int[1];
						String day = "";
						switch (context.model.time.weekDay) {
							case Time.SUNDAY:
								day = "日曜日";
								context.repeatWeekDays[0] = "SU";
								break;
							case Time.MONDAY:
								day = "月曜日";
								context.repeatWeekDays[0] = "MO";
								break;
							case Time.TUESDAY:
								day = "火曜日";
								context.repeatWeekDays[0] = "TU";
								break;
							case Time.WEDNESDAY:
								day = "水曜日";
								context.repeatWeekDays[0] = "WE";
								break;
							case Time.THURSDAY:
								day = "木曜日";
								context.repeatWeekDays[0] = "TH";
								break;
							case Time.FRIDAY:
								day = "金曜日";
								context.repeatWeekDays[0] = "FR";
								break;
							case Time.SATURDAY:
								day = "土曜日";
								context.repeatWeekDays[0] = "SA";
								break;
						}

						// This ordinal is used for the appended label. For example, day 7 gives 1
						// and day 16 gives 3. updateRepeatSummary later recomputes it from
						// startTime with its own formula.
						context.repeatWeekOfMonth[0] = context.model.time.monthDay / 8 + 1;

						appendRepeatText(context, " " + "第" + context.repeatWeekOfMonth[0] + day);
						if (context.repeatWeekOfMonth[0] == 5) {
							context.repeatWeekOfMonth[0] = -1;
						}
					}
				}
			} else {
				// Choosing no repeat clears the interval, until and pattern fields, and the saved
				// rule then carries frequency 0.
				context.repeatInterval = 0;/*繰り返しなし*/
				context.repeatRule = null;
				context.repeatWeekDays = null;
				context.repeatWeekOfMonth = null;
				context.repeatMonthDays = null;
			}
			String text = context.repeatLabel;
			// button is the repeatButton passed in by the repeat button handler, so
			// updateRepeatSummary overwrites this text right after.
			button.setText(text);

			/* 繰り返し項目の文字列更新処理 */
			updateRepeatSummary(context);

		}
	}

	/**
	 * カレンダー選択ダイアログの決定処理
	 */
	public final class CalendarPickListener implements View.OnClickListener {
		/**
		 * Receives the calendar button so that the chosen name can be shown on it.
		 */
		public final Button button;

		public CalendarPickListener(Button button) {
			this.button = button;
		}

		@Override
		public final void onClick(View v) {
			NewDetailActivity context = NewDetailActivity.this;
			context.calendarDialog.dismiss();
			// The position indexes the same optionIds and options lists the button handler passed
			// in. Choosing the placeholder sets -1, which blocks saving.
			int position = context.calendarDialog.optionSpinner.getSelectedItemPosition();
			context.selectedCalendarId = context.calendarDialog.optionIds.get(position).longValue();
			CharSequence name = context.calendarDialog.options.get(position);
			button.setText(name);
		}
	}

	/**
	 * リマインダー設定ダイアログの決定処理
	 */
	public final class ReminderConfirmListener implements View.OnClickListener {
		/**
		 * Copies the options dialog's spinner positions and checkboxes back into transparency,
		 * visibility and the three guest flags. A dialog closed without OK changes none of them.
		 */
		@Override
		public final void onClick(View v) {
			NewDetailActivity context = NewDetailActivity.this;
			context.optionsDialog.dismiss();
			Resources res = context.getResources();
			int showAsPosition = context.optionsDialog.showAsSpinner.getSelectedItemPosition();
			String[] showAsValues = res.getStringArray(R.array.rd_method_values);
			// Each value is the parsed entry at the spinner position in its resource array, so the
			// array order must match the spinner's entries.
			context.transparency = Integer.parseInt(new ArrayList<String>(Arrays.asList(showAsValues)).get(showAsPosition));
			int privacyPosition = context.optionsDialog.privacySpinner.getSelectedItemPosition();
			String[] privacyValues = res.getStringArray(R.array.rd_minute_values);
			context.visibility = Integer.parseInt(new ArrayList<String>(Arrays.asList(privacyValues)).get(privacyPosition));
			// subOptionBox maps to guestsCanModify, firstOptionBox to guestsCanInviteOthers, and
			// secondOptionBox to guestsCanSeeGuests.
			context.guestsCanModify = context.optionsDialog.subOptionBox.isChecked();
			context.guestsCanInviteOthers = context.optionsDialog.firstOptionBox.isChecked();
			context.guestsCanSeeGuests = context.optionsDialog.secondOptionBox.isChecked();
		}
	}

	/**
	 * 連絡先の選択から戻った時、同じゲストがいなければゲスト行を追加する。
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on request code 1 with RESULT_OK and both extras present. A guest counts as a
		// duplicate only when both the name and the mail match an existing row. A row that matches
		// on only one of them is still added.
		if (requestCode == 1
				&& resultCode == RESULT_OK
				&& data.getCharSequenceExtra("displayName") != null
				&& data.getCharSequenceExtra("email_address") != null) {
			final String displayName = data.getCharSequenceExtra(
					"displayName").toString();
			final String mailAddress = data.getCharSequenceExtra(
					"email_address").toString();
			boolean itemSet = false;
			ArrayList<LinearLayout> array = guestRows;
			for (LinearLayout ll : array) {
				TextView nameString = (TextView) ll
						.findViewById(R.id.new_detail_guest_name);
				TextView mailString = (TextView) ll
						.findViewById(R.id.new_detail_guest_mail);
				if (displayName.equals(nameString.getText().toString())
						&& mailAddress.equals(mailString.getText().toString())) {
					itemSet = true;
				}
			}
			if (!itemSet) {
				addGuestRow(array, displayName, mailAddress);
			}
		}

	}
	/* 参加者 */
	public final void addGuestRow(ArrayList<LinearLayout> array,
	                         final String name, final String mail) {
		// Rows are added to the view found by new_detail_guest_layout, which is the same view
		// reminderContainer holds. This is why loadEvent removes guest rows from
		// reminderContainer.
		LayoutInflater inflater = getLayoutInflater();
		final LinearLayout viewGroup = (LinearLayout) findViewById(R.id.new_detail_guest_layout);
		final LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.new_detail_guest, null);
		viewGroup.addView(layout);
		TextView nameString = (TextView) layout
				.findViewById(R.id.new_detail_guest_name);
		nameString.setText(name);
		TextView mailString = (TextView) layout
				.findViewById(R.id.new_detail_guest_mail);
		mailString.setText(mail);

		ImageButton removeButton = (ImageButton) layout
				.findViewById(R.id.new_detail_guest_remove_button);
		// The listener is given this activity, and guestRows holds the new row.
		removeButton.setOnClickListener(new NewDetailItemRemoveListener(this));
		array.add(layout);

		/* ゲストリスト */
		if (guestRows.size() == 0) reminderContainer.setVisibility(View.GONE);/* ＶＩＥＷ非表示 */
		else reminderContainer.setVisibility(View.VISIBLE);/* ＶＩＥＷ表示 */

	}

	/* リマインダー */
	public final void addReminderRow(final ArrayList<LinearLayout> rows, ArrayList<Integer> minuteValues, final ArrayList<String> minutes, final ArrayList<Integer> durationValues, final ArrayList<String> durations, int offset,
								int duration) {
		// The spinners show the label lists, and each opens at the position of offset in
		// minuteValues and of duration in durationValues. A value not in its list falls back to
		// position 0. For example, an offset of 1 that is absent from minuteValues opens on the
		// first label.
		LayoutInflater inflater = getLayoutInflater();
		final LinearLayout viewGroup = (LinearLayout) findViewById(R.id.new_detail_reminder_list_layout);
		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.new_detail_reminder, null);
		viewGroup.addView(layout);
		final Spinner notifyingSpinner = (Spinner) layout.findViewById(R.id.reminder_spinner);
		ArrayAdapter<String> notifyingAdapter = new ArrayAdapter<String>(NewDetailActivity.this, android.R.layout.simple_spinner_item, minutes);
		notifyingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		notifyingSpinner.setAdapter(notifyingAdapter);
		final Spinner repeatingSpinner = (Spinner) layout.findViewById(R.id.duration_spinner);
		ArrayAdapter<String> repeatingAdapter = new ArrayAdapter<String>(NewDetailActivity.this, android.R.layout.simple_spinner_item, durations);
		repeatingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		repeatingSpinner.setAdapter(repeatingAdapter);
		ImageButton remove_button = (ImageButton) layout.findViewById(R.id.new_detail_reminder_remove_button);
		remove_button.setOnClickListener(new NewDetailEntryRemoveListener(this));
		int index = minuteValues.indexOf(offset);
		if (index == -1) index = 0;
		notifyingSpinner.setSelection(index);
		index = durationValues.indexOf(duration);
		if (index == -1) index = 0;
		repeatingSpinner.setSelection(index);

		rows.add(layout);

		// Re-run after each add so that the fifth row hides the add row.
		updateRowVisibility();
	}

	/**
	 * The reminder list is GONE while it has no rows. guestListLayout is hidden once there are
	 * five or more reminder rows, and shown otherwise.
	 */
	public final void updateRowVisibility() {
		ArrayList<LinearLayout> array = reminderRows;
		if (array.size() == 0) {
			reminderListLayout.setVisibility(View.GONE);
		} else {
			reminderListLayout.setVisibility(View.VISIBLE);
			reminderListLayout.setBackgroundColor(3355443);
		}
		if (array.size() >= 5) guestListLayout.setVisibility(View.GONE);
		else guestListLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs when a button of the scope dialog for editing a repeating event is pressed. which -1 is
	 * the positive button, -2 the negative and -3 the neutral, as DialogInterface defines them.
	 */
	public final class SaveConfirmListener implements DialogInterface.OnClickListener {
		public final EventContent eventData;

		public SaveConfirmListener(EventContent e) {
			eventData = e;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			/* ダイアログを閉じる */
			dialog.dismiss();
			NewDetailActivity context = NewDetailActivity.this;
			CalendarEventController controller = CalendarEventController.getInstance(context);
			final EventContent eventData = this.eventData;
			boolean saved = false;
			// Positive updates with the original start and end in mode 0. Negative and neutral
			// pass 0 as the end, in modes 1 and 2.
			if (-1 == which) {
				saved = controller.updateEventInstance(eventData, context.originalStartMillis,
						context.originalEndMillis, 0);
			} else if (-2 == which) {
				saved = controller.updateEventInstance(eventData, context.originalStartMillis,
						0L, 1);
			} else if (-3 == which) {
				saved = controller.updateEventInstance(eventData, context.originalStartMillis,
						0L, 2);
			}
			context.eventId = eventData.eventId;

			// Unlike the main save path, the detail activity opens before finish here. On failure
			// the alert's OK button finishes the form.
			if (saved) {
				String string = RefillsApplication.activityClassNames[3];
				CalendarHelper.openEventWithId(context, string, eventData.start, eventData.eventId);
				context.finish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.calendar_delete_title);
				int msg = R.string.calendar_create_error;
				if (context.action == 2L) {
					msg = R.string.calendar_update_error;
				}
				builder.setMessage(msg);
				builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.setCancelable(false);
				builder.show();
			}
		}
	}

	/**
	 * Writes the picked history entry into its EditText. The index comes from the dialog built on
	 * the same list.
	 */
	public final class HistoryPickListener implements DialogInterface.OnClickListener {
		public final EditText target;
		public final ArrayList history;

		public HistoryPickListener(EditText target, ArrayList s) {
			this.target = target;
			history = s;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			target.setText((CharSequence) history.get(which));
		}
	}

	/* 画面の内容を読み込む（新規作成時は初期値、編集時はイベントの内容） */
	public final void loadEvent() {
		// Existing rows are removed first so that a reload, such as after onNewIntent or on
		// cancel, does not duplicate guests or reminders.
		for (LinearLayout row : guestRows) reminderContainer.removeView(row);
		guestRows.clear();
		reminderContainer.setVisibility(View.GONE);
		for (LinearLayout row : reminderRows) reminderListLayout.removeView(row);
		reminderRows.clear();
		updateRowVisibility();
		// The header text is chosen by action 2 alone, while the branch below also treats action 3
		// as an edit.
		if (action == 2L) {
			/* 編集の場合 */
			titleLabel.setText(R.string.title_todo);
		} else {
			/* 新規作成の場合 */
			titleLabel.setText(R.string.title_event);
		}
		// Only action 2 and 3 load an existing event. Every other value fills the form with
		// defaults for a new event.
		if (action != 2L && action != 3L) {
			// タイトル
			titleEdit.setText("");
			// 場所
			String palcePickName = CalendarHelper.parseLocationName(this.getIntent());
			// The place field is taken from the activity's starting intent, even when this load
			// was triggered by a later intent.
			placeEdit.setText(palcePickName);
			// 繰り返し
			repeatButton.setText(R.string.new_detail_repeat_label_none);
			repeatType = 0;
			/* 繰り返しルールを初期化する */
			repeatRule = null;
			repeatInterval = 0;
			repeatWeekDays = null;
			repeatWeekOfMonth = null;
			repeatMonthDays = null;
			// カレンダー
			selectedCalendarId = settings.getSelectedCalendarId();
			// accessLevel follows the calendar id from settings.
			accessLevel = settings.getCalendarAccessLevel(selectedCalendarId);
			// If the id from settings is not in calendarIds, the button shows the placeholder
			// label while selectedCalendarId keeps the id from settings.
			int index = calendarIds.indexOf(selectedCalendarId);
			if (index == -1) index = 0;
			calendarButton.setText(calendarNames.get(index));
			// 通知
			visibility = 0;
			transparency = 0;
			// 詳細設定
			guestsCanModify = false;
			guestsCanInviteOthers = true;
			guestsCanSeeGuests = true;
			// 通知リスト
			int minute = settings.getDefaultViewIndex();
			int method = settings.getDurationSetting();
			// A default reminder row is added only when the settings offset is non-zero.
			if (minute != 0) {
				ArrayList<LinearLayout> rows = reminderRows;
				addReminderRow(rows, reminderMinuteValues, reminderMinuteLabels, reminderMethodValues, reminderMethodLabels, minute, method);
			}
			// 詳細
			descriptionEdit.setText("");
			/* 開始日時の格納 */
			startTime.setMillis(model.toMillis());
			/* 終了時間の格納 */
			endTime.setMillis(model.toMillis());
			// Action 0 opens a one-hour event at the model's hour with all-day off. Other
			// new-event values follow the calendar settings instead.
			if (action == 0L) {
				allDayCheckBox.setChecked(false);
				// Action 0 keeps the model's minutes on the start and puts the end at the next
				// full hour. For example, 9:30 gives 9:30 to 10:00.
				endTime.setTimeOfDay(startTime.time.hour + 1, 0, 0);
			} else {
				// Other new-event actions follow settings. The all-day default gives start and end
				// both at 00:00 on the model's day. Otherwise the event runs from startHour to
				// startHour + 1, on the hour.
				int newEventAllDay = settings.getNewEventAllDay();
				if (newEventAllDay == 1) {
					/* 終日にチェックを入れる */
					allDayCheckBox.performClick();
					startTime.setTimeOfDay(0, 0, 0);
					endTime.setTimeOfDay(0, 0, 0);
				} else {
					allDayCheckBox.setChecked(false);
					int startHour = settings.getStartHour();
					startTime.setTimeOfDay(startHour, 0, 0);
					endTime.setTimeOfDay(startHour + 1, 0, 0);
				}
			}
			DateFormat df = android.text.format.DateFormat.getMediumDateFormat(this);
			DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);
			Date s = new Date(startTime.toMillis());
			Date e = new Date(endTime.toMillis());
			startDateButton.setText(df.format(s));
			startTimeButton.setText(tf.format(s));
			endDateButton.setText(df.format(e));
			endTimeButton.setText(tf.format(e));
			// A new form has no syncId, and the scope dialog only reads text for action 2.
			text = null;
		} else {
			CalendarEventController c = CalendarEventController.getInstance(this);
			// The instance is looked up by eventId and the model's time. A null result shows an
			// alert and returns with the rows already cleared and the other fields as they were.
			EventContent eventData = c.findEventInstance(eventId, model.toMillis());
			if (eventData == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(NewDetailActivity.this);
				builder.setTitle(R.string.calendar_dialog_delete);
				builder.setMessage(R.string.calendar_event_remove_error);
				builder.setPositiveButton(R.string.okay,
						new NewDetailConfirmListener(NewDetailActivity.this));
				builder.setCancelable(false);
				builder.show();
				return;
			}
			// A different id shows an alert, but the form is still filled from the returned event
			// below.
			if (eventId != eventData.eventId) {
				// 受け取ったＩＤと異なるイベントが返された場合、アラートをあげる。
				AlertDialog.Builder builder = new AlertDialog.Builder(NewDetailActivity.this);
				builder.setTitle(R.string.calendar_delete_title);
				builder.setMessage(R.string.calendar_event_reload_error);
				builder.setPositiveButton(R.string.okay,
						new NewDetailCancelListener(NewDetailActivity.this));
				builder.setCancelable(false);
				builder.show();
			}
			/* タイトル */
			titleEdit.setText((eventData.title == null) ? "" : eventData.title);
			/* 場所 */
			placeEdit.setText(eventData.location == null ? "" : eventData.location);
			/* 通常か終日かで初期値の設定方法が異なる 終日の場合はUTCの日付を使う。*/
			if (eventData.allDay) {
				{
					// All-day bounds are read as UTC dates and then set as local midnight.
					Time time = new Time();
					time.timezone = "UTC";
					time.normalize(true);
					time.set(eventData.start);
					time.normalize(true);
					startTime.setDate(time.year, time.month, time.monthDay);/*UTCの日付でセットする。*/
					startTime.setTimeOfDay(0, 0, 0);
					time = new Time();
					time.timezone = "UTC";
					time.normalize(true);
					time.set(eventData.end);
					time.normalize(true);
					endTime.setDate(time.year, time.month, time.monthDay);
					endTime.setTimeOfDay(0, 0, 0);
					// The end goes back one day, so an event stored from day D 00:00 UTC to day
					// D+1 00:00 UTC shows start and end both on D.
					endTime.subtractDays(1);

				}
			}/* システムの時刻で表示する。*/
			else {
				// A timed event is shown at its stored instants in the device's time zone.
				startTime.setMillis(eventData.start);
				endTime.setMillis(eventData.end);
			}
			DateFormat df = android.text.format.DateFormat.getMediumDateFormat(this);
			DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);
			Date s = new Date(startTime.toMillis());
			Date e = new Date(endTime.toMillis());
			startDateButton.setText(df.format(s));
			startTimeButton.setText(tf.format(s));
			endDateButton.setText(df.format(e));
			endTimeButton.setText(tf.format(e));
			/* 繰り返し文字列 */
			dirty = false;
			// dirty marks a loaded event with a recurrence rule. The save handler then asks for
			// the update scope instead of calling updateEvent.
			repeatButton.setText(R.string.new_detail_repeat_label_none);
			if (eventData.recurrenceRule != null) {
				dirty = true;
				repeatType = eventData.recurrenceRule.frequency;
				repeatRule = eventData.recurrenceRule.until;
				repeatInterval = eventData.recurrenceRule.interval;
				repeatWeekDays = eventData.recurrenceRule.byDayNames;
				repeatWeekOfMonth = eventData.recurrenceRule.byDayOrdinals;
				repeatMonthDays = eventData.recurrenceRule.byMonthDays;
				String text = RecurrenceRule.toDisplayString(this, repeatType, repeatInterval, repeatWeekDays, repeatWeekOfMonth, repeatMonthDays);
				repeatButton.setText(text);
			}
			/* カレンダー */
			selectedCalendarId = eventData.calendarId;
			accessLevel = settings.getCalendarAccessLevel(selectedCalendarId);
			// When the event's calendar is not in the list, for example because its access level
			// is below contributor, the selection falls back to the id from settings.
			int index = calendarIds.indexOf(eventData.calendarId);
			if (index == -1) {
				selectedCalendarId = settings.getSelectedCalendarId();
				accessLevel = settings.getCalendarAccessLevel(selectedCalendarId);
				index = calendarIds.indexOf(selectedCalendarId);
				if (index == -1) index = 0;
			}
			calendarButton.setText(calendarNames.get(index));
			/* 共有条件・イベントのステータス */
			visibility = eventData.visibility;
			transparency = eventData.transparency;
			guestsCanModify = eventData.guestsCanModify;
			guestsCanInviteOthers = eventData.guestsCanInviteOthers;
			guestsCanSeeGuests = eventData.guestsCanSeeGuests;
			/* ゲスト作成 */
			ArrayList<EventContent.Attendee> attendees = eventData.attendees;
			// Every attendee becomes a guest row, including an owner entry added by an earlier
			// save. The save handler re-adds the owner only if that email is missing.
			int count = attendees != null ? attendees.size() : 0;
			for (int j = 0; j < count; j++) {
				final String name = attendees.get(j).name;
				final String mail = attendees.get(j).email;
				addGuestRow(guestRows, name, mail);
			}
			/* 通知作成 */
			ArrayList<EventContent.Reminder> reminders = eventData.reminders;
			count = reminders != null ? reminders.size() : 0;
			// method and minutes are passed as the offset and duration that addReminderRow looks
			// up, the same order the save handler writes them.
			for (int k = 0; k < count; k++) {
				addReminderRow(reminderRows, reminderMinuteValues, reminderMinuteLabels, reminderMethodValues, reminderMethodLabels, reminders.get(k).method, reminders.get(k).minutes);
			}
			/* 詳細 */
			descriptionEdit.setText((eventData.description == null) ? "" : eventData.description);
			/* 終日の場合は時刻ボタンを無効にする */
			allDayCheckBox.setChecked(eventData.allDay);
			// setChecked does not fire the box's OnClickListener, so the time buttons are disabled
			// here by hand for all-day events.
			if (eventData.allDay) {
				startTimeButton.setEnabled(false);
				endTimeButton.setEnabled(false);
				startTimeButton.setTextColor(R.color.new_detail_all_day);
				endTimeButton.setTextColor(R.color.new_detail_all_day);
				startTimeButton.setFocusable(false);
				endTimeButton.setFocusable(false);
				startTimeButton.setVisibility(View.INVISIBLE);
				endTimeButton.setVisibility(View.INVISIBLE);
			}
			// These fields are kept for saving: syncId for the scope dialog, the original bounds
			// for updateEventInstance, and the extras for the EventContent.
			text = eventData.syncId;
			originalStartMillis = eventData.start;
			originalEndMillis = eventData.end;
			extraInfoOne = eventData.recurrenceDate;
			extraInfoTwo = eventData.exceptionRule;
			extraInfoThree = eventData.exceptionDate;
		}
	}

	/**
	 * Held newest first, with at most one entry per key in titleHistoryKeys. saveHistory uses the
	 * key count as its cap.
	 */
	public ArrayList titleHistory = null;
	/**
	 * Fifty keys, so the title history keeps at most fifty entries.
	 */
	public final String[] titleHistoryKeys = {"title_history_key_0", "title_history_key_1",
			"title_history_key_2", "title_history_key_3", "title_history_key_4", "title_history_key_5",
			"title_history_key_6", "title_history_key_7", "title_history_key_8", "title_history_key_9",
			"title_history_key_10", "title_history_key_11", "title_history_key_12", "title_history_key_13",
			"title_history_key_14", "title_history_key_15", "title_history_key_16", "title_history_key_17",
			"title_history_key_18", "title_history_key_19", "title_history_key_20", "title_history_key_21",
			"title_history_key_22", "title_history_key_23", "title_history_key_24", "title_history_key_25",
			"title_history_key_26", "title_history_key_27", "title_history_key_28", "title_history_key_29",
			"title_history_key_30", "title_history_key_31", "title_history_key_32", "title_history_key_33",
			"title_history_key_34", "title_history_key_35", "title_history_key_36", "title_history_key_37",
			"title_history_key_38", "title_history_key_39", "title_history_key_40", "title_history_key_41",
			"title_history_key_42", "title_history_key_43", "title_history_key_44", "title_history_key_45",
			"title_history_key_46", "title_history_key_47", "title_history_key_48", "title_history_key_49"};
	/** 場所の履歴*/
	public ArrayList placeHistory = null;
	/** 場所の履歴のキー*/
	public final String[] placeHistoryKeys = {"palce_history_key_0", "palce_history_key_1",
			"palce_history_key_2", "palce_history_key_3", "palce_history_key_4", "palce_history_key_5",
			"palce_history_key_6", "palce_history_key_7", "palce_history_key_8", "palce_history_key_9",
			"palce_history_key_10", "palce_history_key_11", "palce_history_key_12", "palce_history_key_13",
			"palce_history_key_14", "palce_history_key_15", "palce_history_key_16", "palce_history_key_17",
			"palce_history_key_18", "palce_history_key_19", "palce_history_key_20", "palce_history_key_21",
			"palce_history_key_22", "palce_history_key_23", "palce_history_key_24", "palce_history_key_25",
			"palce_history_key_26", "palce_history_key_27", "palce_history_key_28", "palce_history_key_29",
			"palce_history_key_30", "palce_history_key_31", "palce_history_key_32", "palce_history_key_33",
			"palce_history_key_34", "palce_history_key_35", "palce_history_key_36", "palce_history_key_37",
			"palce_history_key_38", "palce_history_key_39", "palce_history_key_40", "palce_history_key_41",
			"palce_history_key_42", "palce_history_key_43", "palce_history_key_44", "palce_history_key_45",
			"palce_history_key_46", "palce_history_key_47", "palce_history_key_48", "palce_history_key_49"};

	/**
	 * Builds a new list with the current text first, if it is non-empty, followed by the old
	 * entries that differ from it. It then writes them to keys 0 and up. For example, old [A, B,
	 * C] with text B gives [B, A, C]. Keys beyond the new size keep their stored values.
	 */
	public static void saveHistory(NewDetailActivity an, EditText src, ArrayList old, String[] keys) {
		String txt = src.getText().toString();
		ArrayList array = new ArrayList();
		/* 非空の値だけを登録する */
		if(txt.length() > 0) {
			// An empty field adds nothing, so the old entries shift up to fill keys from 0.
			array.add(txt);
		}
		/* 入力値と重複するものを除いて古い履歴を追加する */
		int len = keys.length;
		// old is the list loaded at onCreate. This method does not change it, so the pick dialog
		// keeps showing that list until the next load.
		for (Object i :old) {
			String s = (String)i;
			if(!s.equals(txt)) {
				array.add(s);
			}
			// The cap is checked after each add, so the list never grows past the number of keys.
			if(array.size() == len)
				break;
		}
		// Writes go to the default shared preferences, the same store loadHistory reads.
		SharedPreferences.Editor dest = PreferenceManager.getDefaultSharedPreferences(an).edit();
		for (int i1 = 0;i1 < array.size();i1++) {
			Object i = array.get(i1);
			dest.putString(keys[i1],(String)i);
			dest.commit();
		}
	}

	/**
	 * Clears the list and then reads every key in order. Missing or empty values are skipped, so
	 * gaps do not create blank items.
	 */
	public final void loadHistory(ArrayList array, String[] keys) {
		array.clear();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NewDetailActivity.this);
		for(int i = 0;i < keys.length;i++) {
			String value = sp.getString(keys[i],"");
			if(!"".equals(value)) {
				array.add(value);
			}
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		isFinishing();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
