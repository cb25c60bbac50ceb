/*
 * Walks the time zone setting from the preferences screen to SelectTimeZoneActivity and back. A
 * zone is searched, tapped, and then checked in three places. These are the calendar provider's
 * CalendarCache rows, read through calendarCache; the zone AppSettings reports; and the preference
 * summary once the result comes back. Tapping "Automatic" then returns the cache and the setting
 * to the device zone. The list is filled in the background, so each check that follows an action
 * waits with StartApp.waitFor.
 */
package jp.co.gartalin.refills.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.TimeZone;

import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsPreferenceActivity;
import jp.co.gartalin.refills.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SelectTimeZoneActivityTest {

	@Before
	public void setUp() {
		AppSettings.instance = null;
		StartApp.registerProviders();
		StartApp.grantPermissions();
	}

	/** From the settings screen: search a zone, tap it; the calendar provider and the app's setting take it. */
	@Test
	public void pickingAZoneWritesTheCalendarCacheAndTheSetting() throws Exception {
		// The chosen zone always differs from the device default, so the change can be seen:
		// Europe/Paris on a Tokyo device, Asia/Tokyo everywhere else.
		String zone = TimeZone.getDefault().getID().equals("Asia/Tokyo") ? "Europe/Paris" : "Asia/Tokyo";
		Intent start = new Intent();
		start.setClassName(RuntimeEnvironment.getApplication(), RefillsPreferenceActivity.class.getName());
		RefillsPreferenceActivity settings = Robolectric.buildActivity(RefillsPreferenceActivity.class, start)
				.setup().get();
		String key = settings.getString(R.string.key_preference_calendar_list_time_zone_selection);
		// Clicking the preference is expected to start the zone screen for a result, and its
		// intent is then used to build that screen.
		StartApp.clickPreference(settings, key);
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertNotNull(request);
		SelectTimeZoneActivity activity = Robolectric.buildActivity(SelectTimeZoneActivity.class, request.intent)
				.setup().get();
		RecyclerView list = activity.findViewById(R.id.recyclerview);
		// More than 100 rows means the full zone list has loaded, with the "Automatic" entry in
		// row 0.
		StartApp.waitFor(() -> list.getAdapter().getItemCount() > 100);
		assertEquals(activity.getString(R.string.pref_timezone_auto_label), title(list, 0));

		SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar))
				.getMenu().findItem(R.id.toolbar_search_item).getActionView();
		// Passing true submits the query as well as setting it, which runs the filter.
		search.setQuery(zone, true);
		// The search leaves three rows, and the matched zone is the third one (index 2).
		StartApp.waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
		assertEquals(zone, ((TextView) list.getChildAt(2).findViewById(R.id.subtitle_tv)).getText().toString());
		list.getChildAt(2).performClick();
		StartApp.waitFor(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);

		// The tap is expected to write to the calendar provider too: timezoneType becomes "home"
		// and timezoneInstances the zone.
		HashMap<String, String> cache = calendarCache(activity);
		assertEquals("home", cache.get("timezoneType"));
		assertEquals(zone, cache.get("timezoneInstances"));
		assertEquals(zone, AppSettings.getInstance(activity).getTimeZoneName(activity));
		// The list reloads with the chosen zone as the checked home zone.
		StartApp.waitFor(() -> list.getChildCount() == 3 && ((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox)).isChecked());
		assertEquals(zone, ((TextView) list.getChildAt(1).findViewById(R.id.subtitle_tv)).getText().toString());

		// The result carries no data, so the preferences screen has to read the new zone back from
		// storage to build its summary.
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null);
		Preference pref = settings.findPreference(key);
		// The summary is the zone's long display name in the default locale, not its ID.
		assertEquals(TimeZone.getTimeZone(zone).getDisplayName(), pref.getSummary().toString());

		// "Automatic" hands the zone back to the device.
		list.getChildAt(0).performClick();
		// Writes happen off the click, so the test waits until the cache reports "auto" again.
		StartApp.waitFor(() -> "auto".equals(calendarCache(activity).get("timezoneType")));
		StartApp.waitFor(() -> ((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
		assertEquals(TimeZone.getDefault().getID(), AppSettings.getInstance(activity).getTimeZoneName(activity));
	}

	/**
	 * Reads every key and value row of CalendarCache into a map; try-with-resources closes the
	 * cursor even when a read throws.
	 */
	private static HashMap<String, String> calendarCache(Activity activity) {
		HashMap<String, String> cache = new HashMap<>();
		try (Cursor c = activity.getContentResolver().query(CalendarContract.CalendarCache.URI,
				new String[]{"key", "value"}, null, null, null)) {
			while (c.moveToNext()) {
				cache.put(c.getString(0), c.getString(1));
			}
		}
		return cache;
	}

	private static String title(RecyclerView list, int row) {
		// getChildAt counts laid-out child views, so row means an on-screen position, not an
		// adapter position.
		return ((TextView) list.getChildAt(row).findViewById(R.id.title_tv)).getText().toString();
	}
}
