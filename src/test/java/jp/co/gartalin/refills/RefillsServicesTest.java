package jp.co.gartalin.refills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.ui.RefTime;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the launcher starts besides the start screen: the widget updater (watch, and a full update
 * once a day) and, 3 s later, the status-bar notification while that setting is on.
 */
@RunWith(RobolectricTestRunner.class)
public class RefillsServicesTest {

	@Test
	public void launcherStartsWidgetUpdatesAndStatusBar() {
		// a new app for each test: the settings singleton of an earlier one (bound to its context) goes
		AppSettings.instance = null;
		StartApp.registerProviders();
		StartApp.grantPermissions();
		Application app = RuntimeEnvironment.getApplication();

		Robolectric.buildActivity(Refills.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(List.of(
				"app.ui.WidgetUpdateService jp.co.gartalin.refills.action.REFILLS_WIDGET_UPDATE_ENABLED",
				"app.ui.WidgetUpdateService jp.co.gartalin.refills.action.REFILLS_ALL_WIDGET_UPDATE",
				"jp.co.gartalin.refills.notification.NotifyStatusBarService jp.co.gartalin.refills.notification.NotifyStatusBarService.action.ACTION_NOTIFY_STATUS_BAR_START"),
				startedServices(app));

		// with the status bar off, and the widgets already updated today, only the watch is asked for
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.key_preference_calendar_list_default_display_notification_status_bar), false)
				.putString("preferences_widget_last_update_ymd_key", new RefTime(System.currentTimeMillis()).formatSlashDate())
				.commit();
		Robolectric.buildActivity(Refills.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(List.of(
				"app.ui.WidgetUpdateService jp.co.gartalin.refills.action.REFILLS_WIDGET_UPDATE_ENABLED"),
				startedServices(app));
	}

	private static List<String> startedServices(Application app) {
		List<String> started = new ArrayList<>();
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			started.add(next.getComponent().getClassName() + " " + next.getAction());
		}
		return started;
	}
}
