/*
 * Checks the calendar pages and the event detail against a fresh calendar provider. setUp adds a
 * Personal and a Work calendar, each with a one-hour event at today's noon, gives the Personal one
 * a place and description, and picks only Personal in the chooser. Each test opens a page with
 * intent_key_display_time, or the detail with the event extras. It then waits with awaitText,
 * which drains the main looper and scans the visible TextViews through texts and collect, since
 * pages fill from background loads. Navigation is followed with StartApp.follow or read from the
 * next started intent, text sizes are compared in pixels through px, and find picks a view out of
 * a dialog's tree.
 */
package jp.co.gartalin.refills.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.gartalin.refills.DetailActivity;
import jp.co.gartalin.refills.StartApp;
import jp.co.gartalin.refills.ThemeLoader;
import jp.co.gartalin.refills.task.TaskListActivity;

import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The day, week and month pages show the events of the chosen calendars; the nav bar moves between them. */
@RunWith(RobolectricTestRunner.class)
public class CalendarPagesTest {
	static final long HOUR = 3600000L;
	/**
	 * Today's noon in milliseconds, set anew in setUp for each test. Every page is opened at this
	 * time.
	 */
	long eventStart;
	/**
	 * Id of the Personal event; placeButtonSearchesTheWholePlace overwrites its location.
	 */
	long meetingId;

