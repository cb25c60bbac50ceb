/*
 * Runs the app's widget providers, WidgetUpdateService and the renderer service for each widget
 * size under Robolectric, then reads what was drawn into each widget's views. Every test begins
 * with one ticked calendar that holds a one-hour event at noon today, and background tasks run
 * inline. Some tests feed the started-service queue back into services by hand, as the system
 * would. Others poll that queue with awaitStartedServices, because the update queue starts
 * renderers on a real-time timer. The helpers texts and visibleIcons walk only the visible part of
 * a view tree.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.gartalin.refills.CalendarWidgetService;
import jp.co.gartalin.refills.CalendarWidgetService3;
import jp.co.gartalin.refills.CalendarWidgetService4;
import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsWidget4x1Service;
import jp.co.gartalin.refills.RefillsWidgetService;
import jp.co.gartalin.refills.RefillsWidgetService2;
import jp.co.gartalin.refills.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Home-screen widgets: a widget placed on the home screen (the system calls its provider's
 * onUpdate) goes through WidgetUpdateService, whose queue starts the size's renderer, which puts
 * the month and the calendar's events on the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateServiceTest {

	private Application app;
	private ShadowAppWidgetManager widgets;
	/**
	 * Captured once when the test instance is created, so setUp and the assertions both use the
	 * same day and month.
	 */
	private final Calendar today = Calendar.getInstance();

	@Before
	public void setUp() {
		// a new app for each test: the settings singleton of an earlier one (bound to its context) goes
		AppSettings.instance = null;
		StartApp.registerProviders();
		StartApp.grantPermissions();
		app = RuntimeEnvironment.getApplication();
		// The shadow both places widgets and returns the views their renderers produced.
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		long calendar = StartApp.addCalendar("Personal", 0xff3f51b5);
		// the calendar is ticked in the calendar list (SelectCalendarActivity stores it under its id)
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(String.valueOf(calendar), true).commit();
		// A copy, so that moving it to noon leaves today unchanged.
		Calendar noon = (Calendar) today.clone();
		noon.set(noon.get(Calendar.YEAR), noon.get(Calendar.MONTH), noon.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
		// The six-argument set keeps the clone's milliseconds, and this division drops them:
		// ...437 ms becomes ...000.
		long start = noon.getTimeInMillis() / 1000 * 1000;
		StartApp.addEvent(calendar, "Team meeting", start, start + 3600000L);
		// the renderers' background tasks run when the main looper is idled
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void placedWidgetsShowMonthAndEvents() throws Exception {
		// each size, the layout it is placed with, and the renderer that draws it
		Object[][] sizes = {
				{Widget2x1Receiver.class, R.layout.widget_2x1, RefillsWidgetService.class},
				{Widget2x2Receiver.class, R.layout.calendar_widget_2x2_layout, CalendarWidgetService3.class},
				{Widget4x1Receiver.class, R.layout.refills_widget_4x1, RefillsWidget4x1Service.class},
				{Widget4x2Receiver.class, R.layout.widget_4x2_design, CalendarWidgetService4.class},
				{Widget4x4Receiver.class, R.layout.refills_widget4x4, RefillsWidgetService2.class},
				{Widget4x4AltReceiver.class, R.layout.calendar_widget6x6, CalendarWidgetService.class},
		};
		// Maps each placed widget's id to its size row. Insertion order keeps the checks in the
		// order of the sizes array.
		Map<Integer, Object[]> placed = new LinkedHashMap<>();
		for (Object[] size : sizes) {
			@SuppressWarnings("unchecked")
			Class<? extends AppWidgetProvider> receiver = (Class<? extends AppWidgetProvider>) size[0];
			placed.put(widgets.createWidget(receiver, (Integer) size[1]), size);
		}

		// each provider's onUpdate asked WidgetUpdateService to update its widget
		ServiceController<WidgetUpdateService> updater = Robolectric.buildService(WidgetUpdateService.class).create();
		// Counts the start ids handed out. With six sizes it ends at 7, which proves exactly one
		// update request per placed widget.
		int startId = 1;
		Intent request;
		while ((request = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(WidgetUpdateService.class.getName(), request.getComponent().getClassName());
			// Every request goes to the same service instance, which queues it.
			updater.withIntent(request).startCommand(0, startId++);
		}
		assertEquals(7, startId);

		// its queue starts one renderer every 2 s; each is run as the system would
		for (Intent render : awaitStartedServices(6)) {
			// The renderer's intent carries the widget id, and that id leads back to the size it
			// was placed with. An unknown id fails the next assertion.
			Object[] size = placed.get(render.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
			assertNotNull(render.toString(), size);
			// The assertion message names the receiver, and the expected value is the renderer
			// class from the same row.
			assertEquals(((Class<?>) size[0]).getSimpleName(), ((Class<?>) size[2]).getName(),
					render.getComponent().getClassName());
			Robolectric.buildService(((Class<?>) size[2]).asSubclass(Service.class), render).create()
					.startCommand(0, 1);
		}

		// Runs the renderers' posted work so their results reach the widgets' views.
		shadowOf(Looper.getMainLooper()).idle();
		// The day of the month as the widget prints it, for example "7" with no leading zero.
		String day = String.valueOf(today.get(Calendar.DAY_OF_MONTH));
		for (Map.Entry<Integer, Object[]> widget : placed.entrySet()) {
			String name = ((Class<?>) widget.getValue()[0]).getSimpleName();
			// The 2x1 widget marks days that have events instead of listing event titles.
			boolean marksOnly = widget.getValue()[0] == Widget2x1Receiver.class;
			View view = widgets.getViewFor(widget.getKey());
			List<String> texts = texts(view, new ArrayList<>());
			assertTrue(name + " shows today " + texts, texts.contains(day));
			if (marksOnly) {
				// the 2x1 grid marks the days that have events: only today's cell
				List<View> marks = new ArrayList<>();
				visibleIcons(view, marks);
				assertEquals(name, 1, marks.size());
				// The icon's parent is taken as the day cell, and its first child must hold
				// today's number.
				assertEquals(name, day, ((TextView) ((ViewGroup) marks.get(0).getParent()).getChildAt(0)).getText());
			} else {
				// Titles are compared after trimming, so padding around the text does not matter.
				assertTrue(name + " shows the event " + texts,
						texts.stream().anyMatch(t -> t.trim().equals("Team meeting")));
			}
			// The 4x1 widget is the one size not checked for the month name.
			if (widget.getValue()[0] != Widget4x1Receiver.class) {
				// Compared with the English long name of the month.
				String month = today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
				assertTrue(name + " shows the month " + texts, texts.contains(month));
			}
		}
	}

	@Test
	public void twoWidgetsOfASizeUpdatedAtOnceAreBothDrawn() {
		// the second widget's update reaches the renderer before the first one's events are drawn
		Object[][] sizes = {
				{Widget2x1Receiver.class, R.layout.widget_2x1, RefillsWidgetService.class, "2x1"},
				{Widget2x2Receiver.class, R.layout.calendar_widget_2x2_layout, CalendarWidgetService3.class, "2x2"},
				{Widget4x1Receiver.class, R.layout.refills_widget_4x1, RefillsWidget4x1Service.class, "4x1"},
				{Widget4x2Receiver.class, R.layout.widget_4x2_design, CalendarWidgetService4.class, "4x2"},
				{Widget4x4Receiver.class, R.layout.refills_widget4x4, RefillsWidgetService2.class, "4x4"},
				{Widget4x4AltReceiver.class, R.layout.calendar_widget6x6, CalendarWidgetService.class, "6x6"},
		};
		String day = String.valueOf(today.get(Calendar.DAY_OF_MONTH));
		for (Object[] size : sizes) {
			@SuppressWarnings("unchecked")
			Class<? extends AppWidgetProvider> receiver = (Class<? extends AppWidgetProvider>) size[0];
			Class<? extends Service> renderer = ((Class<?>) size[2]).asSubclass(Service.class);
			// Two widgets of the same size. Both updates are handed to one renderer instance
			// before the looper runs, so the second one arrives while the first is still pending.
			int[] ids = {widgets.createWidget(receiver, (Integer) size[1]), widgets.createWidget(receiver, (Integer) size[1])};
			Service service = Robolectric.buildService(renderer).create().get();
			for (int id : ids) {
				// The action carries the size tag, for example "...REFILLS_WIDGET2x2_UPDATE". The
				// widget id also serves as the start id.
				service.onStartCommand(new Intent(app, renderer)
						.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET" + size[3] + "_UPDATE")
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), 0, id);
			}
			// Only now do the background work and its posted results run, for both widgets at
			// once.
			shadowOf(Looper.getMainLooper()).idle();
			for (int id : ids) {
				List<String> texts = texts(widgets.getViewFor(id), new ArrayList<>());
				assertTrue(receiver.getSimpleName() + " " + id + " shows today " + texts, texts.contains(day));
			}
		}
	}

	@Test
	public void removedWidgetIsNoLongerDrawn() {
		// an id of its own: the removed ids are kept for the whole run of the app
		int id = 1001;
		Widget2x2Receiver provider = new Widget2x2Receiver();
		// Binds the id to the 2x2 provider so the manager knows the widget before onUpdate is
		// called.
		widgets.bindAppWidgetId(id, new ComponentName(app, Widget2x2Receiver.class));
		provider.onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
		// The update request onUpdate queued; it is held back and replayed below, after the
		// removal.
		Intent update = shadowOf(app).getNextStartedService();
		assertNotNull(update);

		// the system tells the provider that the user removed the widget
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// The delete broadcast makes the provider start the 2x2 renderer to forget this id.
		Intent forget = shadowOf(app).getNextStartedService();
		assertEquals(CalendarWidgetService3.class.getName(), forget.getComponent().getClassName());
		Robolectric.buildService(CalendarWidgetService3.class, forget).create().startCommand(0, 1);

		// an update that was still queued for it draws nothing any more
		update.setComponent(new ComponentName(app, CalendarWidgetService3.class));
		Robolectric.buildService(CalendarWidgetService3.class, update).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// No view was ever set for the id, so a null here means the renderer drew nothing.
		assertNull(widgets.getViewFor(id));
	}

	@Test
	public void hourlyAlarmUpdatesAllWidgets() {
		// the launcher asks for a full update, which sets the alarm for the next full hour
		Intent all = new Intent(app, WidgetUpdateService.class)
				.setAction("jp.co.gartalin.refills.action.REFILLS_ALL_WIDGET_UPDATE");
		Robolectric.buildService(WidgetUpdateService.class, all).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Exactly one alarm, so a full update does not stack alarms.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(StartApp.nextFullHour(), alarm.getTriggerAtMs());

		// when it goes off, the receiver asks WidgetUpdateService for a full update again
		alarms.fireAlarm(alarm);
		// Delivers the alarm's broadcast to its receiver.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(app).getNextStartedService();
		assertEquals(WidgetUpdateService.class.getName(), next.getComponent().getClassName());
		// The receiver asks for the same full update, so the cycle repeats every hour.
		assertEquals(all.getAction(), next.getAction());
	}

	@Test
	public void calendarChangeRedrawsWidgetsAMinuteLater() throws Exception {
		int id = widgets.createWidget(Widget4x1Receiver.class, R.layout.refills_widget_4x1);
		// Drops the request from placing the widget, so only the calendar change can start the
		// renderer below.
		shadowOf(app).clearStartedServices();
		// the launcher asks WidgetUpdateService to watch the calendar
		Intent enable = new Intent(app, WidgetUpdateService.class)
				.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET_UPDATE_ENABLED");
		Robolectric.buildService(WidgetUpdateService.class, enable).create().startCommand(0, 1);

		long calendar = StartApp.addCalendar("Work", 0xffe91e63);
		StartApp.addEvent(calendar, "Review", System.currentTimeMillis(), System.currentTimeMillis() + 3600000L);
		// One second short of the minute in looper time. The real sleep that follows gives the 2 s
		// queue timer a chance to fire, so a redraw that came too early would show up as a started
		// service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		Thread.sleep(2500);
		assertNull(shadowOf(app).getNextStartedService());
		// Reaches the full minute, after which one renderer start for the placed 4x1 widget is
		// awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent render = awaitStartedServices(1).get(0);
		assertEquals(RefillsWidget4x1Service.class.getName(), render.getComponent().getClassName());
		assertEquals(id, render.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	/** The services started (by the update queue's timer) other than WidgetUpdateService. */
	private List<Intent> awaitStartedServices(int count) throws InterruptedException {
		List<Intent> started = new ArrayList<>();
		// Wall-clock limit of 30 s. If it passes, the assertion below fails with the count that
		// was reached.
		long deadline = System.currentTimeMillis() + 30000L;
		while (started.size() < count && System.currentTimeMillis() < deadline) {
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				// The queue's timer runs in real time, so the loop waits 100 ms before looking
				// again.
				Thread.sleep(100);
			} else if (!WidgetUpdateService.class.getName().equals(next.getComponent().getClassName())) {
				// Starts of WidgetUpdateService itself are skipped. Intents beyond the count asked
				// for stay queued.
				started.add(next);
			}
		}
		assertEquals(count, started.size());
		return started;
	}

	private static void visibleIcons(View view, List<View> out) {
		// A hidden view hides its whole subtree, so none of its children are searched.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// The NO_ID check comes first because getResourceEntryName throws for an id that does not
		// exist.
		if (view instanceof ImageView && view.getId() != View.NO_ID
				&& view.getResources().getResourceEntryName(view.getId()).endsWith("_icon")) {
			out.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleIcons(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static List<String> texts(View view, List<String> out) {
		// Like visibleIcons, skips hidden subtrees. Buttons count too, since they are TextViews.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		// Returns the list that was passed in, filled depth-first in child order.
		return out;
	}
}
