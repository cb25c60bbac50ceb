/*
 * Exercises the search screen on calendar rows added through StartApp: it types a word, waits for
 * the results, taps one row and then double-taps it. Only calendars whose id is stored as a true
 * preference are searched, so the event in the unchecked calendar must not appear. A single tap,
 * once the double-tap wait has passed, opens DetailActivity for that event. A double tap opens
 * only EditorActivity.
 */
package jp.co.gartalin.refills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Search (menu "Search"): typing a word lists the matching events of the checked calendars;
 * tapping a result opens its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Test
	public void typedWordListsMatchingEventsAndOpensOne() throws Exception {
		StartApp.registerProviders();
		StartApp.grantPermissions();
		long calendar = StartApp.addCalendar("Personal", 0xff3f51b5);
		long other = StartApp.addCalendar("Hidden", 0xff00ff00);
		// Calendars shown are the ones checked in SelectCalendarActivity
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(String.valueOf(calendar), true).commit();
		long hour = 3600000L;
		// Rounds down to the whole hour, e.g. 10:37 becomes 10:00, so every event sits on an hour
		// boundary after it.
		long now = System.currentTimeMillis() / hour * hour;
		long tea = StartApp.addEvent(calendar, "Tea with Ann", now + hour, now + 2 * hour);
		StartApp.addEvent(calendar, "Dentist", now + 3 * hour, now + 4 * hour);
		// This event is 50 hours ahead yet is still found. It shows that matching is not limited
		// to the day of the time extra and ignores case: "tea" matches both "Green tea shop" and
		// "Tea with Ann".
		StartApp.addEvent(calendar, "Green tea shop", now + 50 * hour, now + 51 * hour);
		StartApp.addEvent(other, "Tea in hidden calendar", now + hour, now + 2 * hour);

		// As MainMenuDialog's search item opens it (CalendarHelper.openEvent)
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
		intent.putExtra("time", now);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		search.searchInput.setText("tea");
		ListView list = search.resultList;
		// The wait lasts until no search is queued and both result rows are laid out, because
		// getChildAt needs views, not just an adapter count.
		StartApp.waitFor(() -> !search.queueSearches && list.getAdapter() != null && list.getCount() == 2
				&& list.getChildCount() == 2);
		assertEquals("Tea with Ann", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("Green tea shop", ((TextView) list.getChildAt(1).findViewById(R.id.tvTitle)).getText().toString());

		// Passing the row view and its item id mirrors a real tap on the first row.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // no second tap follows
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
		// The detail screen is told which event to show by the id extra; the default of -1 makes a
		// missing extra fail.
		assertEquals(tea, next.getLongExtra("id", -1));

		// A double tap on the row of a calendar the user may edit opens the editor alone.
		int[] at = new int[2];
		list.getChildAt(0).getLocationInWindow(at);
		// Targets a point 10 px inside the row's top-left corner in window coordinates, so both
		// taps land on the first row.
		float x = at[0] + 10, y = at[1] + 10;
		for (int i = 0; i < 2; i++) {
			long down = SystemClock.uptimeMillis();
			search.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			// Each tap is a 50 ms press followed by a 150 ms gap, close enough that the two count
			// as one double tap.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			search.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(EditorActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		// The double tap starts nothing else: no detail screen is queued behind the editor.
		assertNull(shadowOf(search).getNextStartedActivity());
	}
}