	@Before
	public void setUp() {
		StartApp.registerProviders();
		StartApp.grantPermissions();
		long personal = StartApp.addCalendar("Personal", 0xff3f51b5);
		long work = StartApp.addCalendar("Work", 0xff009688);
		// Noon of today, so the event stays on today's page in any zone of the host.
		Time noon = new Time();
		noon.set(System.currentTimeMillis());
		noon.hour = 12;
		noon.minute = 0;
		noon.second = 0;
		// Fields set directly on a Time need normalize to give milliseconds; true lets it work out
		// daylight saving itself.
		eventStart = noon.normalize(true);
		meetingId = StartApp.addEvent(personal, "Team meeting", eventStart, eventStart + HOUR);
		// addEvent sets only the title and times, so the place and description are added with an
		// update.
		ContentValues place = new ContentValues();
		place.put(CalendarContract.Events.EVENT_LOCATION, "Room 4");
		place.put(CalendarContract.Events.DESCRIPTION, "Plans for the spring");
		RuntimeEnvironment.getApplication().getContentResolver().update(
				ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, meetingId), place, null, null);
		// Same time in the unpicked Work calendar: the row every page must leave off.
		StartApp.addEvent(work, "Budget review", eventStart, eventStart + HOUR);
		StartApp.chooseCalendar("Personal");
	}

	@Test
	public void pagesShowTheChosenCalendarsEventsAndSwitch() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonthActivity.class);
		intent.putExtra("intent_key_display_time", eventStart);
		MonthActivity month = Robolectric.buildActivity(MonthActivity.class, intent).setup().get();
		assertTrue(awaitText(month, "Team meeting"));
		// Events of a calendar not chosen stay off the pages.
		assertFalse(texts(month).contains("Budget review"));

		// weekLayout is the nav bar's week entry. follow starts whatever intent the month page
		// asked for.
		month.weekLayout.performClick();
		Activity week = StartApp.follow(month);
		assertEquals(WeekActivity.class, week.getClass());
		assertTrue(awaitText(week, "Team meeting"));

		((WeekActivity) week).dayLayout.performClick();
		Activity day = StartApp.follow(week);
		assertEquals(DayActivity.class, day.getClass());
		assertTrue(awaitText(day, "Team meeting"));
		assertFalse(texts(day).contains("Budget review"));

		((DayActivity) day).monthLayout.performClick();
		// getNextStartedActivity removes the intent it returns, so the task check below reads the
		// next one.
		assertEquals(MonthActivity.class.getName(),
				shadowOf(day).getNextStartedActivity().getComponent().getClassName());
		((DayActivity) day).taskLayout.performClick();
		assertEquals(TaskListActivity.class.getName(),
				shadowOf(day).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eventOnAPageOpensItsDetail() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonthActivity.class);
		intent.putExtra("intent_key_display_time", eventStart);
		MonthActivity month = Robolectric.buildActivity(MonthActivity.class, intent).setup().get();
		assertTrue(awaitText(month, "Team meeting"));

		// A long press on the day lists its events; a tap on one opens it.
		MonthFragment page = (MonthFragment) month.pagerAdapter.currentFragment;
		// The day's index in dateViews is the event's Julian day minus the page's first Julian
		// day. For example, first day 2460000 and event day 2460012 give cell 12.
		int cell = Time.getJulianDay(eventStart, new Time().gmtoff) - page.firstJulianDay;
		int[] at = new int[2];
		page.dateViews[cell].getLocationInWindow(at);
		float x = at[0] + page.dateViews[cell].getWidth() / 2f;
		float y = at[1] + page.dateViews[cell].getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		month.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// One second of looper time passes between down and up, so the long press fires before the
		// up ends the gesture and the day's event list dialog opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		month.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// Item 0 is Team meeting, the only event of a picked calendar on that day.
		shadowOf(list).performItemClick(0);
		Activity detail = StartApp.follow(month);
		assertEquals(DetailActivity.class, detail.getClass());
		assertTrue(awaitText(detail, "Team meeting"));
		String shown = texts(detail);
		assertTrue(shown, shown.contains("Room 4"));
		assertTrue(shown, shown.contains("Plans for the spring"));
		assertTrue(shown, shown.contains(DateUtils.formatDateTime(detail, eventStart, DateUtils.FORMAT_SHOW_TIME)));
		assertTrue(shown, shown.contains(DateUtils.formatDateTime(detail, eventStart + HOUR, DateUtils.FORMAT_SHOW_TIME)));
	}

	@Test
	public void pagesStartAtTheThemesTextSize() throws Exception {
		// No size chosen yet: the page keeps the size its theme gives.
		DayActivity day = open(DayActivity.class);
		assertTrue(awaitText(day, "Team meeting"));
		ThemeLoader.LabelDesign title = ((CalendarFragment2) day.pagerAdapter.currentFragment).layout.dayDesign.titleFont;
		// With no size preference stored, the expected size is the theme's own, converted to
		// pixels with its unit.
		assertEquals(px(title.fontSizeUnit, title.fontSize), StartApp.textView(day, "Team meeting").getTextSize(), 0.01f);
	}

	@Test
	public void pagesTakeTheTextSizeSettings() throws Exception {
		// Month page Smallest, week page Largest, day page the third size, as the settings screen stores them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_key_month_text_size", "0").putString("pref_key_week_text_size", "6")
				.putString("pref_key_day_text_size", "2").commit();
		MonthActivity month = open(MonthActivity.class);
		assertTrue(awaitText(month, "Team meeting"));
		ThemeLoader.LabelDesign title = ((MonthFragment) month.pagerAdapter.currentFragment).layout.monthDesign.title;
		assertEquals(px(title.fontSizeUnit, title.fontSize - 6), StartApp.textView(month, "Team meeting").getTextSize(), 0.01f);

		WeekActivity week = open(WeekActivity.class);
		assertTrue(awaitText(week, "Team meeting"));
		DayPageFragment weekPage = (DayPageFragment) week.pagerAdapter.currentFragment;
		Time start = new Time();
		start.set(eventStart);
		// The row for the event's day is its Julian day, in the host zone's offset, minus the week
		// page's first Julian day.
		ThemeLoader.DayCellDesign row = weekPage.rowDesigns[Time.getJulianDay(eventStart, start.gmtoff) - weekPage.julianDay];
		assertEquals(px(row.fontSizeUnit, row.fontSize + 6), StartApp.textView(week, "Team meeting").getTextSize(), 0.01f);

		DayActivity day = open(DayActivity.class);
		assertTrue(awaitText(day, "Team meeting"));
		title = ((CalendarFragment2) day.pagerAdapter.currentFragment).layout.dayDesign.titleFont;
		assertEquals(px(title.fontSizeUnit, title.fontSize - 2), StartApp.textView(day, "Team meeting").getTextSize(), 0.01f);
	}

	@Test
	public void pagesShowTimesInTheSettingsTimeZone() throws Exception {
		// Settings → time zone: not the phone's, a zone hours away from the host's.
		String zone = TimeZone.getDefault().getOffset(eventStart) == 9 * HOUR ? "Europe/London" : "Asia/Tokyo";
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("settings_use_timezone", false).putString("pref_key_home_time_zone", zone).commit();
		WeekActivity week = open(WeekActivity.class);
		String shown = CalendarFragment.formatTime(zone, DateFormat.is24HourFormat(week), eventStart) + " Team meeting";
		assertTrue(texts(week), awaitText(week, shown));
		week.dayLayout.performClick();
		Activity day = StartApp.follow(week);
		assertTrue(texts(day), awaitText(day, shown));
	}

	@Test
	public void allDayEventKeepsItsDate() throws Exception {
		// An all-day event is stored from UTC midnight to the next one, whatever the host's zone.
		Time today = new Time();
		today.set(eventStart);
		Time utc = new Time("UTC");
		utc.set(today.monthDay, today.month, today.year);
		long begin = utc.normalize(true);
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, StartApp.addCalendar("Holidays", 0xffe91e63));
		values.put(CalendarContract.Events.TITLE, "Founders day");
		values.put(CalendarContract.Events.DTSTART, begin);
		values.put(CalendarContract.Events.DTEND, begin + 24 * HOUR);
		values.put(CalendarContract.Events.ALL_DAY, 1);
		values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
		long id = Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(CalendarContract.Events.CONTENT_URI, values).getLastPathSegment());
		StartApp.chooseCalendar("Holidays");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DayActivity.class);
		intent.putExtra("intent_key_display_time", eventStart);
		DayActivity day = Robolectric.buildActivity(DayActivity.class, intent).setup().get();
		assertTrue(awaitText(day, "Founders day"));
		CalendarFragment2 page = (CalendarFragment2) day.pagerAdapter.currentFragment;
		// The all-day event must sit in the page's all-day area rather than among the timed rows.
		assertTrue(texts(page.allDayLayout).contains("Founders day"));

		Intent detailIntent = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class);
		detailIntent.putExtra("intent_extra_key_event_id", id);
		detailIntent.putExtra("intent_extra_key_event_begin", begin);
		EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, detailIntent).setup().get();
		assertTrue(awaitText(detail, "Founders day"));
		java.text.DateFormat date = DateFormat.getMediumDateFormat(detail);
		// Formatting in GMT gives begin's UTC date, which is today's local date, as the expected
		// text.
		date.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		// One day: its date as start and end, and no times.
		EventDetailFragment shown = detail.detailFragment;
		assertEquals(date.format(new Date(begin)), shown.startDateView.getText().toString());
		assertEquals(date.format(new Date(begin)), shown.endDateView.getText().toString());
		assertEquals(View.GONE, shown.startTimeView.getVisibility());
	}

	/** The button beside the place asks the map for the whole place, signs and all. */
	@Test
	public void placeButtonSearchesTheWholePlace() throws Exception {
		ContentValues place = new ContentValues();
		// The place holds a space, an ampersand and a hash; the button's geo query is expected to
		// encode them as %20, %26 and %23.
		place.put(CalendarContract.Events.EVENT_LOCATION, "Rose & Crown #3");
		RuntimeEnvironment.getApplication().getContentResolver().update(
				ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, meetingId), place, null, null);
		Intent detailIntent = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class);
		detailIntent.putExtra("intent_extra_key_event_id", meetingId);
		detailIntent.putExtra("intent_extra_key_event_begin", eventStart);
		EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, detailIntent).setup().get();
		assertTrue(awaitText(detail, "Rose & Crown #3"));
		detail.detailFragment.actionButton.performClick();
		assertEquals("geo:0,0?q=Rose%20%26%20Crown%20%233",
				shadowOf(detail).getNextStartedActivity().getData().toString());
	}

	/** A second event sent to the open detail stays on it when the screen is turned. */
	@Test
	public void detailKeepsTheNewEventWhenRecreated() throws Exception {
		// Lunch's Home calendar is never picked; the detail is opened by id all the same.
		long lunch = StartApp.addEvent(StartApp.addCalendar("Home", 0xff795548), "Lunch", eventStart + HOUR, eventStart + 2 * HOUR);
		Intent detailIntent = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class);
		detailIntent.putExtra("intent_extra_key_event_id", meetingId);
		detailIntent.putExtra("intent_extra_key_event_begin", eventStart);
		ActivityController<EventDetailActivity> controller = Robolectric.buildActivity(EventDetailActivity.class, detailIntent).setup();
		assertTrue(awaitText(controller.get(), "Team meeting"));
		Intent next = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class);
		next.putExtra("intent_extra_key_event_id", lunch);
		next.putExtra("intent_extra_key_event_begin", eventStart + HOUR);
		// The second event is delivered to the running detail, and awaitText confirms it has
		// switched to Lunch.
		controller.newIntent(next);
		assertTrue(awaitText(controller.get(), "Lunch"));
		// Android relaunches a turned screen with the activity's last intent (Robolectric's recreate keeps the first).
		EventDetailActivity turned = Robolectric.buildActivity(EventDetailActivity.class, controller.get().getIntent()).setup().get();
		assertTrue(texts(turned), awaitText(turned, "Lunch"));
	}

	/** Opens a calendar page at the day of the test's events, as the launcher's start screen does. */
	<T extends Activity> T open(Class<T> page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), page);
		intent.putExtra("intent_key_display_time", eventStart);
		// setup() takes the page through create, start and resume before it is returned.
		return Robolectric.buildActivity(page, intent).setup().get();
	}

	static float px(int unit, float size) {
		// Converts a theme's size and unit into pixels with the test display's metrics, the same
		// units getTextSize reports.
		return TypedValue.applyDimension(unit, size, RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
	}

	static <T extends View> T find(View view, Class<T> type) {
		// Depth-first search: the view itself is checked first, then children in order. The first
		// match wins, and null means none.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs the main looper until the text shows on the activity's screen (the pages load in the background). */
	static boolean awaitText(Activity activity, String text) throws InterruptedException {
		// Tries at most 200 × 25 ms = 5 s, idling before each look so posted results show. It
		// returns false rather than throwing, so callers can add the screen text as the failure
		// message.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (texts(activity).contains(text)) {
				return true;
			}
			Thread.sleep(25);
		}
		return false;
	}

	static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	static String texts(View root) {
		StringBuilder out = new StringBuilder();
		collect(root, out);
		return out.toString();
	}

	static void collect(View view, StringBuilder out) {
		// Subtrees that are invisible or gone are skipped whole, so hidden views never count as
		// shown.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Each text ends with its own newline, so a search can only match across two views if
			// the searched string holds a newline.
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
