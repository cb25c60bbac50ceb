package jp.co.gartalin.refills.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.gartalin.refills.StartApp;
import jp.co.gartalin.refills.task.TaskListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The day, week and month pages show the events of the chosen calendars; the nav bar moves between them. */
@RunWith(RobolectricTestRunner.class)
public class CalendarPagesTest {
	static final long HOUR = 3600000L;
	long eventStart;

	@Before
	public void setUp() {
		StartApp.registerProviders();
		StartApp.grantPermissions();
		long personal = StartApp.addCalendar("Personal", 0xff3f51b5);
		long work = StartApp.addCalendar("Work", 0xff009688);
		// Noon of today, so the event stays on today's page in any zone of the host.
		android.text.format.Time noon = new android.text.format.Time();
		noon.setToNow();
		noon.hour = 12;
		noon.minute = 0;
		noon.second = 0;
		eventStart = noon.normalize(true);
		StartApp.addEvent(personal, "Team meeting", eventStart, eventStart + HOUR);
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
		assertEquals(MonthActivity.class.getName(),
				shadowOf(day).getNextStartedActivity().getComponent().getClassName());
		((DayActivity) day).taskLayout.performClick();
		assertEquals(TaskListActivity.class.getName(),
				shadowOf(day).getNextStartedActivity().getComponent().getClassName());
	}

	/** Runs the main looper until the text shows on the activity's screen (the pages load in the background). */
	static boolean awaitText(Activity activity, String text) throws InterruptedException {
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
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
