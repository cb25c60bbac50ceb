/*
 * Lets the user edit an event's start and end, then returns them as an activity result. onCreate
 * reads start, end and the all-day flag from the launching Intent, and saveAndFinish sends them
 * back under the same keys after checking that start is not after end. A 42-cell month grid edits
 * the date and a four-box digit keypad edits the time; their listeners call applyDate and
 * applyTime, which rewrite startMillis and endMillis and refresh the labels. The shared mode value
 * selects which of start date, start time, end date or end time is edited, and durationMillis
 * carries the event length so that moving the start also moves the end.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;

import app.support.ColorTimeUtils;

import app.ui.AllDayCheckListener;
import app.ui.DismissListener;
import app.ui.EventTypeClickListener;
import app.ui.ModeOneClickListener;
import app.ui.ModeThreeClickListener;
import app.ui.ModeTwoClickListener;
import app.ui.ModeZeroClickListener;
import app.ui.NextMonthListener;
import app.ui.PreviousMonthListener;
import app.ui.RefTime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.Formatter;

public class EditEventTimeActivity extends Activity {

	/**
	 * Edit targets used as the mode value throughout. Any other value, such as -1, means no picker
	 * is shown, and applyDate and applyTime then leave start and end as they are.
	 */
	private static final int EVENT_TIME_MODE_START_DATE = 0;
	private static final int EVENT_TIME_MODE_START_TIME = 1;
	private static final int EVENT_TIME_MODE_END_DATE = 2;
	private static final int EVENT_TIME_MODE_END_TIME = 3;
	public static final int DEFAULT_MODE = EVENT_TIME_MODE_START_DATE;

	/**
	 * Current edit target; starts at -1, meaning no target. refreshDates and the AM/PM listener
	 * read this field rather than a captured mode.
	 */
	public int viewMode = -1;
	/**
	 * Event bounds in epoch milliseconds, rewritten by applyDate and applyTime; for all-day events
	 * they hold local wall-clock values while the activity runs.
	 */
	public long startMillis = 0;
	public long endMillis = 0;
	public boolean allDay = false;
	/**
	 * Event length captured as endMillis - startMillis by refreshDates and refreshTimeDisplay, so
	 * a start edit keeps the end the same distance away; listeners built earlier keep the value
	 * they were given.
	 */
	public long durationMillis = 0;
	/**
	 * First day of the month shown in the grid; selectedDay below is the day drawn with the
	 * highlighted background.
	 */
	public Time visibleMonth = null;
	public Time selectedDay = null;
	public AppSettings prefs = null;
	public TextView titleView = null;
	public Button primaryButton = null;
	public Button secondaryButton = null;
	public CheckBox startDateCheck = null;
	public CheckBox startTimeCheck = null;
	public CheckBox endDateCheck = null;
	public CheckBox endTimeCheck = null;
	public ToggleButton allDayToggle = null;
	public LinearLayout startPickerLayout = null;
	public Button startDateButton = null;
	public Button endDateButton = null;
	public TextView dateRangeText = null;
	public final TableRow[] weekRows = new TableRow[7];
	/**
	 * Grid widgets: 7 weekday header labels and 42 day cells, six weeks of seven days, filled in
	 * order starting on the configured first weekday.
	 */
	public final TextView[] weekdayLabels = new TextView[7];
	public final Button[] dayButtons = new Button[42];
	public LinearLayout timeLayout = null;
	/**
	 * Hour tens, hour ones, minute tens and minute ones, in that order; the index is the box
	 * number used by DigitClickListener, adjustTime and updateTimeDigits.
	 */
	public final CheckBox[] timeDigitBoxes = new CheckBox[4];
	public ToggleButton amPmToggle = null;
	/**
	 * Keypad buttons indexed by the digit they enter, so digitButtons[i] types i.
	 */
	public final Button[] digitButtons = new Button[10];
	public Button plusButton = null;
	public Button minusButton = null;
	public Button clearButton = null;
	/**
	 * pickerBaseTime fixes the calendar date that readTypedTime and adjustTime combine with the
	 * edited hour and minute; pickerTime holds the time being edited.
	 */
	public Time pickerBaseTime = null;
	public Time pickerTime = null;
	public Typeface defaultTypeface = null;
	public Typeface numberTypeface = null;

	/**
	 * Back acts as confirm: it returns the result, or shows the ordering dialog and keeps the
	 * activity open when start is after end.
	 */
	@Override
	public final void onBackPressed() {

		saveAndFinish();
	}

	/**
	 * Bound to one grid cell: carries that cell's year, 0-based month and day, plus the mode and
	 * event length current when the grid was drawn, and passes them to applyDate.
	 */
	public final class DayClickListener implements View.OnClickListener {

		public final int mode;
		public final int year;
		public final int month;
		public final int day;
		public final long durationMillis;

		public DayClickListener(int mode, int year, int month, int day,
				long durationMillis) {

			this.mode = mode;

			this.year = year;
			this.month = month;
			this.day = day;

			this.durationMillis = durationMillis;
		}

		@Override
		public final void onClick(View view) {

			applyDate(EditEventTimeActivity.this, this.mode, this.year, this.month, this.day,
					this.durationMillis);
		}
	}

	/**
	 * Receives a DatePickerDialog result; its month is 0-based like Time.month, so the values go
	 * to applyDate unchanged.
	 */
	public final class DateSetListener implements
			DatePickerDialog.OnDateSetListener {

		public final int mode;
		public final long durationMillis;

		public DateSetListener(int mode, long durationMillis) {

			this.mode = mode;
			this.durationMillis = durationMillis;
		}

		@Override
		public final void onDateSet(DatePicker view, int year, int month, int day) {

			applyDate(EditEventTimeActivity.this, this.mode, year, month, day, this.durationMillis);
		}
	}

	/**
	 * Receives a TimePickerDialog result and applies it with seconds set to zero.
	 */
	public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

		public final int mode;
		public final long durationMillis;

		public TimeSetListener(int mode, long durationMillis) {

			this.mode = mode;
			this.durationMillis = durationMillis;
		}

		@Override
		public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			applyTime(EditEventTimeActivity.this, this.mode, hourOfDay, minute, 0, this.durationMillis);
		}
	}

	/**
	 * By the time onClick runs the ToggleButton has already flipped, so readTypedTime reads the
	 * new half: 07:30 switched from AM to PM becomes 19:30. The keypad is then redrawn with the
	 * first box selected and the time is applied to the current viewMode.
	 */
	public final class AmPmClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View view) {

			readTypedTime(EditEventTimeActivity.this);

			updateTimeDigits(EditEventTimeActivity.this.viewMode, 0, EditEventTimeActivity.this.pickerTime);

			applyTime(EditEventTimeActivity.this, EditEventTimeActivity.this.viewMode,
					EditEventTimeActivity.this.pickerTime.hour, EditEventTimeActivity.this.pickerTime.minute,
					EditEventTimeActivity.this.pickerTime.second, EditEventTimeActivity.this.durationMillis);
		}
	}

	/**
	 * One class serves the keypad, plus, minus, digit boxes and clear button. Each instance
	 * captures the box that was selected when updateTimeDigits built it, so updateTimeDigits must
	 * run after every change to move the selection.
	 */
	public final class DigitClickListener implements View.OnClickListener {

		// step: 0 = digit entered, 1 = box selected, 2 = increment, 3 = decrement
		public final int mode;
		public final int step;
		/**
		 * Box index 0 to 3, or 4 for the clear button; digit is the value typed for step 0 and -1
		 * otherwise.
		 */
		public final int box;
		public final int digit;

		public DigitClickListener(int mode, int step, int box, int digit) {

			this.mode = mode;
			this.step = step;
			this.box = box;
			this.digit = digit;
		}

		@Override
		public final void onClick(View view) {

			switch (this.step) {
				case 0: {
					// Writes the digit into the selected box before the time is re-read from all
					// four boxes.
					EditEventTimeActivity.this.timeDigitBoxes[this.box].setText(String.valueOf(this.digit));

					// After an hour tens digit, the ones box is forced to a value that keeps the
					// hour valid. In 24-hour mode a 2 sets ones to 0, so the hour cannot pass 23.
					// In 12-hour mode a 1 gives 10 and a 0 gives 01, never 00.
					if (this.box == 0) {
						if (DateFormat.is24HourFormat(EditEventTimeActivity.this)) {
							if (this.digit == 2) {
								EditEventTimeActivity.this.timeDigitBoxes[1].setText(String.valueOf(0));
							}
						} else {
							if (this.digit == 1) {
								EditEventTimeActivity.this.timeDigitBoxes[1].setText(String.valueOf(0));
							} else if (this.digit == 0) {
								EditEventTimeActivity.this.timeDigitBoxes[1].setText(String.valueOf(1));
							}
						}
					}

					// Rebuilds pickerTime from the four boxes; the date stays that of
					// pickerBaseTime.
					readTypedTime(EditEventTimeActivity.this);
					break;
				}
				// Plus and minus change pickerTime directly through adjustTime, and the selection
				// stays on the same box.
				case 2: {
					adjustTime(EditEventTimeActivity.this, this.box, 1);
					break;
				}
				case 3: {
					adjustTime(EditEventTimeActivity.this, this.box, -1);
					break;
				}
			}

			// A digit entry advances the selection by one box, while box taps, plus and minus keep
			// it. Example: a digit typed in box 3 gives nextBox 4.
			int nextBox = this.step == 0 ? this.box + 1 : this.box;

			switch (nextBox) {
				case 0:
				case 1:
				case 2:
				case 3: {
					// Redraws the boxes from pickerTime, since adjustTime may have carried into
					// the hour, and rebinds every listener to the new box before the time is
					// copied into startMillis or endMillis.
					updateTimeDigits(this.mode, nextBox, EditEventTimeActivity.this.pickerTime);

					applyTime(EditEventTimeActivity.this, this.mode, EditEventTimeActivity.this.pickerTime.hour,
							EditEventTimeActivity.this.pickerTime.minute, EditEventTimeActivity.this.pickerTime.second,
							EditEventTimeActivity.this.durationMillis);
					break;
				}
				case 4: {
					// Past the last digit the selection returns to the first box.
					updateTimeDigits(this.mode, 0, EditEventTimeActivity.this.pickerTime);

					applyTime(EditEventTimeActivity.this, this.mode, EditEventTimeActivity.this.pickerTime.hour,
							EditEventTimeActivity.this.pickerTime.minute, EditEventTimeActivity.this.pickerTime.second,
							EditEventTimeActivity.this.durationMillis);
					break;
				}
			}
		}
	}

	/**
	 * Moves start or end to the given calendar day, keeping its hour and minute and zeroing
	 * seconds. Example: start 10:30 with one hour of duration, and a day five days later is
	 * tapped; start becomes 10:30 on that day and end 11:30. An end before the start is refused
	 * with a dialog, and both values stay as they were.
	 */
	public static void applyDate(EditEventTimeActivity activity, int mode, int year, int month, int day,
			long durationMillis) {

		// Although named utcTime, this Time is in the zone from getTimeZoneId, so its hour and
		// minute are local wall-clock values.
		Time utcTime = new Time(ColorTimeUtils.getTimeZoneId(activity.getApplicationContext(), false));

		switch (mode) {
			// The source instant supplies the hour and minute to keep; any mode other than the two
			// date modes falls back to the current time.
			case EVENT_TIME_MODE_START_DATE: {
				utcTime.set(activity.startMillis);
				break;
			}
			case EVENT_TIME_MODE_END_DATE: {
				utcTime.set(activity.endMillis);
				break;
			}
			default: {
				utcTime.set(System.currentTimeMillis());
				break;
			}
		}

		// Time.set takes second, minute, hour, day, month and year in that order; normalize(true)
		// rolls out-of-range fields over and computes millis while ignoring the DST flag.
		utcTime.set(0, utcTime.minute, utcTime.hour, day, month, year);

		long utcMillis = utcTime.normalize(true);
		long newStartMillis = 0;
		long newEndMillis = 0;

		// Start-date edits shift the end by the stored duration; end-date edits replace only the
		// end.
		switch (mode) {
			case EVENT_TIME_MODE_START_DATE: {
				newStartMillis = utcMillis;
				newEndMillis = utcMillis + durationMillis;
				break;
			}
			case EVENT_TIME_MODE_END_DATE: {
				newStartMillis = activity.startMillis;
				newEndMillis = utcMillis;
				break;
			}
			default: {
				newStartMillis = activity.startMillis;
				newEndMillis = activity.endMillis;
				break;
			}
		}

		// Equal start and end are accepted.
		if (newStartMillis <= newEndMillis) {
			activity.startMillis = newStartMillis;
			activity.endMillis = newEndMillis;

			// Points the grid at the chosen day's month and marks that day as selected.
			activity.visibleMonth.set(1, month, year);
			activity.visibleMonth.normalize(true);

			activity.selectedDay.set(day, month, year);
			activity.selectedDay.normalize(true);

			activity.updateCalendarGrid(mode, activity.visibleMonth);
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

			alertDialog.setTitle(R.string.application_error_dialog_title);

			alertDialog.setMessage(R.string.edit_event_time_set_error_dialog_message);

			alertDialog.setPositiveButton(R.string.edit_event_time_set_error_dialog_button_caption,
					new DismissListener());

			alertDialog.show();
		}

		// Runs after both success and refusal: the labels show the stored values, and refreshDates
		// recomputes durationMillis and rebuilds selectedDay and visibleMonth from them.
		activity.updateLabels(activity.startMillis, activity.endMillis, activity.allDay);

		activity.refreshDates(mode);
	}

	/**
	 * Rebuilds pickerTime from the four digit boxes on the date of pickerBaseTime, with seconds
	 * zeroed. Every text this class writes to the boxes is a single digit; parseInt would throw on
	 * anything else. Example in 12-hour mode: boxes 0, 7, 3, 0 with PM checked give 19:30.
	 */
	public static void readTypedTime(EditEventTimeActivity activity) {

		String thStr = activity.timeDigitBoxes[0].getText().toString();
		String tsStr = activity.timeDigitBoxes[1].getText().toString();
		String mtStr = activity.timeDigitBoxes[2].getText().toString();
		String msStr = activity.timeDigitBoxes[3].getText().toString();

		int th = Integer.parseInt(thStr);
		int ts = Integer.parseInt(tsStr);
		int mt = Integer.parseInt(mtStr);
		int ms = Integer.parseInt(msStr);

		int hour = th * 10 + ts;
		int minute = mt * 10 + ms;

		// 12-hour conversion: PM adds 12 to every hour except 12, and 12 AM becomes hour 0, while
		// 12 PM stays 12.
		if (!DateFormat.is24HourFormat(activity)) {
			if (activity.amPmToggle.isChecked()) {
				if (hour != 12) {
					hour += 12;
				}
			} else {
				if (hour == 12) {
					hour = 0;
				}
			}
		}

		int year = activity.pickerBaseTime.year;
		int month = activity.pickerBaseTime.month;
		int day = activity.pickerBaseTime.monthDay;

		activity.pickerTime.set(0, minute, hour, day, month, year);
		activity.pickerTime.normalize(true);
	}

	/**
	 * Adds offset (+1 or -1 from plus and minus) at the place value of the given box and stores
	 * the result in pickerTime on pickerBaseTime's date. Wrapping past midnight therefore never
	 * changes the day: 23:55 plus ten minutes gives 00:05 of the same date.
	 */
	public static void adjustTime(EditEventTimeActivity activity, int box, int offset) {

		int hour = activity.pickerTime.hour;
		int minute = activity.pickerTime.minute;

		switch (box) {
			case 0: {
				// 24-hour tens: the hour moves by 10 only if it stays within 0 to 23, so 15 + 10
				// is ignored while 15 - 10 gives 5.
				if (DateFormat.is24HourFormat(activity)) {
					int newHour = hour + offset * 10;

					if (0 <= newHour && newHour < 24) {
						hour = newHour;
					}
				} else {
					// oldHour is the hour as shown on a 12-hour face: 0 and 12 show as 12, and 13
					// to 23 show as 1 to 11.
					int oldHour = 0;

					if (hour == 0) {
						oldHour = 12;
					} else if (0 < hour && hour < 12) {
						oldHour = hour;
					} else if (hour == 12) {
						oldHour = 12;
					} else if (12 < hour && hour < 24) {
						oldHour = hour - 12;
					} else {
						oldHour = 12;
					}

					int newHour = oldHour + offset * 10;

					// An in-range result keeps the AM or PM half, so 01 + 10 gives 11 and 13 + 10
					// gives 23. Otherwise the press switches between AM and PM: 05 + 10 = 15 is out
					// of range, so 05:xx becomes 17:xx.
					if (0 < newHour && newHour <= 12) {
						hour = newHour % 12 + (hour >= 12 ? 12 : 0);
					} else {
						// Example: at 12 PM, plus gives 22, which is out of range, so hour 12
						// becomes 24 % 24 = 0, that is 12 AM.
						hour += 12;
						hour %= 24;
					}
				}
				break;
			}
			// Hour ones: adding 24 before the modulo keeps the result non-negative, so 0 minus 1
			// gives 23.
			case 1: {
				hour += offset;
				hour += 24;
				hour %= 24;
				break;
			}
			// Minute tens: a carry or borrow moves the hour by one, wrapping within 0 to 23.
			// Example: 10:55 + 10 gives minute 65, so 11:05; 10:03 - 10 gives -7, so 09:53.
			case 2: {
				minute += offset * 10;

				if (minute >= 60) {
					hour = (hour + 25) % 24;
					minute = (minute + 60) % 60;
				} else if (minute < 0) {
					hour = (hour + 23) % 24;
					minute = (minute + 60) % 60;
				}

				break;
			}
			// Minute ones carry the same way: 10:59 + 1 gives 11:00.
			case 3: {
				minute += offset;

				if (minute >= 60) {
					hour = (hour + 25) % 24;
					minute = (minute + 60) % 60;
				} else if (minute < 0) {
					hour = (hour + 23) % 24;
					minute = (minute + 60) % 60;
				}

				break;
			}
		}

		int year = activity.pickerBaseTime.year;
		int month = activity.pickerBaseTime.month;
		int day = activity.pickerBaseTime.monthDay;

		activity.pickerTime.set(0, minute, hour, day, month, year);
		activity.pickerTime.normalize(true);
	}

	/**
	 * Sets the hour, minute and second of start or end while keeping its calendar date in the zone
	 * from getTimeZoneId. Start edits move the end by durationMillis: with start 09:00 and two
	 * hours of duration, a new start of 14:30 gives an end of 16:30. No dialog is shown here;
	 * saveAndFinish enforces the order when saving.
	 */
	public static void applyTime(EditEventTimeActivity activity, int mode, int hour, int minute, int second,
			long durationMillis) {

		Time utcTime = new Time(ColorTimeUtils.getTimeZoneId(activity.getApplicationContext(), false));

		switch (mode) {
			case EVENT_TIME_MODE_START_TIME: {
				utcTime.set(activity.startMillis);
				break;
			}
			case EVENT_TIME_MODE_END_TIME: {
				utcTime.set(activity.endMillis);
				break;
			}
			default: {
				utcTime.set(System.currentTimeMillis());
				break;
			}
		}

		// The date comes from the instant being edited, or from the current time in any other
		// mode, where the default branch below discards the result.
		int year = utcTime.year;
		int month = utcTime.month;
		int day = utcTime.monthDay;

		utcTime.set(second, minute, hour, day, month, year);

		long utcMillis = utcTime.normalize(true);
		long newStartMillis = 0;
		long newEndMillis = 0;

		switch (mode) {
			case EVENT_TIME_MODE_START_TIME: {
				newStartMillis = utcMillis;
				newEndMillis = utcMillis + durationMillis;
				break;
			}
			case EVENT_TIME_MODE_END_TIME: {
				newStartMillis = activity.startMillis;
				newEndMillis = utcMillis;
				break;
			}
			default: {
				newStartMillis = activity.startMillis;
				newEndMillis = activity.endMillis;
				break;
			}
		}

		// Labels are refreshed but durationMillis is not; it is recomputed the next time
		// refreshDates or refreshTimeDisplay runs.
		activity.startMillis = newStartMillis;
		activity.endMillis = newEndMillis;

		activity.updateLabels(activity.startMillis, activity.endMillis, activity.allDay);
	}

	// Keeps the local wall-clock fields and reads them as UTC.
	public final long toUtcMillis(long localMillis) {

		Time localTime = new Time(ColorTimeUtils.getTimeZoneId(getApplicationContext(), false));

		localTime.set(localMillis);

		// Example: 00:00 local in a zone nine hours ahead of UTC becomes 00:00 UTC on the same
		// calendar day. saveAndFinish applies this to all-day events.
		Time utcTime = new Time(Time.TIMEZONE_UTC);
		utcTime.set(localTime.second, localTime.minute, localTime.hour, localTime.monthDay, localTime.month,
				localTime.year);

		return utcTime.normalize(true);
	}

	// Keeps the UTC wall-clock fields and reads them in the local time zone.
	public final long toLocalMillis(long utcMillis) {

		// Reverses toUtcMillis for the wall-clock fields; onCreate applies it to all-day values
		// read from the Intent.
		Time utcTime = new Time(Time.TIMEZONE_UTC);
		utcTime.set(utcMillis);

		Time localTime = new Time(ColorTimeUtils.getTimeZoneId(getApplicationContext(), false));
		localTime.set(utcTime.second, utcTime.minute, utcTime.hour, utcTime.monthDay, utcTime.month, utcTime.year);

		return localTime.normalize(true);
	}

	/**
	 * Recaptures the event length, then points selectedDay and visibleMonth at start in start-date
	 * mode, at end in end-date mode, or otherwise at the current time. The date picker layout is
	 * visible only in the two date modes.
	 */
	public final void refreshDates(int mode) {

		this.durationMillis = this.endMillis - this.startMillis;

		String timeZone = ColorTimeUtils.getTimeZoneId(getApplicationContext(), false);

		this.selectedDay = new Time(timeZone);
		this.visibleMonth = new Time(timeZone);

		switch (mode) {
			case EVENT_TIME_MODE_START_DATE: {
				this.startPickerLayout.setVisibility(View.VISIBLE);

				this.selectedDay.set(this.startMillis);
				this.visibleMonth.set(this.startMillis);
				break;
			}
			case EVENT_TIME_MODE_END_DATE: {
				this.startPickerLayout.setVisibility(View.VISIBLE);

				this.selectedDay.set(this.endMillis);
				this.visibleMonth.set(this.endMillis);
				break;
			}
			default: {
				this.startPickerLayout.setVisibility(View.GONE);

				this.selectedDay.set(System.currentTimeMillis());
				this.visibleMonth.set(System.currentTimeMillis());
				break;
			}
		}

		// Setting monthDay to 1 and normalizing gives the first of the month, the instant that
		// updateCalendarGrid uses for its title and first week.
		this.visibleMonth.monthDay = 1;
		this.visibleMonth.normalize(true);

		// Draws with viewMode rather than the mode argument, so the cell listeners carry the
		// activity's current target.
		updateCalendarGrid(this.viewMode, this.visibleMonth);
	}

	/**
	 * Recaptures the event length and loads pickerBaseTime and pickerTime from start, from end or
	 * from the current time. The keypad is shown only in the two time modes and is redrawn with
	 * the hour tens box selected.
	 */
	public final void refreshTimeDisplay(int mode) {

		this.durationMillis = this.endMillis - this.startMillis;

		String timeZone = ColorTimeUtils.getTimeZoneId(getApplicationContext(), false);

		this.pickerBaseTime = new Time(timeZone);
		this.pickerTime = new Time(timeZone);

		switch (mode) {
			case EVENT_TIME_MODE_START_TIME: {
				this.timeLayout.setVisibility(View.VISIBLE);

				this.pickerBaseTime.set(this.startMillis);
				this.pickerTime.set(this.startMillis);
				break;
			}
			case EVENT_TIME_MODE_END_TIME: {
				this.timeLayout.setVisibility(View.VISIBLE);

				this.pickerBaseTime.set(this.endMillis);
				this.pickerTime.set(this.endMillis);
				break;
			}
			default: {
				this.timeLayout.setVisibility(View.GONE);

				long currentTimeMillis = System.currentTimeMillis();

				this.pickerBaseTime.set(currentTimeMillis);
				this.pickerTime.set(currentTimeMillis);
				break;
			}
		}

		updateTimeDigits(mode, 0, this.pickerBaseTime);
	}

	/**
	 * Returns start, end and the all-day flag under the same extra keys that onCreate reads,
	 * converting all-day values back to UTC wall-clock first. When start is after end it shows a
	 * dialog instead, and the activity stays open with the values unconverted.
	 */
	public final void saveAndFinish() {

		if (this.startMillis <= this.endMillis) {
			if (this.allDay) {
				this.startMillis = toUtcMillis(this.startMillis);
				this.endMillis = toUtcMillis(this.endMillis);
			}

			Intent intent = new Intent();

			intent.putExtra("event_start_time", this.startMillis);
			intent.putExtra("event_end_time", this.endMillis);
			intent.putExtra("event_all_day", this.allDay);

			setResult(RESULT_OK, intent);

			finish();
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			alertDialog.setTitle(R.string.application_error_dialog_title);

			alertDialog.setMessage(R.string.edit_event_time_set_error_dialog_message);

			alertDialog.setPositiveButton(R.string.application_information_dialog_button_caption,
					new DismissClickListener());

			alertDialog.show();
		}
	}

	/**
	 * Draws the month title, weekday headers and 42 day cells, starting from RefTime moved by
	 * moveToWeekStart from the visible month's instant. Each cell's click is bound to applyDate
	 * through DayClickListener according to mode.
	 */
	public final void updateCalendarGrid(int mode, Time visibleMonth) {

		long millis = visibleMonth.toMillis(true);

		Context context = getApplicationContext();
		String timeZone = ColorTimeUtils.getTimeZoneId(context, false);

		// FORMAT_NO_MONTH_DAY together with the year and date flags gives a month-and-year title.
		String range = DateUtils.formatDateRange(context, new Formatter(), millis, millis, DateUtils.FORMAT_SHOW_YEAR
				| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_ABBREV_ALL,
				timeZone).toString();

		this.dateRangeText.setText(range);

		RefillsApplication application = (RefillsApplication) getApplication();

		ThemeLoader.MonthDesign monthColorTheme = ThemeLoader.getInstance(getApplicationContext()).monthDesign;

		final int weekStart = this.prefs.getWeekStartDay();

		// Column c shows weekday (weekStart + c) % 7 in Time's numbering, where SUNDAY is 0; for a
		// weekStart of 1 the last column is Sunday.
		for (int column = 0; column < 7; column++) {
			int dayOfWeek = (weekStart + column) % 7;

			this.weekdayLabels[column].setText(monthColorTheme.weekdayStrings[dayOfWeek]);

			switch (dayOfWeek) {
				case Time.SUNDAY: {
					this.weekdayLabels[column].setTextColor(monthColorTheme.sunColor);
					break;
				}
				case Time.SATURDAY: {
					this.weekdayLabels[column].setTextColor(monthColorTheme.satColor);
					break;
				}
				default: {
					this.weekdayLabels[column].setTextColor(monthColorTheme.day.color);
					break;
				}
			}
		}

		// oldDay is the start day in the configured zone; end-date mode uses it to block days
		// before the start.
		Time oldDay = new Time();
		oldDay.timezone = timeZone;
		oldDay.normalize(true);
		oldDay.set(this.startMillis);
		oldDay.normalize(true);

		RefTime refTime = new RefTime();
		refTime.setWeekStart(weekStart);
		refTime.setTimezone(timeZone);
		refTime.setMillis(millis);
		refTime.moveToWeekStart();

		// Each pass draws one cell and advances refTime by one day, so the cells follow
		// consecutive days across month boundaries.
		for (int cell = 0; cell < 42; cell++) {
			this.dayButtons[cell].setText(refTime.getDayString());

			switch (refTime.time.weekDay) {
				case Time.SUNDAY: {
					this.dayButtons[cell].setTextColor(monthColorTheme.sunColor);
					break;
				}
				case Time.SATURDAY: {
					this.dayButtons[cell].setTextColor(monthColorTheme.satColor);
					break;
				}
				default: {
					this.dayButtons[cell].setTextColor(monthColorTheme.day.color);
					break;
				}
			}

			// Only the cell whose year, month and day match selectedDay gets the red panel
			// background.
			if (refTime.time.monthDay == this.selectedDay.monthDay && refTime.time.month == this.selectedDay.month
					&& refTime.time.year == this.selectedDay.year) {
				this.dayButtons[cell].setBackgroundResource(R.drawable.red_panel);
			} else {
				this.dayButtons[cell].setBackgroundResource(R.drawable.month_day_background);
			}

			// Days from neighbouring months are hidden with INVISIBLE, which keeps their place in
			// the grid.
			if (refTime.time.month == this.visibleMonth.month && refTime.time.year == this.visibleMonth.year) {
				this.dayButtons[cell].setVisibility(View.VISIBLE);
			} else {
				this.dayButtons[cell].setVisibility(View.INVISIBLE);
			}

			int year = refTime.time.year;
			int month = refTime.time.month;
			int day = refTime.time.monthDay;

			// The listener captures durationMillis as it is now; later changes to the field reach
			// it only when the grid is redrawn.
			DayClickListener dayClickListener = new DayClickListener(mode, year, month, day, this.durationMillis);

			// Start-date mode enables every cell. Modes other than the two date modes leave each
			// button's enabled state and listener as they were.
			switch (mode) {
				case EVENT_TIME_MODE_START_DATE: {
					this.dayButtons[cell].setEnabled(true);
					this.dayButtons[cell].setFocusable(true);
					this.dayButtons[cell].setOnClickListener(dayClickListener);
					break;
				}
				// The start day is matched by its fields before any instant comparison, so it
				// stays selectable whatever time of day startMillis carries.
				case EVENT_TIME_MODE_END_DATE: {
					// Days before the start day cannot be chosen as the end date.
					if (oldDay.year == year && oldDay.month == month && oldDay.monthDay == day) {
						this.dayButtons[cell].setEnabled(true);
						this.dayButtons[cell].setFocusable(true);
						this.dayButtons[cell].setOnClickListener(dayClickListener);
					} else {
						// Other days are read into Time objects in the default zone and compared
						// with after; a disabled cell also loses its listener, so tapping it does
						// nothing.
						Time oldDayTime = new Time();
						oldDayTime.set(oldDay.toMillis(true));

						Time newDayTime = new Time();
						newDayTime.set(refTime.toMillis());

						if (oldDayTime.after(newDayTime)) {
							this.dayButtons[cell].setEnabled(false);
							this.dayButtons[cell].setFocusable(false);
							this.dayButtons[cell].setOnClickListener(null);
						} else {
							this.dayButtons[cell].setEnabled(true);
							this.dayButtons[cell].setFocusable(true);
							this.dayButtons[cell].setOnClickListener(dayClickListener);
						}
					}
					break;
				}
			}

			refTime.addDays(1);
		}
	}

	/**
	 * Writes the start and end dates (weekday, date and year, abbreviated) and times into the four
	 * checkboxes using the configured zone, then syncs the all-day toggle.
	 */
	public final void updateLabels(long startMillis, long endMillis, boolean allDay) {

		Context context = getApplicationContext();
		String timeZone = ColorTimeUtils.getTimeZoneId(context, false);

		String startDateLabel = DateUtils.formatDateRange(context, new Formatter(), startMillis, startMillis,
				DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL, timeZone).toString();

		String startTimeLabel = DateUtils.formatDateRange(context, new Formatter(), startMillis, startMillis,
				DateUtils.FORMAT_SHOW_TIME, timeZone).toString();

		String endDateLabel = DateUtils.formatDateRange(context, new Formatter(), endMillis, endMillis,
				DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL, timeZone).toString();

		String endTimeLabel = DateUtils.formatDateRange(context, new Formatter(), endMillis, endMillis,
				DateUtils.FORMAT_SHOW_TIME, timeZone).toString();

		this.startDateCheck.setText(startDateLabel);
		this.startTimeCheck.setText(startTimeLabel);

		this.endDateCheck.setText(endDateLabel);
		this.endTimeCheck.setText(endTimeLabel);

		// setChecked notifies the AllDayCheckListener set in onCreate when the state actually
		// changes.
		this.allDayToggle.setChecked(allDay);

		// All-day events hide the time labels with INVISIBLE, which keeps the row layout
		// unchanged.
		if (allDay) {
			this.startTimeCheck.setVisibility(View.INVISIBLE);
			this.endTimeCheck.setVisibility(View.INVISIBLE);
		} else {
			this.startTimeCheck.setVisibility(View.VISIBLE);
			this.endTimeCheck.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows time in the four boxes, marks box as selected, and rebinds the keypad, plus, minus,
	 * box and clear listeners to the given mode and box. box must be 0 to 3, since it indexes
	 * timeDigitBoxes.
	 */
	public final void updateTimeDigits(int mode, int box, Time time) {

		boolean is24HourFormat = DateFormat.is24HourFormat(this);

		if (is24HourFormat) {
			this.amPmToggle.setVisibility(View.GONE);
		} else {
			this.amPmToggle.setVisibility(View.VISIBLE);
		}

		// 24-hour split: 17:05 gives the boxes 1, 7, 0, 5.
		int timeTh = time.hour / 10;
		int timeTs = time.hour % 10;
		int timeMt = time.minute / 10;
		int timeMs = time.minute % 10;

		// 12-hour display: hour 0 shows as 12 AM, 12 as 12 PM, and 13 to 23 as the hour minus 12
		// with PM, so 17:05 shows as 05:05 PM.
		if (!is24HourFormat) {
			if (time.hour == 0) {
				timeTh = 1;
				timeTs = 2;

				this.amPmToggle.setChecked(false);
			} else if (1 <= time.hour && time.hour <= 11) {
				timeTh = time.hour / 10;
				timeTs = time.hour % 10;

				this.amPmToggle.setChecked(false);
			} else if (time.hour == 12) {
				timeTh = 1;
				timeTs = 2;

				this.amPmToggle.setChecked(true);
			} else if (13 <= time.hour && time.hour <= 23) {
				int hour = time.hour - 12;

				timeTh = hour / 10;
				timeTs = hour % 10;

				this.amPmToggle.setChecked(true);
			} else {
				timeTh = 1;
				timeTs = 2;

				this.amPmToggle.setChecked(false);
			}
		}

		this.timeDigitBoxes[0].setText(String.valueOf(timeTh));
		this.timeDigitBoxes[1].setText(String.valueOf(timeTs));
		this.timeDigitBoxes[2].setText(String.valueOf(timeMt));
		this.timeDigitBoxes[3].setText(String.valueOf(timeMs));

		// Clears every box's check before checking the selected one, so exactly one box appears
		// selected.
		for (int column = 0; column < this.timeDigitBoxes.length; column++) {
			this.timeDigitBoxes[column].setChecked(false);
		}

		this.timeDigitBoxes[box].setChecked(true);

		// Each keypad button gets a fresh listener that types its own index into the current box,
		// and every button starts disabled.
		for (int cell = 0; cell < this.digitButtons.length; cell++) {
			DigitClickListener digitClickListener = new DigitClickListener(mode, 0, box, cell);

			this.digitButtons[cell].setOnClickListener(digitClickListener);
			this.digitButtons[cell].setEnabled(false);
		}

		// Only the digits that can form a valid time are enabled for the selected box.
		switch (box) {
			case 0: {
				if (is24HourFormat) {
					this.digitButtons[0].setEnabled(true);
					this.digitButtons[1].setEnabled(true);
					this.digitButtons[2].setEnabled(true);
				} else {
					this.digitButtons[0].setEnabled(true);
					this.digitButtons[1].setEnabled(true);
				}
				break;
			}
			// The allowed hour-ones digits depend on the tens digit shown: in 24-hour mode a tens
			// of 2 allows 0 to 3, up to 23; in 12-hour mode a tens of 1 allows 0 to 2, up to 12.
			case 1: {
				if (is24HourFormat) {
					switch (timeTh) {
						case 0:
						case 1: {
							this.digitButtons[0].setEnabled(true);
							this.digitButtons[1].setEnabled(true);
							this.digitButtons[2].setEnabled(true);
							this.digitButtons[3].setEnabled(true);
							this.digitButtons[4].setEnabled(true);
							this.digitButtons[5].setEnabled(true);
							this.digitButtons[6].setEnabled(true);
							this.digitButtons[7].setEnabled(true);
							this.digitButtons[8].setEnabled(true);
							this.digitButtons[9].setEnabled(true);
							break;
						}
						case 2: {
							this.digitButtons[0].setEnabled(true);
							this.digitButtons[1].setEnabled(true);
							this.digitButtons[2].setEnabled(true);
							this.digitButtons[3].setEnabled(true);
							this.digitButtons[4].setEnabled(false);
							break;
						}
					}
				} else {
					switch (timeTh) {
						case 0: {
							this.digitButtons[0].setEnabled(true);
							this.digitButtons[1].setEnabled(true);
							this.digitButtons[2].setEnabled(true);
							this.digitButtons[3].setEnabled(true);
							this.digitButtons[4].setEnabled(true);
							this.digitButtons[5].setEnabled(true);
							this.digitButtons[6].setEnabled(true);
							this.digitButtons[7].setEnabled(true);
							this.digitButtons[8].setEnabled(true);
							this.digitButtons[9].setEnabled(true);
							break;
						}
						case 1: {
							this.digitButtons[0].setEnabled(true);
							this.digitButtons[1].setEnabled(true);
							this.digitButtons[2].setEnabled(true);
							break;
						}
					}
				}
				break;
			}
			// Minute tens allow 0 to 5; minute ones allow every digit.
			case 2: {
				this.digitButtons[0].setEnabled(true);
				this.digitButtons[1].setEnabled(true);
				this.digitButtons[2].setEnabled(true);
				this.digitButtons[3].setEnabled(true);
				this.digitButtons[4].setEnabled(true);
				this.digitButtons[5].setEnabled(true);
				break;
			}
			case 3: {
				this.digitButtons[0].setEnabled(true);
				this.digitButtons[1].setEnabled(true);
				this.digitButtons[2].setEnabled(true);
				this.digitButtons[3].setEnabled(true);
				this.digitButtons[4].setEnabled(true);
				this.digitButtons[5].setEnabled(true);
				this.digitButtons[6].setEnabled(true);
				this.digitButtons[7].setEnabled(true);
				this.digitButtons[8].setEnabled(true);
				this.digitButtons[9].setEnabled(true);
				break;
			}
		}

		// The AM/PM listener reads viewMode when clicked instead of capturing mode.
		AmPmClickListener amPmClickListener = new AmPmClickListener();

		this.amPmToggle.setOnClickListener(amPmClickListener);

		// Plus and minus act on the box selected now; tapping a box selects it without changing
		// the time.
		DigitClickListener plusClickListener = new DigitClickListener(mode, 2, box, -1);

		this.plusButton.setOnClickListener(plusClickListener);

		DigitClickListener minusClickListener = new DigitClickListener(mode, 3, box, -1);

		this.minusButton.setOnClickListener(minusClickListener);

		DigitClickListener box0ClickListener = new DigitClickListener(mode, 1, 0, -1);

		this.timeDigitBoxes[0].setOnClickListener(box0ClickListener);

		DigitClickListener box1ClickListener = new DigitClickListener(mode, 1, 1, -1);

		this.timeDigitBoxes[1].setOnClickListener(box1ClickListener);

		DigitClickListener box2ClickListener = new DigitClickListener(mode, 1, 2, -1);

		this.timeDigitBoxes[2].setOnClickListener(box2ClickListener);

		DigitClickListener box3ClickListener = new DigitClickListener(mode, 1, 3, -1);

		this.timeDigitBoxes[3].setOnClickListener(box3ClickListener);

		// The clear button uses box 4, which DigitClickListener treats as a return to box 0 with
		// pickerTime untouched.
		DigitClickListener clearClickListener = new DigitClickListener(mode, 1, 4, -1);

		this.clearButton.setOnClickListener(clearClickListener);
	}

	/**
	 * Reads the event from the Intent, builds the panel and wires its listeners, then draws the
	 * labels and both pickers with mode -1, which keeps both pickers hidden.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.prefs = AppSettings.getInstance(this);
		this.defaultTypeface = this.prefs.getPrimaryTypeface();
		this.numberTypeface = this.prefs.getSecondaryTypeface();

		Intent intent = getIntent();

		// Missing extras default to the current time.
		this.startMillis = intent.getLongExtra("event_start_time", System.currentTimeMillis());
		this.endMillis = intent.getLongExtra("event_end_time", System.currentTimeMillis());
		this.allDay = intent.getBooleanExtra("event_all_day", false);

		// All-day values arrive as UTC wall-clock and are edited as local wall-clock;
		// saveAndFinish converts them back.
		if (this.allDay) {
			this.startMillis = toLocalMillis(this.startMillis);
			this.endMillis = toLocalMillis(this.endMillis);
		}

		// requestWindowFeature must come before setContentView; Android throws if it is called
		// afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Keeps the soft keyboard hidden, since time entry uses the on-screen digit buttons.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.edit_event_time_panel);

		// On API 34 and later, WindowInsetsPaddingListener pads the decor view by the system
		// window insets.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new WindowInsetsPaddingListener());
		}

		// Lookups must follow setContentView, and the array order set here is what the grid and
		// keypad code relies on.
		this.titleView = (TextView) findViewById(R.id.edit_event_time_title_view);
		this.primaryButton = (Button) findViewById(R.id.edit_event_time_primary_button);
		this.secondaryButton = (Button) findViewById(R.id.edit_event_time_secondary_button);
		this.startDateCheck = (CheckBox) findViewById(R.id.edit_event_time_start_date_check);
		this.startTimeCheck = (CheckBox) findViewById(R.id.edit_event_time_start_time_check);
		this.endDateCheck = (CheckBox) findViewById(R.id.edit_event_time_end_date_check);
		this.endTimeCheck = (CheckBox) findViewById(R.id.edit_event_time_end_time_check);
		this.allDayToggle = (ToggleButton) findViewById(R.id.edit_event_time_all_day_toggle);
		this.startPickerLayout = (LinearLayout) findViewById(R.id.edit_event_time_start_picker_layout);
		this.startDateButton = (Button) findViewById(R.id.edit_event_time_start_date_button);
		this.endDateButton = (Button) findViewById(R.id.edit_event_time_end_date_button);
		this.dateRangeText = (TextView) findViewById(R.id.edit_event_time_date_range_text);
		this.weekRows[0] = (TableRow) findViewById(R.id.edit_event_time_date_row_1);
		this.weekRows[1] = (TableRow) findViewById(R.id.edit_event_time_date_row_2);
		this.weekRows[2] = (TableRow) findViewById(R.id.edit_event_time_date_row_3);
		this.weekRows[3] = (TableRow) findViewById(R.id.edit_event_time_date_row_4);
		this.weekRows[4] = (TableRow) findViewById(R.id.edit_event_time_date_row_5);
		this.weekRows[5] = (TableRow) findViewById(R.id.edit_event_time_date_row_6);
		this.weekRows[6] = (TableRow) findViewById(R.id.edit_event_time_date_row_7);
		this.weekdayLabels[0] = (TextView) findViewById(R.id.edit_event_time_day_label_1);
		this.weekdayLabels[1] = (TextView) findViewById(R.id.edit_event_time_day_label_2);
		this.weekdayLabels[2] = (TextView) findViewById(R.id.edit_event_time_day_label_3);
		this.weekdayLabels[3] = (TextView) findViewById(R.id.edit_event_time_day_label_4);
		this.weekdayLabels[4] = (TextView) findViewById(R.id.edit_event_time_day_label_5);
		this.weekdayLabels[5] = (TextView) findViewById(R.id.edit_event_time_day_label_6);
		this.weekdayLabels[6] = (TextView) findViewById(R.id.edit_event_time_day_label_7);
		this.dayButtons[0] = (Button) findViewById(R.id.edit_event_time_date_button_1);
		this.dayButtons[1] = (Button) findViewById(R.id.edit_event_time_date_button_2);
		this.dayButtons[2] = (Button) findViewById(R.id.edit_event_time_date_button_3);
		this.dayButtons[3] = (Button) findViewById(R.id.edit_event_time_date_button_4);
		this.dayButtons[4] = (Button) findViewById(R.id.edit_event_time_date_button_5);
		this.dayButtons[5] = (Button) findViewById(R.id.edit_event_time_date_button_6);
		this.dayButtons[6] = (Button) findViewById(R.id.edit_event_time_date_button_7);
		this.dayButtons[7] = (Button) findViewById(R.id.edit_event_time_date_button_8);
		this.dayButtons[8] = (Button) findViewById(R.id.edit_event_time_date_button_9);
		this.dayButtons[9] = (Button) findViewById(R.id.edit_event_time_date_button_10);
		this.dayButtons[10] = (Button) findViewById(R.id.edit_event_time_date_button_11);
		this.dayButtons[11] = (Button) findViewById(R.id.edit_event_time_date_button_12);
		this.dayButtons[12] = (Button) findViewById(R.id.edit_event_time_date_button_13);
		this.dayButtons[13] = (Button) findViewById(R.id.edit_event_time_date_button_14);
		this.dayButtons[14] = (Button) findViewById(R.id.edit_event_time_date_button_15);
		this.dayButtons[15] = (Button) findViewById(R.id.edit_event_time_date_button_16);
		this.dayButtons[16] = (Button) findViewById(R.id.edit_event_time_date_button_17);
		this.dayButtons[17] = (Button) findViewById(R.id.edit_event_time_date_button_18);
		this.dayButtons[18] = (Button) findViewById(R.id.edit_event_time_date_button_19);
		this.dayButtons[19] = (Button) findViewById(R.id.edit_event_time_date_button_20);
		this.dayButtons[20] = (Button) findViewById(R.id.edit_event_time_date_button_21);
		this.dayButtons[21] = (Button) findViewById(R.id.edit_event_time_date_button_22);
		this.dayButtons[22] = (Button) findViewById(R.id.edit_event_time_date_button_23);
		this.dayButtons[23] = (Button) findViewById(R.id.edit_event_time_date_button_24);
		this.dayButtons[24] = (Button) findViewById(R.id.edit_event_time_date_button_25);
		this.dayButtons[25] = (Button) findViewById(R.id.edit_event_time_date_button_26);
		this.dayButtons[26] = (Button) findViewById(R.id.edit_event_time_date_button_27);
		this.dayButtons[27] = (Button) findViewById(R.id.edit_event_time_date_button_28);
		this.dayButtons[28] = (Button) findViewById(R.id.edit_event_time_date_button_29);
		this.dayButtons[29] = (Button) findViewById(R.id.edit_event_time_date_button_30);
		this.dayButtons[30] = (Button) findViewById(R.id.edit_event_time_date_button_31);
		this.dayButtons[31] = (Button) findViewById(R.id.edit_event_time_date_button_32);
		this.dayButtons[32] = (Button) findViewById(R.id.edit_event_time_date_button_33);
		this.dayButtons[33] = (Button) findViewById(R.id.edit_event_time_date_button_34);
		this.dayButtons[34] = (Button) findViewById(R.id.edit_event_time_date_button_35);
		this.dayButtons[35] = (Button) findViewById(R.id.edit_event_time_date_button_36);
		this.dayButtons[36] = (Button) findViewById(R.id.edit_event_time_date_button_37);
		this.dayButtons[37] = (Button) findViewById(R.id.edit_event_time_date_button_38);
		this.dayButtons[38] = (Button) findViewById(R.id.edit_event_time_date_button_39);
		this.dayButtons[39] = (Button) findViewById(R.id.edit_event_time_date_button_40);
		this.dayButtons[40] = (Button) findViewById(R.id.edit_event_time_date_button_41);
		this.dayButtons[41] = (Button) findViewById(R.id.edit_event_time_date_button_42);
		this.timeLayout = (LinearLayout) findViewById(R.id.edit_event_time_time_layout);
		this.timeDigitBoxes[0] = (CheckBox) findViewById(R.id.edit_event_time_time_hour_tens_box);
		this.timeDigitBoxes[1] = (CheckBox) findViewById(R.id.edit_event_time_time_hour_ones_box);
		this.timeDigitBoxes[2] = (CheckBox) findViewById(R.id.edit_event_time_time_minute_tens_box);
		this.timeDigitBoxes[3] = (CheckBox) findViewById(R.id.edit_event_time_time_minute_ones_box);
		this.digitButtons[0] = (Button) findViewById(R.id.edit_event_time_time_button_1);
		this.digitButtons[1] = (Button) findViewById(R.id.edit_event_time_time_button_2);
		this.digitButtons[2] = (Button) findViewById(R.id.edit_event_time_time_button_3);
		this.digitButtons[3] = (Button) findViewById(R.id.edit_event_time_time_button_4);
		this.digitButtons[4] = (Button) findViewById(R.id.edit_event_time_time_button_5);
		this.digitButtons[5] = (Button) findViewById(R.id.edit_event_time_time_button_6);
		this.digitButtons[6] = (Button) findViewById(R.id.edit_event_time_time_button_7);
		this.digitButtons[7] = (Button) findViewById(R.id.edit_event_time_time_button_8);
		this.digitButtons[8] = (Button) findViewById(R.id.edit_event_time_time_button_9);
		this.digitButtons[9] = (Button) findViewById(R.id.edit_event_time_time_button_10);
		this.amPmToggle = (ToggleButton) findViewById(R.id.edit_event_time_am_pm_toggle);
		this.plusButton = (Button) findViewById(R.id.edit_event_time_plus_button);
		this.minusButton = (Button) findViewById(R.id.edit_event_time_minus_button);
		this.clearButton = (Button) findViewById(R.id.edit_event_time_clear_button);

		// Dates, times and digit boxes use the secondary typeface; labels and buttons use the
		// primary one.
		this.startDateCheck.setTypeface(this.numberTypeface);
		this.startTimeCheck.setTypeface(this.numberTypeface);
		this.endDateCheck.setTypeface(this.numberTypeface);
		this.endTimeCheck.setTypeface(this.numberTypeface);
		this.allDayToggle.setTypeface(this.numberTypeface);

		for (int column = 0; column < this.timeDigitBoxes.length; column++) {
			this.timeDigitBoxes[column].setTypeface(this.numberTypeface);
		}

		this.amPmToggle.setTypeface(this.numberTypeface);

		((TextView) findViewById(R.id.edit_event_time_from_label_view)).setTypeface(this.defaultTypeface);
		((TextView) findViewById(R.id.edit_event_time_to_label_view)).setTypeface(this.defaultTypeface);
		((TextView) findViewById(R.id.edit_event_time_all_day_label_view)).setTypeface(this.defaultTypeface);

		this.startDateButton.setTypeface(this.defaultTypeface);
		this.endDateButton.setTypeface(this.defaultTypeface);

		this.dateRangeText.setTypeface(this.defaultTypeface);

		for (int column = 0; column < this.weekdayLabels.length; column++) {
			this.weekdayLabels[column].setTypeface(this.defaultTypeface);
		}

		for (int cell = 0; cell < this.dayButtons.length; cell++) {
			this.dayButtons[cell].setTypeface(this.defaultTypeface);
		}

		for (int cell = 0; cell < this.digitButtons.length; cell++) {
			this.digitButtons[cell].setTypeface(this.defaultTypeface);
		}

		this.plusButton.setTypeface(this.defaultTypeface);
		this.minusButton.setTypeface(this.defaultTypeface);
		this.clearButton.setTypeface(this.defaultTypeface);

		this.titleView.setTypeface(this.defaultTypeface);
		this.primaryButton.setTypeface(this.defaultTypeface);
		this.secondaryButton.setTypeface(this.defaultTypeface);

		// Each date or time checkbox gets both a click listener and a long-click listener, each
		// built with this activity.
		this.startDateCheck.setOnClickListener(new ModeOneClickListener(this));
		this.startDateCheck.setOnLongClickListener(new DatePickerLongClickListener(this));

		this.startTimeCheck.setOnClickListener(new ModeTwoClickListener(this));
		this.startTimeCheck.setOnLongClickListener(new TimePickerModeOneLongClickListener(this));

		this.endDateCheck.setOnClickListener(new ModeThreeClickListener(this));
		this.endDateCheck.setOnLongClickListener(new DatePickerModeTwoLongClickListener(this));

		this.endTimeCheck.setOnClickListener(new EventTypeClickListener(this));
		this.endTimeCheck.setOnLongClickListener(new TimePickerLongClickListener(this));

		this.allDayToggle.setOnCheckedChangeListener(new AllDayCheckListener(this));

		this.startDateButton.setOnClickListener(new PreviousMonthListener(this));
		this.endDateButton.setOnClickListener(new NextMonthListener(this));

		this.titleView.setText(R.string.edit_event_time_title_view_text);
		this.primaryButton.setText(R.string.edit_event_time_primary_button_text);
		this.secondaryButton.setText(R.string.edit_event_time_secondary_button_text);

		// The primary button gets ModeZeroClickListener, and the secondary button is hidden.
		this.primaryButton.setOnClickListener(new ModeZeroClickListener(this));

		this.secondaryButton.setVisibility(View.INVISIBLE);

		// Initial draw: labels from the Intent values, then the date grid and keypad loaded from
		// the current time with both pickers hidden.
		updateLabels(this.startMillis, this.endMillis, this.allDay);

		refreshDates(-1);
		refreshTimeDisplay(-1);
	}

	@Override
	public final void onStart() {

		// Reports this activity to the application object once it has started.
		super.onStart();

		((RefillsApplication) getApplication()).notifyActivityStarted(this);
	}
}
