/*
 * Lets the user edit an event's repeat rule. onCreate reads the rule's parts from the launching
 * intent into the eventRecurs fields, binds views and listeners, and calls updateViews to fill the
 * labels and tick the current frequency's checkbox. Ticking a frequency runs
 * FrequencyClickListener, which shows only that frequency's rows and stores the choice. Each edit
 * button opens a picker activity for a result, and onActivityResult copies the picked values back
 * into the fields and calls updateViews again. returnResult, reached through the back key, drops
 * parts the chosen frequency does not use, fills missing monthly parts from the start date, and
 * finishes with the rule as RESULT_OK extras.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;

import app.ui.OpenRepeatUntilClickListener;
import app.ui.RecurrenceRule;
import app.ui.RecurrenceRuleClickListener;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

public class EditEventRecurrenceRuleActivity extends Activity {

    /**
     * Event start in epoch milliseconds, read once in onCreate with the current time as default.
     * It is used to derive the default weekday and day of month.
     */
    public long startTime;
    /**
     * When true, dates derived from startTime are read in UTC, both in Time objects and in the
     * formatted start and until dates, so the shown calendar day does not depend on the device
     * zone.
     */
    public boolean eventAllDay;
	/**
	 * Holds one of the REPEAT_ constants below. FrequencyClickListener overwrites it when a
	 * frequency checkbox is clicked, and returnResult sends it back as "rrule_freq".
	 */
	public int eventRecursFrequency;
	/**
	 * Two-letter day codes from "MO" to "SU". In monthly mode a non-null array means the rule
	 * repeats on a weekday of a given week, paired with eventRecursByDayNum, rather than on fixed
	 * days of the month.
	 */
	public String[] eventRecursBy;
	/**
	 * Week of the month paired with eventRecursBy: 1 to 4, or -1 for the last week.
	 */
	public int[] eventRecursByDayNum;
	/**
	 * Days of the month for the fixed-day monthly mode. A single -1 is shown as the third
	 * month_by_day option in updateViews.
	 */
	public int[] eventRecursByMonthDay;
	/**
	 * Read from the intent but never edited here; returnResult sends 0 for every frequency
	 * constant.
	 */
	public int eventRecursCount;
	/**
	 * Shared by all four frequencies, so updateViews shows the same number in the daily, weekly,
	 * monthly and yearly rows. The values 0 and 1 both show the singular "every ..." text.
	 */
	public int eventRecursInterval;
	/**
	 * Until date as a string that updateViews reads with Time.parse. Null or empty shows the
	 * no-end-date text.
	 */
	public String eventRecursUntil;
	
	/**
	 * Frequency codes. These numbers go out as "rrule_freq" and are also passed to the interval
	 * picker as "repeat_freq".
	 */
	public static final int REPEAT_FREQ_DAILY = 4;
	public static final int REPEAT_FREQ_WEEKLY = 5;
	public static final int REPEAT_FREQ_MONTHLY = 6;
	public static final int REPEAT_FREQ_YEARLY = 7;
    public static final int REPEAT_NONE = 0;

	/**
	 * Request codes for startActivityForResult. onActivityResult matches on them to decide which
	 * extras to read from the returned intent.
	 */
	public static final int REQUEST_FREQUENCY = 1;
	public static final int REQUEST_REPEAT_ON = 2;
	public static final int REQUEST_REPEAT_BY = 3;
	public static final int REQUEST_REPEAT_UNTIL = 4;

	/**
	 * View references, all set by findViewById in onCreate before updateViews first runs. Every
	 * method below assumes they are non-null.
	 */
	public TextView titleText = null;
	public Button doneButton = null;
	public Button secondaryButton = null;
	public CheckBox noRepeatCheck = null;
	public CheckBox dailyCheck = null;
	public LinearLayout dailyLayout = null;
	public Button dailyEditButton = null;
	public TextView dailyIntervalText = null;
	public CheckBox weeklyCheck = null;
	public LinearLayout weeklyLayout = null;
	public Button weeklyEditButton = null;
	public TextView weeklyIntervalText = null;
	public LinearLayout weekdayLayout = null;
	public Button weekdayEditButton = null;
	public TextView weekdaysText = null;
	public CheckBox monthlyCheck = null;
	public LinearLayout monthlyLayout = null;
	public Button monthlyEditButton = null;
	public TextView monthlyIntervalText = null;
	public LinearLayout monthDayLayout = null;
	public Button monthDayEditButton = null;
	public TextView monthDaysText = null;
	public CheckBox yearlyCheck = null;
	public LinearLayout yearlyLayout = null;
	public Button yearlyEditButton = null;
	public TextView yearlyIntervalText = null;
	public TextView untilLabel = null;
	public Button untilButton = null;
	public TableLayout untilTable = null;
	public TextView startDateText = null;
	public TextView untilDateText = null;
	
	/**
	 * Both are read from AppSettings in onCreate. primaryTypeface goes on headings, options and
	 * buttons, and labelTypeface on the value texts.
	 */
	public Typeface primaryTypeface;
	public Typeface labelTypeface;
	
	/**
	 * Normalizes the fields for the chosen frequency and ends the activity with them as its
	 * result. Parts the frequency cannot use are nulled, so a stale weekly or monthly choice is
	 * not sent with, say, a daily rule. Interval and until are kept for every repeating frequency
	 * but cleared for REPEAT_NONE.
	 */
	public final void returnResult() {
    	switch (eventRecursFrequency) {
		case REPEAT_NONE:
			eventRecursBy = null;
			eventRecursByDayNum = null;
			eventRecursByMonthDay = null;
			eventRecursInterval = 0;
			eventRecursCount = 0;
			eventRecursUntil = null;
			break;
		
		// Daily keeps only interval and until.
		case REPEAT_FREQ_DAILY:
			eventRecursBy = null;
			eventRecursByDayNum = null;
			eventRecursByMonthDay = null;
			eventRecursCount = 0;
			break;
			
		// Weekly keeps the chosen weekdays in eventRecursBy; if none were picked, the field is
		// sent unchanged.
		case REPEAT_FREQ_WEEKLY:
			eventRecursByDayNum = null;
			eventRecursByMonthDay = null;
			eventRecursCount = 0;
			break;
			
		// Monthly has two modes, chosen by whether eventRecursBy is set: a weekday of a given
		// week, or fixed days of the month. Only the matching fields are kept.
		case REPEAT_FREQ_MONTHLY:
			if (eventRecursBy != null) {
				eventRecursByMonthDay = null;
				eventRecursCount = 0;
				
				// When eventRecursByDayNum is missing, both the weekday and its week are rebuilt
				// from the start date, replacing any eventRecursBy.
				if (eventRecursByDayNum == null
				|| "".equals(eventRecursBy)
				|| "".equals(eventRecursByDayNum)) {
					Time startDate = new Time();
					// For all-day events the Time is switched to UTC before set, so weekDay and
					// monthDay come from the UTC date of startTime rather than the local one.
					if (eventAllDay) {
		                startDate.timezone = Time.TIMEZONE_UTC;
		                startDate.normalize(true);
					}
					startDate.set(startTime);
					startDate.normalize(true);
					
					String day;
					// Time.weekDay counts 0 for Sunday to 6 for Saturday; 0 falls to the default
					// and becomes "SU".
					switch (startDate.weekDay) {
					case 1:
						day = "MO";
						break;
					case 2:
						day = "TU";
						break;
					case 3:
						day = "WE";
						break;
					case 4:
						day = "TH";
						break;
					case 5:
						day = "FR";
						break;
					case 6:
						day = "SA";
						break;
					default:
						day = "SU";
						break;
					}
					eventRecursBy = new String[] { day };
					
					// week of the month in which the start day falls
					eventRecursByDayNum = new int[1];
					// Rounds monthDay / 7 up. Day 15 gives 2 + 1 = 3 (third week), day 14 gives 2
					// + 0 = 2, and days 29 to 31 give 4 + 1 = 5.
					eventRecursByDayNum[0] = startDate.monthDay / 7
						+ (startDate.monthDay % 7 > 0 ? 1 : 0);
					
					// a fifth week is stored as the last week of the month
					if (eventRecursByDayNum[0] == 5)
						eventRecursByDayNum[0] = -1;
				}
			} else {
				// Fixed-day mode drops the weekday parts. If no days were picked, the start date's
				// day of month becomes the only one; for example, a start on the 23rd gives {23}.
				eventRecursBy = null;
				eventRecursByDayNum = null;
				eventRecursCount = 0;
				
				if (eventRecursByMonthDay == null
				|| eventRecursByMonthDay.length <= 0) {
					Time startDate = new Time();
					if (eventAllDay) {
		                startDate.timezone = Time.TIMEZONE_UTC;
		                startDate.normalize(true);
					}
					
					startDate.set(startTime);
					startDate.normalize(true);

					eventRecursByMonthDay = new int[] { startDate.monthDay };
				}
			}
			break;
			
		case REPEAT_FREQ_YEARLY:
			eventRecursBy = null;
			eventRecursByDayNum = null;
			eventRecursByMonthDay = null;
			eventRecursCount = 0;
			break;
		}
		
    	// The keys mirror the "rrule_" extras onCreate reads, so the caller reads the edited rule
    	// back under the same names. The week start is always "SU".
    	Intent intent = new Intent();
    	
		intent.putExtra("rrule_freq", eventRecursFrequency);
		intent.putExtra("rrule_wkst", "SU");
		intent.putExtra("rrule_by_day", eventRecursBy);
		intent.putExtra("rrule_by_day_num", eventRecursByDayNum);
		intent.putExtra("rrule_by_month_day", eventRecursByMonthDay);
		intent.putExtra("rrule_count", eventRecursCount);
		intent.putExtra("rrule_interval", eventRecursInterval);
		intent.putExtra("rrule_until", eventRecursUntil);
		
		// Every call reports RESULT_OK, including the one made by the back key, so leaving the
		// screen keeps the edits.
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Refreshes every label from the given values, then re-applies the frequency selection. All
	 * four frequency rows are filled whatever the frequency is, so switching checkboxes later only
	 * changes visibility. It runs at the end of onCreate and after every picker result.
	 */
	public final void updateViews(
		long eventStartTime, boolean eventAllDay,
		int eventFrequency,
		String[] eventWeekdays,
		int[] eventMonthdays,
		int eventInterval,
		String eventUntil) {
		
		String intervalText;
		
		// An interval above 1 fills the format string with the count; for example, 3 goes into
		// repeat_every_n_days. Both 0 and 1 show the plain "every day" text.
		if (eventInterval > 1) {
			intervalText = String.format(
				getResources().getString(R.string.repeat_every_n_days),
				eventInterval);
		} else {
			intervalText = getResources()
				.getString(R.string.repeat_every_day);
		}
	
		dailyIntervalText.setText(intervalText);
		
		if (eventInterval > 1) {
			intervalText = String.format(
				getResources().getString(R.string.repeat_every_n_weeks),
				eventInterval);
		} else {
			intervalText = getResources()
				.getString(R.string.repeat_every_week);
		}
		
		weeklyIntervalText.setText(intervalText);
		
		// One weekday shows its full label. Several show short labels joined by "/"; for example,
		// {"MO","WE","FR"} gives three short labels separated by two slashes.
		if (eventWeekdays != null && eventWeekdays.length != 0) {
			if (eventWeekdays.length == 1) {
				weekdaysText.setText(
					RecurrenceRule.getDayLabel(this, eventWeekdays[0]));
			} else {
				StringBuffer label = new StringBuffer();
				
				for (int i = 0; i < eventWeekdays.length; ++i) {
					label.append(
						RecurrenceRule.getDayShortLabel(this, eventWeekdays[i]));
					// A slash follows every label except the last.
					if (i + 1 != eventWeekdays.length) {
						label.append("/");
					}
				}
				
				weekdaysText.setText(label.toString());
			}
		} else {
			// With no weekday picked, the label shows the start date's weekday, found the same way
			// returnResult finds it.
			Time startDate = new Time();
			if (eventAllDay) {
				startDate.timezone = Time.TIMEZONE_UTC;
				startDate.normalize(true);
			}
			startDate.set(eventStartTime);
			startDate.normalize(true);
			
			String day;
			switch (startDate.weekDay) {
			case 1:
				day = "MO";
				break;
			case 2:
				day = "TU";
				break;
			case 3:
				day = "WE";
				break;
			case 4:
				day = "TH";
				break;
			case 5:
				day = "FR";
				break;
			case 6:
				day = "SA";
				break;
			default:
				day = "SU";
				break;
			}
			
			weekdaysText.setText(RecurrenceRule.getDayLabel(this, day));
		}
		
		if (eventInterval > 1) {
			intervalText = String.format(
				getResources().getString(R.string.repeat_every_n_months),
				eventInterval);
		} else {
			intervalText = getResources()
				.getString(R.string.repeat_every_month);
		}
		
		monthlyIntervalText.setText(intervalText);
		
		// Index 1 is shown whenever weekdays are set (weekday mode), index 2 when the month days
		// are exactly {-1}, and index 0 otherwise. The array therefore needs at least three
		// entries.
		String[] options = getResources().getStringArray(R.array.month_by_day);
		if (eventWeekdays != null) {
			monthDaysText.setText(options[1]);
		} else {
			int[] monthdays = eventMonthdays;
			
			// Without picked days, the start date's day of month is used. That value is 1 to 31,
			// so this path always ends on option 0.
			if (monthdays == null) {
				Time startDate = new Time();
				if (this.eventAllDay) {
		            startDate.timezone = Time.TIMEZONE_UTC;
		            startDate.normalize(true);
				}
				startDate.set(this.startTime);
				startDate.normalize(true);
				
				monthdays = new int[] { startDate.monthDay };
			}
			
			if (monthdays.length == 1
			&& monthdays[0] == -1) {
				monthDaysText.setText(options[2]);
			} else {
				monthDaysText.setText(options[0]);
			}
		}
		
		if (eventInterval > 1) {
			intervalText = String.format(
				getResources().getString(R.string.repeat_every_n_years),
				eventInterval);
		} else {
			intervalText = getResources()
				.getString(R.string.repeat_every_year);
		}
		
		yearlyIntervalText.setText(intervalText);
		
		// Uses the device locale's medium date format. For all-day events it is pinned to GMT so
		// the shown day matches the UTC-based dates above.
		java.text.DateFormat df = android.text.format.DateFormat
			.getMediumDateFormat(this);
		
		if (eventAllDay) {
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		
		Date date = new Date(eventStartTime);
		startDateText.setText(df.format(date));
		
		if (TextUtils.isEmpty(eventUntil)) {
			untilDateText.setText(R.string.no_end_date);
		} else {
			// The until string is parsed by Time.parse, normalized, and turned into milliseconds
			// with DST ignored before formatting.
			Time time = new Time();
			time.parse(eventUntil);
			time.normalize(true);
			long millis = time.toMillis(true);
			date = new Date(millis);
			untilDateText.setText(df.format(date));
		}
		
		// All boxes are cleared first, so performClick below toggles the chosen box to checked and
		// runs its FrequencyClickListener, which sets row visibility and eventRecursFrequency. A
		// frequency matching no case leaves every box cleared and the rows as they were.
		noRepeatCheck.setChecked(false);
		dailyCheck.setChecked(false);
		weeklyCheck.setChecked(false);
		monthlyCheck.setChecked(false);
		yearlyCheck.setChecked(false);

		switch (eventFrequency) {
		case REPEAT_FREQ_DAILY:
			dailyCheck.performClick();
			break;
		case REPEAT_FREQ_WEEKLY:
			weeklyCheck.performClick();
			break;
		case REPEAT_FREQ_MONTHLY:
			monthlyCheck.performClick();
			break;
		case REPEAT_FREQ_YEARLY:
			yearlyCheck.performClick();
			break;
		case REPEAT_NONE:
			noRepeatCheck.performClick();
			break;
		}
	}
	
	/**
	 * Copies a picker's answer into the fields only for RESULT_OK; a cancelled picker leaves them
	 * unchanged. updateViews runs for every result, cancelled or not.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_FREQUENCY:
			if (resultCode == RESULT_OK) {
				eventRecursInterval = data.getIntExtra("repeat_interval",
					eventRecursInterval);
			}
			break;
			
		case REQUEST_REPEAT_ON:
			if (resultCode == RESULT_OK) {
				// Replaces the weekday list wholesale; a missing extra sets it to null.
				eventRecursBy = data.getStringArrayExtra("repeat_by_day");
			}
			break;
			
		case REQUEST_REPEAT_BY:
			if (resultCode == RESULT_OK) {
				// All three monthly fields are overwritten together, and any the picker leaves out
				// become null. That null or non-null eventRecursBy then decides the monthly mode
				// in returnResult.
				eventRecursByMonthDay = data.getIntArrayExtra("by_month_day");
				eventRecursBy = data.getStringArrayExtra("by_day");
				eventRecursByDayNum = data.getIntArrayExtra("by_day_num");
			}
			break;
			
		case REQUEST_REPEAT_UNTIL:
			if (resultCode == RESULT_OK) {
				eventRecursUntil = data.getStringExtra("repeat_until");
			}
			break;
		}
		
		// Running updateViews re-clicks the frequency box, which also restores which rows are
		// visible.
		updateViews(startTime, eventAllDay,
			eventRecursFrequency, eventRecursBy, eventRecursByMonthDay,
			eventRecursInterval, eventRecursUntil);
	}

	/**
	 * Back does not cancel: it commits the current fields through returnResult.
	 */
	@Override
	public final void onBackPressed() {
		returnResult();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must come before setContentView, because Android throws if a window feature is
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		{
	        // Keeps the soft keyboard hidden on this screen.
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		
		setContentView(R.layout.activity_edit_event_recurrence_rule);
		
		// On API 34 and later, InsetsPaddingListener receives the decor view's window insets and
		// sets its padding.
		if (Build.VERSION.SDK_INT >= 34) {
			View root = getWindow().getDecorView();
			InsetsPaddingListener insetsListener = new InsetsPaddingListener();
			ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
		}
		
		final AppSettings appSettings = AppSettings.getInstance(this);
		primaryTypeface = appSettings.getPrimaryTypeface();
		labelTypeface = appSettings.getSecondaryTypeface();
		
		Intent intent = getIntent();
		// Missing extras fall back to defaults: start time now, frequency 0 (REPEAT_NONE), count
		// and interval 0, and null arrays and until.
		startTime = intent.getLongExtra("rrule_start_time",
				System.currentTimeMillis());
		intent.getLongExtra("rrule_end_time",
				System.currentTimeMillis());
		eventAllDay = intent.getBooleanExtra("rrule_all_day", false);
		eventRecursFrequency = intent.getIntExtra("rrule_freq", 0);
		intent.getStringExtra("rrule_wkst");
		eventRecursBy = intent.getStringArrayExtra("rrule_by_day");
		eventRecursByDayNum = intent.getIntArrayExtra("rrule_by_day_num");
		eventRecursByMonthDay = intent.getIntArrayExtra("rrule_by_month_day");
		eventRecursCount = intent.getIntExtra("rrule_count", 0);
		eventRecursInterval = intent.getIntExtra("rrule_interval", 0);
		eventRecursUntil = intent.getStringExtra("rrule_until");

		// Views must be looked up before any listener or updateViews touches them.
		titleText = (TextView) findViewById(R.id.title);
		doneButton = (Button) findViewById(R.id.done_button);
		secondaryButton = (Button) findViewById(R.id.secondary_button);
		
		titleText.setText(R.string.title_rrule);
		doneButton.setText(R.string.btn_save);
		secondaryButton.setText(R.string.btn_cancel);
		
		doneButton.setOnClickListener(
			new RecurrenceRuleClickListener(this));
		// The cancel button is hidden with INVISIBLE, so it still keeps its space in the layout.
		secondaryButton.setVisibility(View.INVISIBLE);

		noRepeatCheck = (CheckBox) findViewById(R.id.repeat_none_checkbox);
		
		dailyCheck = (CheckBox) findViewById(R.id.repeat_daily_checkbox);
		dailyLayout = (LinearLayout) findViewById(R.id.repeat_daily);
		dailyEditButton = (Button) findViewById(R.id.edit_daily);
		dailyIntervalText = (TextView) findViewById(R.id.repeat_daily_interval);
		
		weeklyCheck = (CheckBox) findViewById(R.id.repeat_weekly_checkbox);
		weeklyLayout = (LinearLayout) findViewById(R.id.repeat_weekly);
		weeklyEditButton = (Button) findViewById(R.id.edit_weekly);
		weeklyIntervalText = (TextView) findViewById(R.id.repeat_weekly_interval);
		weekdayLayout = (LinearLayout) findViewById(R.id.repeat_weekdays);
		weekdayEditButton = (Button) findViewById(R.id.edit_weekdays);
		weekdaysText = (TextView) findViewById(R.id.repeat_weekdays_value);
		
		monthlyCheck = (CheckBox) findViewById(R.id.repeat_monthly_checkbox);
		monthlyLayout = (LinearLayout) findViewById(R.id.repeat_monthly);
		monthlyEditButton = (Button) findViewById(R.id.edit_monthly);
		monthlyIntervalText = (TextView) findViewById(R.id.repeat_monthly_interval);
		monthDayLayout = (LinearLayout) findViewById(R.id.repeat_days);
		monthDayEditButton = (Button) findViewById(R.id.edit_days);
		monthDaysText = (TextView) findViewById(R.id.repeat_days_value);
		
		yearlyCheck = (CheckBox) findViewById(R.id.repeat_yearly_checkbox);
		yearlyLayout = (LinearLayout) findViewById(R.id.repeat_yearly);
		yearlyEditButton = (Button) findViewById(R.id.edit_yearly);
		yearlyIntervalText = (TextView) findViewById(R.id.repeat_yearly_interval);
		
		untilLabel = (TextView) findViewById(R.id.repeat_end_label);
		untilButton = (Button) findViewById(R.id.edit_end);
		untilTable = (TableLayout) findViewById(R.id.repeat_end_date);
		
		startDateText = (TextView) findViewById(R.id.repeat_start);
		untilDateText = (TextView) findViewById(R.id.repeat_end);
		
		dailyIntervalText.setTypeface(labelTypeface);
		weeklyIntervalText.setTypeface(labelTypeface);
		weekdaysText.setTypeface(labelTypeface);
		monthlyIntervalText.setTypeface(labelTypeface);
		monthDaysText.setTypeface(labelTypeface);
		yearlyIntervalText.setTypeface(labelTypeface);
		startDateText.setTypeface(labelTypeface);
		untilDateText.setTypeface(labelTypeface);

		((TextView) findViewById(R.id.repeat_option_label)).setTypeface(primaryTypeface);
		((TextView) findViewById(R.id.repeat_option_daily)).setTypeface(primaryTypeface);
		((TextView) findViewById(R.id.repeat_option_weekly)).setTypeface(primaryTypeface);
		((TextView) findViewById(R.id.repeat_option_day)).setTypeface(primaryTypeface);
		((TextView) findViewById(R.id.repeat_option_monthly)).setTypeface(primaryTypeface);
		((TextView) findViewById(R.id.repeat_option_month_day)).setTypeface(primaryTypeface);
		((TextView) findViewById(R.id.repeat_option_yearly)).setTypeface(primaryTypeface);
		((TextView) findViewById(R.id.repeat_start_label)).setTypeface(primaryTypeface);
		((TextView) findViewById(R.id.repeat_start_preview)).setTypeface(primaryTypeface);
		((TextView) findViewById(R.id.repeat_end_preview)).setTypeface(primaryTypeface);
		((TextView) findViewById(R.id.repeat_option_end_label)).setTypeface(primaryTypeface);
		untilLabel.setTypeface(primaryTypeface);
		((TextView) findViewById(R.id.repeat_end_occurrences_label)).setTypeface(primaryTypeface);
		((TextView) findViewById(R.id.repeat_end_date_label)).setTypeface(primaryTypeface);
		titleText.setTypeface(primaryTypeface);
		doneButton.setTypeface(primaryTypeface);
		secondaryButton.setTypeface(primaryTypeface);
		
		{
			// Each frequency checkbox gets its own FrequencyClickListener, and each edit button
			// gets a picker listener carrying the frequency it edits.
			View.OnClickListener frequencyOnClickListener = new FrequencyClickListener(
				REPEAT_NONE);
			noRepeatCheck.setOnClickListener(frequencyOnClickListener);
			
			frequencyOnClickListener = new FrequencyClickListener(REPEAT_FREQ_DAILY);
			dailyCheck.setOnClickListener(frequencyOnClickListener);
			
			View.OnClickListener intervalListener = new RepeatIntervalClickListener(
				this, REPEAT_FREQ_DAILY);
			dailyEditButton.setOnClickListener(intervalListener);
			
			frequencyOnClickListener = new FrequencyClickListener(REPEAT_FREQ_WEEKLY);
			weeklyCheck.setOnClickListener(frequencyOnClickListener);
			
			intervalListener = new RepeatIntervalClickListener(this,
				REPEAT_FREQ_WEEKLY);
			weeklyEditButton.setOnClickListener(intervalListener);
			
			// The start date's weekday and day of month are computed once here, in UTC for all-day
			// events, and passed into the weekday and month-day picker listeners.
			Time startDate = new Time();
			if (eventAllDay) {
                startDate.timezone = Time.TIMEZONE_UTC;
                startDate.normalize(true);
			}
			
			startDate.set(startTime);
			startDate.normalize(true);
			
			View.OnClickListener onOnClickListener = new RepeatOnClickListener(this,
				startDate.weekDay);
			weekdayEditButton.setOnClickListener(onOnClickListener);
			
			frequencyOnClickListener = new FrequencyClickListener(REPEAT_FREQ_MONTHLY);
			monthlyCheck.setOnClickListener(frequencyOnClickListener);
			
			intervalListener = new RepeatIntervalClickListener(this,
				REPEAT_FREQ_MONTHLY);
			monthlyEditButton.setOnClickListener(intervalListener);
			
			View.OnClickListener byOnClickListener = new MonthDayClickListener(this,
				startDate.monthDay);
			monthDayEditButton.setOnClickListener(byOnClickListener);
			
			frequencyOnClickListener = new FrequencyClickListener(REPEAT_FREQ_YEARLY);
			yearlyCheck.setOnClickListener(frequencyOnClickListener);
			
			intervalListener = new RepeatIntervalClickListener(this,
				REPEAT_FREQ_YEARLY);
			yearlyEditButton.setOnClickListener(intervalListener);
			
			View.OnClickListener endOnclickListener = new OpenRepeatUntilClickListener(
				this);
			untilButton.setOnClickListener(endOnclickListener);
		}
		
		// First fill of the labels. It also clicks the current frequency's checkbox, which decides
		// which rows are visible.
		updateViews(startTime, eventAllDay,
			eventRecursFrequency, eventRecursBy, eventRecursByMonthDay,
			eventRecursInterval, eventRecursUntil);
	}

	@Override
	public final void onStart() {
		super.onStart();
		
		// Reports this activity's start to the application object.
		RefillsApplication app = (RefillsApplication) getApplication();
		app.notifyActivityStarted(this);
	}

	/**
	 * Opens EditEventRruleRepeatEveryActivity with this button's frequency and the current
	 * interval. The answer returns under REQUEST_FREQUENCY, and onActivityResult reads its
	 * repeat_interval extra. As an inner class it reads eventRecursInterval at click time, so it
	 * sends the latest value.
	 */
	public final class RepeatIntervalClickListener implements
	View.OnClickListener {
		public RepeatIntervalClickListener(
			EditEventRecurrenceRuleActivity recurrenceRule,
			int byFrequency) {
			this.activity = recurrenceRule;
			this.frequency = byFrequency;
		}

		@Override
		public final void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this.activity,
				EditEventRruleRepeatEveryActivity.class.getName());
			intent.putExtra("repeat_freq", this.frequency);
			intent.putExtra("repeat_interval", eventRecursInterval);
			this.activity.startActivityForResult(intent,
				EditEventRecurrenceRuleActivity.REQUEST_FREQUENCY);
		}
		
		public final EditEventRecurrenceRuleActivity activity;
		public final int frequency;
	}
	
	/**
	 * Opens EditEventRruleRepeatOnActivity with the start date's weekday from onCreate and the
	 * current weekday list. The answer returns under REQUEST_REPEAT_ON as repeat_by_day.
	 */
	public final class RepeatOnClickListener implements View.OnClickListener {
		
		public RepeatOnClickListener(
				EditEventRecurrenceRuleActivity recurrenceRule,
				int dayOfWeek) {
			this.activity = recurrenceRule;
			this.weekday = dayOfWeek;
		}

		@Override
		public final void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this.activity,
					EditEventRruleRepeatOnActivity.class.getName());
			intent.putExtra("weekday", weekday);
			intent.putExtra("repeat_by_day", eventRecursBy);
			this.activity.startActivityForResult(intent, 
					EditEventRecurrenceRuleActivity.REQUEST_REPEAT_ON);
		}
		
		public final EditEventRecurrenceRuleActivity activity;
		public final int weekday;
	}
	
	/**
	 * Opens EditEventRruleRepeatByActivity with the start date's day of month, the three monthly
	 * fields, and the start time with its all-day flag. The answer returns under REQUEST_REPEAT_BY
	 * with by_month_day, by_day and by_day_num.
	 */
	public final class MonthDayClickListener implements View.OnClickListener {

		public MonthDayClickListener(EditEventRecurrenceRuleActivity recurrenceRule,
				int dayOfMonth) {
			this.activity = recurrenceRule;
			this.dayOfMonth = dayOfMonth;
		}

		@Override
		public final void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this.activity,
				EditEventRruleRepeatByActivity.class.getName());
			intent.putExtra("day_of_month", dayOfMonth);
			intent.putExtra("by_month_day", eventRecursByMonthDay);
			intent.putExtra("by_day", eventRecursBy);
			intent.putExtra("by_day_num", eventRecursByDayNum);
			intent.putExtra("start_time", startTime);
			intent.putExtra("all_day", eventAllDay);
			this.activity.startActivityForResult(intent,
				EditEventRecurrenceRuleActivity.REQUEST_REPEAT_BY);
		}
		
		public final EditEventRecurrenceRuleActivity activity;
		public final int dayOfMonth;
	}

	/**
	 * Selects one frequency. It first hides and unchecks everything, then shows only the rows for
	 * this.frequency, and finally stores the value in eventRecursFrequency for returnResult.
	 */
	public final class FrequencyClickListener implements View.OnClickListener {

		public FrequencyClickListener(int byFrequency) {
			this.frequency = byFrequency;
		}

		@Override
		public final void onClick(View v) {
			// The until button starts disabled and is enabled only for the four repeating
			// frequencies. REPEAT_NONE and unknown values leave it disabled and hidden.
			untilButton.setEnabled(false);
			
			noRepeatCheck.setChecked(false);
			dailyCheck.setChecked(false);
			weeklyCheck.setChecked(false);
			monthlyCheck.setChecked(false);
			yearlyCheck.setChecked(false);
			
			dailyLayout.setVisibility(View.GONE);
			weeklyLayout.setVisibility(View.GONE);
			weekdayLayout.setVisibility(View.GONE);
			monthlyLayout.setVisibility(View.GONE);
			monthDayLayout.setVisibility(View.GONE);
			yearlyLayout.setVisibility(View.GONE);
			untilLabel.setVisibility(View.GONE);
			untilTable.setVisibility(View.GONE);
			
			dailyEditButton.setVisibility(View.GONE);
			weeklyEditButton.setVisibility(View.GONE);
			weekdayEditButton.setVisibility(View.GONE);
			monthlyEditButton.setVisibility(View.GONE);
			monthDayEditButton.setVisibility(View.GONE);
			yearlyEditButton.setVisibility(View.GONE);
			untilButton.setVisibility(View.GONE);
			
			// Weekly and monthly show a second row, for weekdays or month days; daily and yearly
			// show only the interval row. All four show the until section.
			switch (this.frequency) {
			case REPEAT_FREQ_DAILY:
				untilButton.setEnabled(true);
				dailyCheck.setChecked(true);
				dailyLayout.setVisibility(View.VISIBLE);
				dailyEditButton.setVisibility(View.VISIBLE);
				untilLabel.setVisibility(View.VISIBLE);
				untilTable.setVisibility(View.VISIBLE);
				untilButton.setVisibility(View.VISIBLE);
				break;
			case REPEAT_FREQ_WEEKLY:
				untilButton.setEnabled(true);
				weeklyCheck.setChecked(true);
				weeklyLayout.setVisibility(View.VISIBLE);
				weekdayLayout.setVisibility(View.VISIBLE);
				weeklyEditButton.setVisibility(View.VISIBLE);
				weekdayEditButton.setVisibility(View.VISIBLE);
				untilLabel.setVisibility(View.VISIBLE);
				untilTable.setVisibility(View.VISIBLE);
				untilButton.setVisibility(View.VISIBLE);
				break;
			case REPEAT_FREQ_MONTHLY:
				untilButton.setEnabled(true);
				monthlyCheck.setChecked(true);
				monthlyLayout.setVisibility(View.VISIBLE);
				monthDayLayout.setVisibility(View.VISIBLE);
				monthlyEditButton.setVisibility(View.VISIBLE);
				monthDayEditButton.setVisibility(View.VISIBLE);
				untilLabel.setVisibility(View.VISIBLE);
				untilTable.setVisibility(View.VISIBLE);
				untilButton.setVisibility(View.VISIBLE);
				break;
			case REPEAT_FREQ_YEARLY:
				untilButton.setEnabled(true);
				yearlyCheck.setChecked(true);
				yearlyLayout.setVisibility(View.VISIBLE);
				yearlyEditButton.setVisibility(View.VISIBLE);
				untilLabel.setVisibility(View.VISIBLE);
				untilTable.setVisibility(View.VISIBLE);
				untilButton.setVisibility(View.VISIBLE);
				break;
			// REPEAT_NONE only ticks its own box, and every row stays hidden.
			case REPEAT_NONE:
				noRepeatCheck.setChecked(true);
				break;
			default:
				break;
			}
			
			// The value is stored even when it matches no case, which leaves every box unchecked.
			eventRecursFrequency = this.frequency;
		}
		
		public final int frequency;
	}
}
