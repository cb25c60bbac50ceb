/*
 * Checks that choices made on the settings screen land in AppSettings, the object the other
 * screens read, and that the week page follows the chosen week start. Each choice is a tap on the
 * preference, then on one entry of the list dialog it opens.
 */
package jp.co.gartalin.refills;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.preference.ListPreference;
import android.text.format.Time;

import jp.co.gartalin.refills.calendar.DayPageFragment;
import jp.co.gartalin.refills.calendar.WeekActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RefillsPreferenceActivityTest {

	@Before
	public void setUp() {
		// Clears the settings singleton so the test reads settings tied to this run's application.
		AppSettings.instance = null;
		StartApp.registerProviders();
		StartApp.grantPermissions();
	}

	/** Taps the preference on the settings list, then the entry at index in the dialog it opens. */
	private static void choose(RefillsPreferenceActivity activity, int keyRes, int index) {
		StartApp.clickPreference(activity, activity.getString(keyRes));
		// The tap opens a list dialog, and the newest dialog is taken to be that one.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, index, index);
		// Runs queued main-looper work so the stored value is in place before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void changedPreferencesReachTheSettingsTheAppReads() {
		StartApp.addCalendar("Personal", 0xff3f51b5);
		Intent intent = new Intent();
		intent.setClassName(RuntimeEnvironment.getApplication(), RefillsPreferenceActivity.class.getName());
		RefillsPreferenceActivity activity = Robolectric.buildActivity(RefillsPreferenceActivity.class, intent)
				.setup().get();
		AppSettings settings = AppSettings.getInstance(activity);

		// Entry 1 of this list stores week start day 1, which the summary shows as Monday.
		choose(activity, R.string.key_preference_calendar_list_color_menu_icons, 1);
		assertEquals(1, settings.getWeekStartDay());
		ListPreference weekStart = (ListPreference) activity.findPreference(
				activity.getString(R.string.key_preference_calendar_list_color_menu_icons));
		assertEquals("Monday", weekStart.getSummary().toString());
		// The week page starts its weeks on this day; its title says so.
		assertEquals("Week and month pages and widgets start on", weekStart.getTitle().toString());
		WeekActivity week = Robolectric.buildActivity(WeekActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Time first = new Time();
		// The julian day of the week page's current fragment must fall on weekDay 1, Monday in
		// Time's count that has Sunday as 0.
		first.setJulianDay(((DayPageFragment) week.pagerAdapter.currentFragment).julianDay);
		assertEquals(1, first.weekDay);

		// Entry 2 of the start-screen list is the week page.
		choose(activity, R.string.pref_key_start_screen, 2);
		assertEquals(WeekActivity.class.getName(), settings.getStartScreenClassName());

		// Shaking is off until the user picks what it does: "Sync" is action 2.
		assertEquals(0, settings.getDisplayDaysSetting());
		choose(activity, R.string.pref_key_shake_action, 2);
		assertEquals(2, settings.getDisplayDaysSetting());
	}
}
