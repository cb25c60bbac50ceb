/*
 * Drives the event editor end to end in Robolectric. Each test starts it from a bare host activity
 * through an EditorActivity launch method and fills the form. It then walks any sub-screens opened
 * for a result and presses the cancel button, which here saves the event. Stored rows are read
 * back from the calendar provider. Sub-screens are built from the intent their parent started, and
 * their result is fed back by hand. Each openForResult must therefore be matched by a giveResult
 * on the same parent, in the same order. Some tests change the default time zone, so it is put
 * back after each test.
 */
package jp.co.gartalin.refills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import app.ui.RecurrenceRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The event editor: new event, edit, time and repeat, options, input history. */
@RunWith(RobolectricTestRunner.class)
public class EventEditorTest {

	/**
	 * Id of the first calendar made in setUp; it is also set as the selected calendar, so new
	 * events default to it.
	 */
	private long home;
	/**
	 * Id of the second calendar, the target when a test moves an event to another calendar.
	 */
	private long work;

	/**
	 * Captured when the test object is built, before any test changes the default zone, and
	 * restored in tearDown so a zone change does not leak into later tests.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Before
	public void setUp() {
		StartApp.registerProviders();
		StartApp.grantPermissions();
		home = StartApp.addCalendar("Home", 0xff3f51b5);
		work = StartApp.addCalendar("Work", 0xffe91e63);
		AppSettings.getInstance(RuntimeEnvironment.getApplication()).setSelectedCalendarId(home);
	}

	@Test
	public void newEventIsSavedWithTitleTimeAndCalendar() {
		Time day = new Time();
		// Time.set takes second, minute, hour, day, month counted from 0, and year, so this is
		// 15:30 on 14 May 2030.
		day.set(0, 30, 15, 14, 4, 2030);
		// The saved start below is 09:00 on the same day, not 15:30, so only the day of this
		// moment carries over.
		EditorActivity editor = launch(host -> EditorActivity.launchNewEvent(host, day.toMillis(true)));
		EventEditView form = editor.eventView;
		assertEquals(View.VISIBLE, form.getVisibility());

		form.titleEdit.setText("Lunch with Ann");
		// the calendar row of the form opens the calendar picker, which answers the form
		form.findViewById(R.id.event_form_calendar_button).performClick();
		// The calendar picker answers the form through a result, so calendarText changes only
		// after giveResult.
		Activity picker = openForResult(editor, EditEventCalendarActivity.class);
		clickText(picker.findViewById(R.id.calendar_list), "Work");
		giveResult(editor, picker);
		assertEquals("Work", form.calendarText.getText().toString());

		// Pressing cancel stores the event here, and idling lets the save and the following
		// navigation run.
		editor.cancelButton.performClick();
		idle();

		try (Cursor c = events("title=?", "Lunch with Ann")) {
			assertTrue(c.moveToFirst());
			Time start = new Time();
			start.set(0, 0, 9, 14, 4, 2030);
			assertEquals(start.toMillis(true), c.getLong(c.getColumnIndexOrThrow("dtstart")));
			// A new event lasts one hour by default, so dtend is dtstart plus 3,600,000 ms.
			assertEquals(start.toMillis(true) + 3600000L, c.getLong(c.getColumnIndexOrThrow("dtend")));
			assertEquals(work, c.getLong(c.getColumnIndexOrThrow("calendar_id")));
		}
		assertTrue(editor.isFinishing());
		Intent next = shadowOf(editor).getNextStartedActivity();
		// After a new event is saved, the next started screen is the month page.
		assertEquals(jp.co.gartalin.refills.calendar.MonthActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void editedEventRowIsUpdated() {
		Time t = new Time();
		t.set(0, 0, 10, 3, 6, 2030);
		long start = t.toMillis(true);
		long id = StartApp.addEvent(home, "Dentist", start, start + 3600000L);
		// launchEditEventAt edits the existing row in place, unlike launchEditEvent in the next
		// test.
		EditorActivity editor = launch(host -> EditorActivity.launchEditEventAt(host, id, start));
		EventEditView form = editor.eventView;
		assertEquals("Dentist", form.titleEdit.getText().toString());

		form.titleEdit.setText("Dentist (moved)");
		editor.cancelButton.performClick();
		idle();

		try (Cursor c = events("_id=?", Long.toString(id))) {
			assertTrue(c.moveToFirst());
			assertEquals("Dentist (moved)", c.getString(c.getColumnIndexOrThrow("title")));
			assertEquals(start, c.getLong(c.getColumnIndexOrThrow("dtstart")));
			assertEquals(home, c.getLong(c.getColumnIndexOrThrow("calendar_id")));
		}
		// The table still holds a single row, so the edit added no copy.
		try (Cursor c = events(null)) {
			assertEquals(1, c.getCount());
		}
		Intent detail = shadowOf(editor).getNextStartedActivity();
		// After an edit the screen at index 3 of the app's activity list is started with the
		// edited id.
		assertEquals(RefillsApplication.activityClassNames[3], detail.getComponent().getClassName());
		assertEquals(id, detail.getLongExtra("id", -1));
	}

	@Test
	public void eventOpenedByLaunchEditEventIsSavedAsACopy() {
		// The current time is cut to a whole hour since the epoch and moved a day ahead, e.g.
		// 13:47 today gives 13:00 tomorrow, so the event always lies in the future.
		long start = System.currentTimeMillis() / 3600000L * 3600000L + 86400000L;
		long id = StartApp.addEvent(work, "Dentist", start, start + 3600000L);
		EditorActivity editor = launch(host -> EditorActivity.launchEditEvent(host, id, start));
		assertEquals("Dentist", editor.eventView.titleEdit.getText().toString());
		editor.eventView.titleEdit.setText("Dentist follow-up");
		editor.cancelButton.performClick();
		idle();

		// The original row keeps its title, and a second row holds the new title with the same
		// start and calendar.
		try (Cursor c = events("_id=?", Long.toString(id))) {
			assertTrue(c.moveToFirst());
			assertEquals("Dentist", c.getString(c.getColumnIndexOrThrow("title")));
		}
		try (Cursor c = events("title=?", "Dentist follow-up")) {
			assertTrue(c.moveToFirst());
			assertEquals(start, c.getLong(c.getColumnIndexOrThrow("dtstart")));
			assertEquals(work, c.getLong(c.getColumnIndexOrThrow("calendar_id")));
		}
	}

	@Test
	public void editingOneOccurrenceOfALocalSeriesSplitsItThere() {
		Time first = new Time();
		first.set(0, 0, 10, 3, 6, 2030); // Wednesday 3 July 2030, 10:00
		ContentValues values = new ContentValues();
		values.put("calendar_id", home);
		values.put("title", "Standup");
		values.put("dtstart", first.toMillis(true));
		values.put("duration", "P3600S");
		values.put("rrule", "FREQ=WEEKLY;WKST=SU;BYDAY=WE");
		// A local repeating row with a duration instead of dtend, in the current zone, and with no
		// sync id.
		values.put("eventTimezone", Time.getCurrentTimezone());
		long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(CalendarContract.Events.CONTENT_URI, values));
		// The second weekly occurrence, 10 July at 10:00, exactly seven days after the first.
		long second = first.toMillis(true) + 7 * 86400000L;

		EditorActivity editor = launch(host -> EditorActivity.launchEditEventAt(host, id, second));
		editor.eventView.titleEdit.setText("Standup (new room)");
		editor.cancelButton.performClick();
		idle();
		// a local series has no sync id: only "this and following" is offered
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, ask.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		// With the positive button hidden, the neutral button is the this-and-following choice
		// pressed here.
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();

		try (Cursor c = events("_id=?", Long.toString(id))) {
			assertTrue(c.moveToFirst());
			assertEquals("Standup", c.getString(c.getColumnIndexOrThrow("title")));
			String rrule = c.getString(c.getColumnIndexOrThrow("rrule"));
			// The old row is ended with an UNTIL rather than deleted.
			assertTrue(rrule, rrule.contains("UNTIL="));
		}
		try (Cursor c = events("title=?", "Standup (new room)")) {
			assertTrue(c.moveToFirst());
			// The new series starts at the edited occurrence and keeps the weekly rule.
			assertEquals(second, c.getLong(c.getColumnIndexOrThrow("dtstart")));
			assertTrue(c.getString(c.getColumnIndexOrThrow("rrule")).contains("FREQ=WEEKLY"));
		}
		// the old series now ends before the edited occurrence
		Uri.Builder range = CalendarContract.Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(range, first.toMillis(true));
		// From the first start to eight days after the second covers 3, 10 and 17 July, three
		// occurrences.
		ContentUris.appendId(range, second + 8 * 86400000L);
		List<String> titles = new ArrayList<>();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(range.build(),
				new String[] {"title", "begin"}, null, null, "begin")) {
			while (c.moveToNext()) {
				titles.add(c.getString(0));
			}
		}
		// Sorted by begin, only the first occurrence keeps the old title.
		assertEquals(Arrays.asList("Standup", "Standup (new room)", "Standup (new room)"), titles);
	}

	@Test
	public void seriesMovedToAnotherCalendarWithoutRepeatIsSaved() {
		Time first = new Time();
		first.set(0, 0, 10, 3, 6, 2030);
		ContentValues values = new ContentValues();
		values.put("calendar_id", home);
		values.put("title", "Standup");
		values.put("dtstart", first.toMillis(true));
		values.put("duration", "P3600S");
		values.put("rrule", "FREQ=WEEKLY;WKST=SU;BYDAY=WE");
		values.put("eventTimezone", Time.getCurrentTimezone());
		long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(CalendarContract.Events.CONTENT_URI, values));

		EditorActivity editor = launch(host -> EditorActivity.launchEditEventAt(host, id, first.toMillis(true)));
		EventEditView form = editor.eventView;
		form.findViewById(R.id.event_form_calendar_button).performClick();
		Activity picker = openForResult(editor, EditEventCalendarActivity.class);
		clickText(picker.findViewById(R.id.calendar_list), "Work");
		giveResult(editor, picker);
		// Turning repeat off in the same edit moves the whole series as one event; the count below
		// shows no row with the old title was left behind.
		form.findViewById(R.id.event_form_repeat_button).performClick();
		EditEventRecurrenceRuleActivity repeat = openForResult(editor, EditEventRecurrenceRuleActivity.class);
		repeat.noRepeatCheck.performClick();
		repeat.doneButton.performClick();
		giveResult(editor, repeat);
		editor.cancelButton.performClick();
		idle();

		try (Cursor c = events("title=?", "Standup")) {
			assertEquals(1, c.getCount());
			assertTrue(c.moveToFirst());
			assertEquals(work, c.getLong(c.getColumnIndexOrThrow("calendar_id")));
			assertEquals(first.toMillis(true), c.getLong(c.getColumnIndexOrThrow("dtstart")));
			// The rule column is null once repeat is off.
			assertEquals(null, c.getString(c.getColumnIndexOrThrow("rrule")));
		}
		assertTrue(editor.isFinishing());
	}

	@Test
	public void timeAndWeeklyRepeatUntilMonthEndAreSaved() {
		// With the 24-hour setting, the four digits 1, 8, 3, 0 typed below read as 18:30.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.TIME_12_24, "24");
		Time day = new Time();
		day.set(0, 0, 12, 14, 4, 2030); // Tuesday 14 May 2030
		EditorActivity editor = launch(host -> EditorActivity.launchNewEvent(host, day.toMillis(true)));
		EventEditView form = editor.eventView;
		form.titleEdit.setText("Yoga");

		// time screen: pick the start time 18:30 on the keypad; the end keeps the hour's length
		form.findViewById(R.id.event_form_time_table).performClick();
		EditEventTimeActivity times = openForResult(editor, EditEventTimeActivity.class);
		// startTimeCheck selects the start field before any digit is typed.
		times.startTimeCheck.performClick();
		for (int digit : new int[] {1, 8, 3, 0}) {
			// digitButtons is indexed by the digit each button types.
			times.digitButtons[digit].performClick();
		}
		times.primaryButton.performClick();
		giveResult(editor, times);
		Time start = new Time();
		start.set(0, 30, 18, 14, 4, 2030);
		assertEquals(start.toMillis(true), form.startMillis);
		// The end follows the start and keeps the one-hour length.
		assertEquals(start.toMillis(true) + 3600000L, form.endMillis);

		// repeat screen: weekly, on Tuesday and Thursday, until the end of the month
		form.findViewById(R.id.event_form_repeat_button).performClick();
		EditEventRecurrenceRuleActivity repeat = openForResult(editor, EditEventRecurrenceRuleActivity.class);
		repeat.weeklyCheck.performClick();
		repeat.weekdayEditButton.performClick();
		EditEventRruleRepeatOnActivity days = openForResult(repeat, EditEventRruleRepeatOnActivity.class);
		// Tuesday comes from the start day, and Thursday is added here, giving TU,TH in the rule.
		clickText(days.daysContainer, RecurrenceRule.getDayLabel(days, "TH"));
		days.okButton.performClick();
		giveResult(repeat, days);
		repeat.untilButton.performClick();
		EditEventRruleRepeatUntilActivity until = openForResult(repeat, EditEventRruleRepeatUntilActivity.class);
		// For a May start the month end is 31 May, which the UNTIL check below rebuilds.
		until.monthEndButton.performClick();
		until.okButton.performClick();
		giveResult(repeat, until);
		repeat.doneButton.performClick();
		giveResult(editor, repeat);
		// The shown repeat text must equal what RecurrenceRule builds for these arguments,
		// including both days.
		assertEquals(form.repeatText.getText().toString(), RecurrenceRule.toDisplayString(editor, 5, 0,
				new String[] {"TU", "TH"}, null, null));

		editor.cancelButton.performClick();
		idle();

		try (Cursor c = events("title=?", "Yoga")) {
			assertTrue(c.moveToFirst());
			assertEquals(start.toMillis(true), c.getLong(c.getColumnIndexOrThrow("dtstart")));
			String rrule = c.getString(c.getColumnIndexOrThrow("rrule"));
			assertTrue(rrule, rrule.contains("FREQ=WEEKLY"));
			assertTrue(rrule, rrule.contains("BYDAY=TU,TH"));
			Time end = new Time();
			// UNTIL is 23:59:59 local time on 31 May, converted to UTC and written in RFC 2445
			// form, so the expected value shifts with the default zone.
			end.set(59, 59, 23, 31, 4, 2030);
			end.switchTimezone(Time.TIMEZONE_UTC);
			assertTrue(rrule, rrule.contains("UNTIL=" + end.format2445()));
			// The series is stored with a duration of 3600 seconds rather than an end time.
			assertEquals("P3600S", c.getString(c.getColumnIndexOrThrow("duration")));
		}
	}

	@Test
	public void everyOtherMonthOnTheLastFridayIsSaved() {
		Time day = new Time();
		day.set(0, 0, 12, 14, 4, 2030);
		EditorActivity editor = launch(host -> EditorActivity.launchNewEvent(host, day.toMillis(true)));
		EventEditView form = editor.eventView;
		form.titleEdit.setText("Book club");

		form.findViewById(R.id.event_form_repeat_button).performClick();
		EditEventRecurrenceRuleActivity repeat = openForResult(editor, EditEventRecurrenceRuleActivity.class);
		repeat.monthlyCheck.performClick();
		repeat.monthlyEditButton.performClick();
		EditEventRruleRepeatEveryActivity every = openForResult(repeat, EditEventRruleRepeatEveryActivity.class);
		// The second option of the interval screen is the one that shows up as INTERVAL=2 in the
		// rule below.
		every.optionsContainer.getChildAt(1).performClick();
		giveResult(repeat, every);
		repeat.monthDayEditButton.performClick();
		EditEventRruleRepeatByActivity by = openForResult(repeat, EditEventRruleRepeatByActivity.class);
		by.modeCheckBoxes[1].performClick();
		by.byDayButton.performClick();
		// modeCheckBoxes[1] switches the monthly rule to the weekday form; the weekday and the
		// week number are then chosen on their own screens, each answering back to the by screen.
		EditEventRruleRepeatMonthByDayActivity weekday = openForResult(by, EditEventRruleRepeatMonthByDayActivity.class);
		clickText(weekday.dayContainer, RecurrenceRule.getDayLabel(weekday, "FR"));
		giveResult(by, weekday);
		by.byDayNumButton.performClick();
		EditEventRruleRepeatMonthByDayNumActivity week = openForResult(by, EditEventRruleRepeatMonthByDayNumActivity.class);
		// "Last" becomes the -1 prefix in BYDAY=-1FR.
		clickText(week.container, "Last");
		giveResult(by, week);
		by.okButton.performClick();
		giveResult(repeat, by);
		repeat.doneButton.performClick();
		giveResult(editor, repeat);

		editor.cancelButton.performClick();
		idle();

		try (Cursor c = events("title=?", "Book club")) {
			assertTrue(c.moveToFirst());
			// The whole rule is compared as a string, so the order of its parts and WKST=SU
			// matter.
			assertEquals("FREQ=MONTHLY;INTERVAL=2;WKST=SU;BYDAY=-1FR", c.getString(c.getColumnIndexOrThrow("rrule")));
		}
	}

	@Test
	public void allDayEventIsStoredOnUtcMidnightsInATokyoPhone() {
		// Tokyo is ahead of UTC, so early morning there is still the previous day in UTC; tearDown
		// restores the zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		Time day = new Time();
		day.set(0, 0, 1, 14, 4, 2030); // 01:00 on 14 May in Tokyo, still the 13th in UTC
		EditorActivity editor = launch(host -> EditorActivity.launchNewEvent(host, day.toMillis(true)));
		EventEditView form = editor.eventView;
		form.titleEdit.setText("Holiday");
		form.findViewById(R.id.event_form_time_table).performClick();
		EditEventTimeActivity times = openForResult(editor, EditEventTimeActivity.class);
		times.allDayToggle.performClick();
		times.primaryButton.performClick();
		giveResult(editor, times);
		assertTrue(form.allDay);
		// With all day on, the start time text is hidden but still takes its space.
		assertEquals(View.INVISIBLE, form.startTimeText.getVisibility());

		editor.cancelButton.performClick();
		idle();

		try (Cursor c = events("title=?", "Holiday")) {
			assertTrue(c.moveToFirst());
			Time utc = new Time(Time.TIMEZONE_UTC);
			// Time.set(day, month, year) in UTC gives midnight of 14 May UTC; the stored day must
			// be the local 14th, not the UTC 13th.
			utc.set(14, 4, 2030);
			assertEquals(1, c.getInt(c.getColumnIndexOrThrow("allDay")));
			assertEquals(utc.toMillis(true), c.getLong(c.getColumnIndexOrThrow("dtstart")));
			// An all-day event spans exactly one UTC day and is stored with the UTC zone.
			assertEquals(utc.toMillis(true) + 86400000L, c.getLong(c.getColumnIndexOrThrow("dtend")));
			assertEquals(Time.TIMEZONE_UTC, c.getString(c.getColumnIndexOrThrow("eventTimezone")));
		}
	}

	/** In 12-hour time the ten-hour step on the time screen keeps an afternoon start in the afternoon. */
	@Test
	public void tenHourStepKeepsAnAfternoonStartInTheAfternoon() {
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.TIME_12_24, "12");
		Time t = new Time();
		t.set(0, 30, 13, 3, 6, 2030); // 1:30 PM
		long start = t.toMillis(true);
		long id = StartApp.addEvent(home, "Tennis", start, start + 3600000L);
		EditorActivity editor = launch(host -> EditorActivity.launchEditEventAt(host, id, start));
		EventEditView form = editor.eventView;

