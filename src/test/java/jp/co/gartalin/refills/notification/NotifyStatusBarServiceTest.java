/*
 * Checks the status-bar notifier and its boot start. One test starts NotifyStatusBarService with
 * no calendar ticked, then with one ticked, and reads the posted notification's title and text. It
 * then fires the hourly alarm to see the service restarted with START, and stops the service to
 * see the notification and alarm removed. The other test sends a boot broadcast to
 * RefillsBroadcastReceiver with the setting off, then on. setUp gives each test a fresh settings
 * singleton, providers, permissions and shadows, and startService joins the notifier thread before
 * any assertion reads results.
 */
package jp.co.gartalin.refills.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import java.util.Calendar;

import app.ui.UpcomingEventNotifier;
import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsBroadcastReceiver;
import jp.co.gartalin.refills.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The status-bar notification: NotifyStatusBarService posts the next upcoming event and today's
 * count and sets the hourly alarm, whose broadcast refreshes it; STOP removes both. After boot the
 * receiver starts it when the status-bar setting is on.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyStatusBarServiceTest {

	/**
	 * The action strings the service is started with; START is also matched against the intents
	 * that the alarm and the boot receiver start.
	 */
	private static final String START = "jp.co.gartalin.refills.notification.NotifyStatusBarService.action.ACTION_NOTIFY_STATUS_BAR_START";
	private static final String STOP = "jp.co.gartalin.refills.notification.NotifyStatusBarService.action.ACTION_NOTIFY_STATUS_BAR_STOP";

	private Application app;
	private ShadowNotificationManager notifications;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		// a new app for each test: the settings singleton of an earlier one (bound to its context) goes
		AppSettings.instance = null;
		StartApp.registerProviders();
		StartApp.grantPermissions();
		app = RuntimeEnvironment.getApplication();
		// These shadows expose the posted notifications and scheduled alarms for the assertions.
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void startPostsNextEventAndHourlyAlarmStopRemovesThem() throws Exception {
		long calendar = StartApp.addCalendar("Personal", 0xff3f51b5);
		Calendar day = Calendar.getInstance();
		// Sets today's date at 00:00:00; set() leaves the milliseconds untouched, so the next line
		// truncates them, turning 00:00:00.123 into 00:00:00.000.
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		long midnight = day.getTimeInMillis() / 1000 * 1000;
		StartApp.addEvent(calendar, "Breakfast", midnight, midnight + 1800000L);
		// Starts 36 hours after today's midnight, which is noon tomorrow, so it is upcoming
		// whatever time the test runs.
		StartApp.addEvent(calendar, "Dentist", midnight + 36 * 3600000L, midnight + 37 * 3600000L);

		// no calendar ticked in the calendar list yet: the notification says so
		startService(START);
		Notification plain = postedNotification();
		assertEquals("Refills", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.notification_no_upcoming_event),
				plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The tick is a boolean stored under the calendar id as a string. commit writes it at
		// once, so the next start sees it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(String.valueOf(calendar), true).commit();
		startService(START);
		Notification posted = postedNotification();
		// "1 today" counts Breakfast, the one event dated today.
		assertEquals("Refills - 1 today", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		String text = posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// Only the label line and the ending " Dentist (Personal)", which is the title followed by
		// the calendar name, are checked; the time between them is left open.
		assertTrue(text, text.startsWith(app.getString(R.string.notification_next_event) + "\n"));
		assertTrue(text, text.endsWith(" Dentist (Personal)"));

		// one alarm at the next full hour; when it goes off, the receiver refreshes the notification
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(StartApp.nextFullHour(), alarm.getTriggerAtMs());
		// Firing sends the alarm's broadcast, and idling the main looper delivers it, so the
		// receiver has started the service again by the next line.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals(NotifyStatusBarService.class.getName(), refresh.getComponent().getClassName());
		assertEquals(START, refresh.getAction());

		// STOP clears both the notification and the alarm.
		startService(STOP);
		assertEquals(0, notifications.getActiveNotifications().length);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void bootStartsItWhenTheSettingIsOn() {
		String key = app.getString(R.string.key_preference_calendar_list_default_display_notification_status_bar);
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// With the setting off, the boot broadcast must start no status-bar service.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, false).commit();
		new RefillsBroadcastReceiver().onReceive(app, boot);
		assertNull(startedStatusBarService());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
		new RefillsBroadcastReceiver().onReceive(app, boot);
		assertEquals(START, startedStatusBarService().getAction());
	}

	/** Runs the service as the system does and waits for the notifier thread it starts. */
	private void startService(String action) throws InterruptedException {
		Intent intent = new Intent(app, NotifyStatusBarService.class).setAction(action);
		// Creates the service and delivers one start command with flags 0 and start id 1.
		Robolectric.buildService(NotifyStatusBarService.class, intent).create().startCommand(0, 1);
		// Scans every live thread and waits up to ten seconds on each UpcomingEventNotifier, so
		// the notification is posted before any assertion reads it.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof UpcomingEventNotifier) {
				thread.join(10000L);
			}
		}
	}

	/**
	 * Asserts a single active notification with id 0, so a second START replaces the first instead
	 * of adding one.
	 */
	private Notification postedNotification() {
		StatusBarNotification[] active = notifications.getActiveNotifications();
		assertEquals(1, active.length);
		assertEquals(0, active[0].getId());
		return active[0].getNotification();
	}

	/**
	 * Each getNextStartedService call removes an intent from the queue, so unrelated starts are
	 * skipped. It returns null once the queue is empty.
	 */
	private Intent startedStatusBarService() {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (NotifyStatusBarService.class.getName().equals(started.getComponent().getClassName())) {
				return started;
			}
		}
		return null;
	}
}
