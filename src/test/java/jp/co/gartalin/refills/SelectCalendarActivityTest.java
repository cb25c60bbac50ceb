/*
 * Checks the three calendar choosers of the settings screen against AppSettings and the calendar
 * provider. Each chooser is started for a result by a preference tap; the test builds it from the
 * captured intent and taps a checkbox row by its label. For the single-pick choosers, the result
 * is then passed back so the preference summary shows the name. The multi-select chooser stores
 * each tick as it happens and turns on syncing for the ticked calendar.
 */
package jp.co.gartalin.refills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.database.Cursor;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SelectCalendarActivityTest {

	@Before
	public void setUp() {
		// Resets the settings singleton so appSettings below reads this test's application.
		AppSettings.instance = null;
		StartApp.registerProviders();
		StartApp.grantPermissions();
	}

	/** Opens the calendar chooser the settings screen opens for the preference with the given key. */
	private static ShadowActivity.IntentForResult open(RefillsPreferenceActivity settings, int keyRes) {
		StartApp.clickPreference(settings, settings.getString(keyRes));
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertNotNull(request);
		// Fails early if the preference started some other screen.
		assertEquals(SelectCalendarActivity.class.getName(), request.intent.getComponent().getClassName());
		return request;
	}

	private static CheckBox row(SelectCalendarActivity activity, String name) {
		// Rows are the CheckBox children of the R.id.main layout; any other children are skipped.
		LinearLayout list = activity.findViewById(R.id.main);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			// The match is on the exact label text.
			if (child instanceof CheckBox && name.equals(((CheckBox) child).getText().toString())) {
				return (CheckBox) child;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Picks the row with the given name on the chooser opened for the preference, and hands the result back. */
	private static void pick(RefillsPreferenceActivity settings, int keyRes, String name) {
		ShadowActivity.IntentForResult request = open(settings, keyRes);
		SelectCalendarActivity chooser = Robolectric.buildActivity(SelectCalendarActivity.class, request.intent)
				.setup().get();
		row(chooser, name).performClick();
		// A single pick closes the chooser at once, with no confirm step.
		assertTrue(chooser.isFinishing());
		// Feeds the result to the settings screen, which sets the summary checked on the next
		// line.
		shadowOf(settings).receiveResult(request.intent, shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
		assertEquals(name, settings.findPreference(settings.getString(keyRes)).getSummary().toString());
	}

	/**
	 * The default calendar, the calendars whose events are shown (the checked ids the pages read) and
	 * the display calendar, each chosen from the settings screen.
	 */
	@Test
	public void chosenCalendarsAreStoredForThePages() {
		long personal = StartApp.addCalendar("Personal", 0xff3f51b5);
		long work = StartApp.addCalendar("Work", 0xffe53935);
		Intent start = new Intent();
		start.setClassName(RuntimeEnvironment.getApplication(), RefillsPreferenceActivity.class.getName());
		RefillsPreferenceActivity settings = Robolectric.buildActivity(RefillsPreferenceActivity.class, start)
				.setup().get();
		AppSettings appSettings = AppSettings.getInstance(settings);

		// The only checked calendar becomes the default one: nothing else is left to sync.
		pick(settings, R.string.key_preference_calendar_list_import_calendar_list, "Personal");
		assertEquals(personal, appSettings.getDefaultCalendarId());

		ShadowActivity.IntentForResult request = open(settings, R.string.key_preference_calendar_list_default_list);
		SelectCalendarActivity chooser = Robolectric.buildActivity(SelectCalendarActivity.class, request.intent)
				.setup().get();
		// The default calendar's row is shown but cannot be toggled.
		assertFalse(row(chooser, "Personal").isEnabled());
		CheckBox workRow = row(chooser, "Work");
		// Work starts unticked; one tap adds it to the checked ids at once, before the chooser
		// closes.
		assertFalse(workRow.isChecked());
		workRow.performClick();
		assertEquals(Arrays.asList(work), appSettings.getCheckedCalendarIds());
		chooser.onBackPressed();
		assertTrue(chooser.isFinishing());
		// Ticking a calendar also sets SYNC_EVENTS to 1 on its provider row, read back here by id.
		try (Cursor c = settings.getContentResolver().query(
				ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, work),
				new String[]{CalendarContract.Calendars.SYNC_EVENTS}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getInt(0));
		}

		pick(settings, R.string.key_preference_calendar_list_base_list_downloaded, "Work");
		// The display calendar is stored apart from the default calendar and the checked ids.
		assertEquals(work, appSettings.getSelectedCalendarId());
	}
}
