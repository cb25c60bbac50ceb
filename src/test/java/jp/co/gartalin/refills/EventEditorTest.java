package jp.co.gartalin.refills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.RecurrenceRule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The event editor's jobs: new event, edit, time and repeat, options, input history. */
@RunWith(RobolectricTestRunner.class)
public class EventEditorTest {

	private long home;
	private long work;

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
		day.set(0, 30, 15, 14, 4, 2030);
		EditorActivity editor = launch(host -> EditorActivity.launchNewEvent(host, day.toMillis(true)));
		EventEditView form = editor.eventView;
		assertEquals(View.VISIBLE, form.getVisibility());

		form.titleEdit.setText("Lunch with Ann");
		// the calendar row of the form opens the calendar picker, which answers the form
		form.findViewById(2131296601).performClick();
		Activity picker = openForResult(editor, EditEventCalendarActivity.class);
		clickText(picker.findViewById(R.id.calendar_list), "Work");
		giveResult(editor, picker);
		assertEquals("Work", form.reminderLabelText.getText().toString());

		editor.cancelButton.performClick();
		idle();

		try (Cursor c = events("title=?", "Lunch with Ann")) {
			assertTrue(c.moveToFirst());
			Time start = new Time();
			start.set(0, 0, 9, 14, 4, 2030);
			assertEquals(start.toMillis(true), c.getLong(c.getColumnIndexOrThrow("dtstart")));
			assertEquals(start.toMillis(true) + 3600000L, c.getLong(c.getColumnIndexOrThrow("dtend")));
			assertEquals(work, c.getLong(c.getColumnIndexOrThrow("calendar_id")));
		}
		assertTrue(editor.isFinishing());
		Intent next = shadowOf(editor).getNextStartedActivity();
		assertEquals(jp.co.gartalin.refills.calendar.MonthActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void editedEventRowIsUpdated() {
		Time t = new Time();
		t.set(0, 0, 10, 3, 6, 2030);
		long start = t.toMillis(true);
		long id = StartApp.addEvent(home, "Dentist", start, start + 3600000L);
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
		try (Cursor c = events(null)) {
			assertEquals(1, c.getCount());
		}
		Intent detail = shadowOf(editor).getNextStartedActivity();
		assertEquals(RefillsApplication.activityClassNames[3], detail.getComponent().getClassName());
		assertEquals(id, detail.getLongExtra("id", -1));
	}

	@Test
	public void timeAndWeeklyRepeatUntilMonthEndAreSaved() {
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.TIME_12_24, "24");
		Time day = new Time();
		day.set(0, 0, 12, 14, 4, 2030); // Tuesday 14 May 2030
		EditorActivity editor = launch(host -> EditorActivity.launchNewEvent(host, day.toMillis(true)));
		EventEditView form = editor.eventView;
		form.titleEdit.setText("Yoga");

		// time screen: pick the start time 18:30 on the keypad; the end keeps the hour's length
		form.findViewById(2131296788).performClick();
		EditEventTimeActivity times = openForResult(editor, EditEventTimeActivity.class);
		times.startTimeCheck.performClick();
		for (int digit : new int[] {1, 8, 3, 0}) {
			times.digitButtons[digit].performClick();
		}
		times.primaryButton.performClick();
		giveResult(editor, times);
		Time start = new Time();
		start.set(0, 30, 18, 14, 4, 2030);
		assertEquals(start.toMillis(true), form.startMillis);
		assertEquals(start.toMillis(true) + 3600000L, form.endMillis);

		// repeat screen: weekly, on Tuesday and Thursday, until the end of the month
		form.findViewById(2131296604).performClick();
		EditEventRecurrenceRuleActivity repeat = openForResult(editor, EditEventRecurrenceRuleActivity.class);
		repeat.weeklyCheck.performClick();
		repeat.weekdayEditButton.performClick();
		EditEventRruleRepeatOnActivity days = openForResult(repeat, EditEventRruleRepeatOnActivity.class);
		clickText(days.daysContainer, RecurrenceRule.getDayLabel(days, "TH"));
		days.okButton.performClick();
		giveResult(repeat, days);
		repeat.untilButton.performClick();
		EditEventRruleRepeatUntilActivity until = openForResult(repeat, EditEventRruleRepeatUntilActivity.class);
		until.monthEndButton.performClick();
		until.okButton.performClick();
		giveResult(repeat, until);
		repeat.doneButton.performClick();
		giveResult(editor, repeat);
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
			end.set(59, 59, 23, 31, 4, 2030);
			end.switchTimezone(Time.TIMEZONE_UTC);
			assertTrue(rrule, rrule.contains("UNTIL=" + end.format2445()));
			assertEquals("P3600S", c.getString(c.getColumnIndexOrThrow("duration")));
		}
	}

	@Test
	public void optionsReturnReminderAvailabilityAccessAndGuests() {
		EditorActivity editor = launch(host -> EditorActivity.launchNewEvent(host, System.currentTimeMillis() + 86400000L));
		EventEditView form = editor.eventView;
		form.titleEdit.setText("Board meeting");

		form.saveButtonView.performClick();
		EditEventOptionsActivity options = openForResult(editor, EditEventOptionsActivity.class);
		// a reminder 2 hours before, by e-mail
		options.addReminderButton.performClick();
		EditEventOptionsReminderActivity reminder = openForResult(options, EditEventOptionsReminderActivity.class);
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
			assertEquals(1, c.getInt(c.getColumnIndexOrThrow("hasAlarm")));
		}
		boolean found = false;
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				CalendarContract.Reminders.CONTENT_URI, null, "event_id=?", new String[] {Long.toString(id)}, null)) {
			while (c.moveToNext()) {
				found |= c.getInt(c.getColumnIndexOrThrow("minutes")) == 120
						&& c.getInt(c.getColumnIndexOrThrow("method")) == CalendarContract.Reminders.METHOD_EMAIL;
			}
		}
		assertTrue("no e-mail reminder 120 minutes before", found);
	}

	// ---- helpers

	interface Launcher {
		void launch(Activity host);
	}

	/** Starts the editor through the app's own launch method, as a calendar page does. */
	static EditorActivity launch(Launcher launcher) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		launcher.launch(host);
		EditorActivity editor = (EditorActivity) StartApp.follow(host);
		idle();
		return editor;
	}

	/** Builds the screen the given activity started for a result. */
	static <T extends Activity> T openForResult(Activity from, Class<T> expected) {
		ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
		assertNotNull("nothing started", started);
		assertEquals(expected.getName(), started.intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(expected, started.intent).setup().get();
		idle();
		return screen;
	}

	/** Hands the result the screen set back to the activity that started it. */
	static void giveResult(Activity from, Activity screen) {
		assertTrue("screen did not finish", screen.isFinishing());
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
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
		return RuntimeEnvironment.getApplication().getContentResolver().query(
				CalendarContract.Events.CONTENT_URI, null, selection, args, null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