		form.findViewById(R.id.event_form_time_table).performClick();
		EditEventTimeActivity times = openForResult(editor, EditEventTimeActivity.class);
		times.startTimeCheck.performClick();
		// The first digit box with plus steps ten hours, so 1:30 PM becomes 23:30 and not 11:30 in
		// the morning.
		times.timeDigitBoxes[0].performClick();
		times.plusButton.performClick();
		times.primaryButton.performClick();
		giveResult(editor, times);
		t.set(0, 30, 23, 3, 6, 2030);
		assertEquals(t.toMillis(true), form.startMillis);
	}

	/** An all-day event's repeat screen and its monthly "by weekday" choice use its own weekday, far west of UTC too. */
	@Test
	public void allDayEventWeekdayIsOfferedForWeeklyAndMonthlyRepeats() {
		// Far west of UTC, a UTC-midnight all-day start reads as the previous afternoon locally,
		// e.g. 14 May 00:00 UTC is 13 May 14:00 in Honolulu, yet Tuesday must still be offered.
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
		Time day = new Time();
		day.set(0, 0, 12, 14, 4, 2030); // Tuesday 14 May 2030
		EditorActivity editor = launch(host -> EditorActivity.launchNewEvent(host, day.toMillis(true)));
		EventEditView form = editor.eventView;
		form.titleEdit.setText("Market day");
		form.findViewById(R.id.event_form_time_table).performClick();
		EditEventTimeActivity times = openForResult(editor, EditEventTimeActivity.class);
		times.allDayToggle.performClick();
		times.primaryButton.performClick();
		giveResult(editor, times);

		form.findViewById(R.id.event_form_repeat_button).performClick();
		EditEventRecurrenceRuleActivity repeat = openForResult(editor, EditEventRecurrenceRuleActivity.class);
		assertEquals(RecurrenceRule.getDayLabel(repeat, "TU"), repeat.weekdaysText.getText().toString());
		// monthly on the 2nd Tuesday, chosen after a look at the "day of month" form
		repeat.monthlyCheck.performClick();
		repeat.monthDayEditButton.performClick();
		EditEventRruleRepeatByActivity by = openForResult(repeat, EditEventRruleRepeatByActivity.class);
		by.modeCheckBoxes[0].performClick();
		by.modeCheckBoxes[1].performClick();
		// Picking mode 0 and then mode 1 leaves the weekday form selected with Tuesday preset; 14
		// May 2030 is the second Tuesday of May, giving BYDAY=2TU.
		assertEquals(RecurrenceRule.getDayLabel(by, "TU"), by.byDayButton.getText().toString());
		by.okButton.performClick();
		giveResult(repeat, by);
		repeat.doneButton.performClick();
		giveResult(editor, repeat);

		editor.cancelButton.performClick();
		idle();

		try (Cursor c = events("title=?", "Market day")) {
			assertTrue(c.moveToFirst());
			assertEquals("FREQ=MONTHLY;WKST=SU;BYDAY=2TU", c.getString(c.getColumnIndexOrThrow("rrule")));
		}
	}

	@Test
	public void optionsReturnReminderAvailabilityAccessAndGuests() {
		// Any time a day ahead of now will do, as only the options are checked.
		EditorActivity editor = launch(host -> EditorActivity.launchNewEvent(host, System.currentTimeMillis() + 86400000L));
		EventEditView form = editor.eventView;
		form.titleEdit.setText("Board meeting");

		form.optionsButton.performClick();
		EditEventOptionsActivity options = openForResult(editor, EditEventOptionsActivity.class);
		// a reminder 2 hours before, by e-mail
		options.addReminderButton.performClick();
		EditEventOptionsReminderActivity reminder = openForResult(options, EditEventOptionsReminderActivity.class);
		// The spinner positions are set directly without clicks; what they stand for is checked
		// through the stored reminder below.
		reminder.methodSpinner.setSelection(2);
		reminder.amountSpinner.setSelection(2);
		reminder.unitSpinner.setSelection(1);
		reminder.doneButton.performClick();
		giveResult(options, reminder);
		// free, private, guests may modify
		options.transparencyButton.performClick();
		EditEventOptionsTransparencyActivity transparency = openForResult(options, EditEventOptionsTransparencyActivity.class);
		transparency.transparentRadio.performClick();
		giveResult(options, transparency);
		// The transparency screen's result is shown on the options screen before options itself is
		// saved.
		assertEquals("Free", options.transparencyText.getText().toString());
		options.privacyButton.performClick();
		EditEventOptionsPrivacyActivity privacy = openForResult(options, EditEventOptionsPrivacyActivity.class);
		privacy.privateRadio.performClick();
		giveResult(options, privacy);
		assertEquals("Private", options.visibilityText.getText().toString());
		options.guestsButton.performClick();
		EditEventOptionsGuestsCanActivity guests = openForResult(options, EditEventOptionsGuestsCanActivity.class);
		guests.modifyCheckBox.performClick();
		guests.doneButton.performClick();
		giveResult(options, guests);
		// The options screen returns everything in one result to the editor, after each of its own
		// sub-screens has answered it.
		options.saveButton.performClick();
		giveResult(editor, options);

		editor.cancelButton.performClick();
		idle();

		long id;
		try (Cursor c = events("title=?", "Board meeting")) {
			assertTrue(c.moveToFirst());
			id = c.getLong(c.getColumnIndexOrThrow("_id"));
			assertEquals(CalendarContract.Events.AVAILABILITY_FREE, c.getInt(c.getColumnIndexOrThrow("availability")));
			assertEquals(CalendarContract.Events.ACCESS_PRIVATE, c.getInt(c.getColumnIndexOrThrow("accessLevel")));
			assertEquals(1, c.getInt(c.getColumnIndexOrThrow("guestsCanModify")));
			// hasAlarm is set because a reminder was added.
			assertEquals(1, c.getInt(c.getColumnIndexOrThrow("hasAlarm")));
		}
		boolean found = false;
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				CalendarContract.Reminders.CONTENT_URI, null, "event_id=?", new String[] {Long.toString(id)}, null)) {
			while (c.moveToNext()) {
				// Any matching row counts, so other reminder rows are allowed.
				found |= c.getInt(c.getColumnIndexOrThrow("minutes")) == 120
						&& c.getInt(c.getColumnIndexOrThrow("method")) == CalendarContract.Reminders.METHOD_EMAIL;
			}
		}
		assertTrue("no e-mail reminder 120 minutes before", found);
	}

	@Test
	public void savedTitleIsInHistoryAndIsPickedIntoTheForm() {
		EditorActivity first = launch(host -> EditorActivity.launchNewEvent(host, System.currentTimeMillis()));
		first.eventView.titleEdit.setText("Swim class");
		// Saving this first event is what puts its title into the history.
		first.cancelButton.performClick();
		idle();

		EditorActivity editor = launch(host -> EditorActivity.launchNewEvent(host, System.currentTimeMillis()));
		EventEditView form = editor.eventView;
		// The title row's sub button opens the input history for a result.
		form.titleContainer.findViewById(R.id.sub_button).performClick();
		InputHistoryActivity history = openForResult(editor, InputHistoryActivity.class);
		ListView list = history.getListView();
		assertEquals("Swim class", texts(list).get(0));

		// the starred list takes a new entry from the add screen
		history.clearButton.performClick();
		// After clearButton only the entry added below is listed.
		history.addImage.performClick();
		InputHistoryAddActivity add = openForResult(history, InputHistoryAddActivity.class);
		add.editText.setText("Piano lesson");
		add.saveButton.performClick();
		giveResult(history, add);
		assertEquals(Arrays.asList("Piano lesson"), texts(list));
		// back to the full list, where a tap hands the title to the form
		history.editButton.performClick();
		assertEquals("Swim class", texts(list).get(0));
		// A click on a freshly built row at position 0 hands "Swim class" back as the history
		// screen's result.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		giveResult(editor, history);
		assertEquals("Swim class", form.titleEdit.getText().toString());
	}

	/** A row checked in edit mode keeps its star hidden once Done rebinds the rows. */
	@Test
	public void checkedHistoryRowShowsNoStarAfterDone() {
		// One history entry of kind 0 is stored directly, without going through the editor.
		new InputHistoryStore(RuntimeEnvironment.getApplication()).addHistory("Swim class", 0, false);
		InputHistoryActivity history = Robolectric.buildActivity(InputHistoryActivity.class,
				new Intent().putExtra("historyKind", 0)).setup().get();
		ListView list = history.getListView();
		// modeButton toggles edit mode, and the looper is idled after each toggle so the rows are
		// rebound.
		history.modeButton.performClick();
		idle();
		((CheckBox) list.getChildAt(0).findViewById(R.id.check_box_select)).setChecked(true);
		history.modeButton.performClick();
		idle();
		// The checked row's star stays hidden after the second toggle rebinds the rows.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.check_box_star).getVisibility());
	}

	/** On a 320dp phone the four tabs show beside Close and Save, and a tap on Task opens the task editor. */
	@Test
	@Config(qualifiers = "w320dp-h640dp")
	public void allTabsShowOnANarrowPhone() {
		// A calendar for saving (Settings) brings the Memo and Day tabs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(RuntimeEnvironment.getApplication().getString(R.string.setting_save_path), "phone").commit();
		// Each tab must be shown inside the window and be at least as wide as it would measure
		// with no limit, so no text is clipped.
		EditorActivity editor = launch(host -> EditorActivity.launchNewEvent(host, System.currentTimeMillis()));
		int screen = editor.getWindow().getDecorView().getWidth();
		for (RadioButton tab : new RadioButton[]{editor.choiceA, editor.choiceB, editor.choiceC, editor.choiceD}) {
			int[] at = new int[2];
			tab.getLocationInWindow(at);
			// The laid-out width is read before measure, which only changes the measured width and
			// leaves the layout width to compare against.
			int width = tab.getWidth();
			tab.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			assertTrue(tab.getText() + " is cut off", tab.isShown() && at[0] >= 0 && at[0] + width <= screen
					&& width >= tab.getMeasuredWidth());
		}
		editor.choiceD.performClick();
		// A click on choiceD makes the task view visible.
		assertEquals(View.VISIBLE, editor.taskView.getVisibility());
	}

	// ---- helpers

	static List<String> texts(ListView list) {
		// Idles first so pending list updates land, then builds every row through the adapter, so
		// rows not laid out are included too.
		idle();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(R.id.text_value)).getText().toString());
		}
		return texts;
	}

	/**
	 * Lets each test pick which EditorActivity launch method is called on the host.
	 */
	interface Launcher {
		void launch(Activity host);
	}

	/** Starts the editor through the app's own launch method, as a calendar page does. */
	static EditorActivity launch(Launcher launcher) {
		// A bare Activity is the caller, so the intent the launch method starts is recorded on it.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		launcher.launch(host);
		// The intent the host started is built into the editor and cast to it.
		EditorActivity editor = (EditorActivity) StartApp.follow(host);
		idle();
		return editor;
	}

	/** Builds the screen the given activity started for a result. */
	static <T extends Activity> T openForResult(Activity from, Class<T> expected) {
		// peek leaves the entry queued, so the matching giveResult can still pop the same entry
		// later.
		ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
		assertNotNull("nothing started", started);
		// Fails at once if the parent started a different screen.
		assertEquals(expected.getName(), started.intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(expected, started.intent).setup().get();
		idle();
		return screen;
	}

	/** Hands the result the screen set back to the activity that started it. */
	static void giveResult(Activity from, Activity screen) {
		// Fails while the screen is still open, since its result is final only once it has called
		// finish.
		assertTrue("screen did not finish", screen.isFinishing());
		// Pops the oldest started-for-result entry, so results must be given in the order the
		// screens were opened.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		// The screen's result code and intent are delivered with the original request intent,
		// which carries its request code.
		shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		idle();
	}

	/** Clicks the first visible view under root whose text is the given one. */
	static void clickText(View root, String text) {
		View view = findText(root, text);
		assertNotNull("no view with text " + text, view);
		view.performClick();
		idle();
	}

	static View findText(View view, String text) {
		// Depth-first in child order: the first TextView, the root included, whose whole text
		// equals text is returned, and null if there is none.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static Cursor events(String selection, String... args) {
		// A null projection returns every column; the args bind the ? placeholders, and a null
		// selection with no args reads every row.
		return RuntimeEnvironment.getApplication().getContentResolver().query(
				CalendarContract.Events.CONTENT_URI, null, selection, args, null);
	}

	static void idle() {
		// Runs every task queued on the main looper, so posted saves and view updates finish
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
