/*
 * Runs the phone side of the watch exchange under Robolectric. The settings screen and calendar
 * chooser pick the watch's calendars, rows go into the calendar and task providers, and
 * WearDataService is created to answer a GoogleApiClient that plays the watch. The watch's
 * requests go out through Wearable.MessageApi and DataApi, and readEventData reads back the data
 * item the service puts. After each request the main looper is drained so the service's callbacks
 * have run before the asserts.
 */
package jp.co.gartalin.refills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Time;

import app.ui.RefillsTaskStore;
import app.ui.Task2;
import app.ui.TaskList2;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Wear bridge: the watch asks for data (message /dataUpdate) and the service puts a data item
 * with today's events of the calendars chosen for the watch in the settings, and open tasks; the
 * watch checks a task off (data item /taskUpdate) and the service stores it and puts the list
 * again without it.
 */
@RunWith(RobolectricTestRunner.class)
public class WearDataServiceTest {

	@Test
	public void watchGetsTodayAndChecksTaskOff() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		StartApp.registerProviders();
		StartApp.grantPermissions();
		long calendar = StartApp.addCalendar("Personal", 0xff3f51b5);
		long work = StartApp.addCalendar("Work", 0xffe53935);
		// The user picks the calendars for the watch: Settings, "Calendars on the watch", Activate.
		RefillsPreferenceActivity settings = Robolectric.buildActivity(RefillsPreferenceActivity.class,
				new Intent(context, RefillsPreferenceActivity.class)).setup().get();
		StartApp.clickPreference(settings, settings.getString(R.string.key_preference_wear_calendars));
		// peek leaves the intent in place for follow to start. The chooser is asked with request
		// 5, not the request 1 that StartApp.chooseCalendar uses.
		assertEquals(5, shadowOf(settings).peekNextStartedActivity().getIntExtra("request_calendar", -1));
		SelectCalendarActivity chooser = (SelectCalendarActivity) StartApp.follow(settings);
		// The chooser first shows an alert; its positive button must be pressed before the
		// calendar box is tapped.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		StartApp.tapCalendar(chooser, "Personal");
		Time day = new Time();
		day.set(System.currentTimeMillis());
		// Setting only the date drops the time of day, so normalize gives today's local midnight.
		// Of the three events, only Team meeting (10:00–11:00 today, Personal) should reach the
		// watch: Lunch is tomorrow at 12:00 and Work call's calendar was not picked.
		day.set(day.monthDay, day.month, day.year);
		long midnight = day.normalize(true);
		long hour = 3600000L;
		StartApp.addEvent(calendar, "Team meeting", midnight + 10 * hour, midnight + 11 * hour);
		StartApp.addEvent(calendar, "Lunch tomorrow", midnight + 36 * hour, midnight + 37 * hour);
		StartApp.addEvent(work, "Work call", midnight + 12 * hour, midnight + 13 * hour);
		RefillsTaskStore store = new RefillsTaskStore(context);
		TaskList2 list = new TaskList2();
		list.taskListName = "Inbox";
		Task2 task = new Task2();
		task.title = "Buy milk";
		task.listId = store.insertTaskList(list);
		task.hasDueDate = true;
		// Due dates are kept at UTC midnight of the day
		Time utcDay = new Time(Time.TIMEZONE_UTC);
		utcDay.set(day.monthDay, day.month, day.year);
		// Local midnight and UTC midnight differ by the host's offset. For example, at UTC+9 the
		// due value is nine hours later than day's midnight.
		task.dueDate = utcDay.normalize(true);
		long taskId = store.insertTask(task);

		WearDataService service = Robolectric.buildService(WearDataService.class).create().get();
		GoogleApiClient watch = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
		// Idle after connect so the connection callbacks have run before any request.
		watch.connect();
		shadowOf(Looper.getMainLooper()).idle();

		Wearable.MessageApi.sendMessage(watch, "phone", "/dataUpdate", null);
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<DataMap> entries = readEventData(watch);
		// Three entries come back. The test reads the task at index 1 and the one event at index
		// 2, and leaves entry 0 unchecked.
		assertEquals(3, entries.size());
		assertEquals("Buy milk", entries.get(1).getString("taskTitle"));
		assertEquals(taskId, entries.get(1).getLong("taskId"));
		assertEquals("Team meeting", entries.get(2).getString("eventTitle"));

		PutDataMapRequest update = PutDataMapRequest.create("/taskUpdate");
		update.getDataMap().putBoolean("isFinished", true);
		// isGoogleTask false matches a task stored through RefillsTaskStore, and taskId names that
		// row.
		update.getDataMap().putBoolean("isGoogleTask", false);
		update.getDataMap().putLong("taskId", taskId);
		Wearable.DataApi.putDataItem(watch, update.asPutDataRequest());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(store.getTask(taskId).completed);
		entries = readEventData(watch);
		// With the task completed, it drops out of the list: two entries, with the event moved to
		// index 1.
		assertEquals(2, entries.size());
		assertEquals("Team meeting", entries.get(1).getString("eventTitle"));
		// The service was built with create only, so it is torn down by calling onDestroy
		// directly.
		service.onDestroy();
	}

	/**
	 * Asks for the wear:/dataUpdate item and keeps its bytes from the callback. The bytes are only
	 * present once idle has run that callback, which is why the read comes after it.
	 */
	private static ArrayList<DataMap> readEventData(GoogleApiClient watch) {
		AtomicReference<byte[]> data = new AtomicReference<>();
		Wearable.DataApi.getDataItem(watch, Uri.parse("wear:/dataUpdate"))
				.setResultCallback(result -> data.set(result.getDataItem().getData()));
		shadowOf(Looper.getMainLooper()).idle();
		return DataMap.fromByteArray(data.get()).getDataMapArrayList("eventData");
	}
}
