package jp.co.gartalin.refills;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;
import com.android.providers.contacts.ContactsProvider;
import com.android.providers.media.MediaProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): runs the app as a phone does. It registers the stand-ins for
 * Android's own providers, puts a local calendar with two events of today in them, grants the
 * permissions a user grants at the first start, starts the launcher, follows the activity it
 * starts, writes a PNG of that screen to target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Registers the stand-ins for the calendar, contacts and media store providers. As each test
	 * has a new Application, it first drops the app's singletons left by an earlier test in this
	 * JVM (they would keep that test's Application, its preferences and files).
	 */
	public static void registerProviders() {
		AppSettings.instance = null;
		CalendarEventController.instance = null;
		ThemeLoader.instance = null;
		ThemeLoader.cache = null;
		app.ui.TasksClientProvider.instance = null;
		app.ui.DisplayInfo.instance = null;
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	/** Grants what the app asks the user for at its first start. */
	public static void grantPermissions() {
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
				Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
	}

	/** Adds a local calendar and returns its id. */
	public static long addCalendar(String name, int color) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.ACCOUNT_NAME, "phone");
		values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		values.put(CalendarContract.Calendars.NAME, name);
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
		values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
		values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
		values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "phone");
		values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(CalendarContract.Calendars.CONTENT_URI, values);
		return Long.parseLong(uri.getLastPathSegment());
	}

	/** Adds a timed event and returns its id. */
	public static long addEvent(long calendarId, String title, long start, long end) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		values.put(CalendarContract.Events.TITLE, title);
		values.put(CalendarContract.Events.DTSTART, start);
		values.put(CalendarContract.Events.DTEND, end);
		values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(CalendarContract.Events.CONTENT_URI, values);
		return Long.parseLong(uri.getLastPathSegment());
	}

	/**
	 * Picks the calendar to show, as a user does when the app asks for it at its first start
	 * (SelectCalendarActivity, request 1): taps the calendar's box. The app then shows that
	 * calendar's events on its pages; calendars left unpicked stay hidden.
	 */
	public static void chooseCalendar(String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCalendarActivity.class);
		intent.putExtra("request_calendar", 1);
		tapCalendar(Robolectric.buildActivity(SelectCalendarActivity.class, intent).setup().get(), name);
	}

	/** Taps the box of the named calendar on a calendar chooser. */
	public static void tapCalendar(SelectCalendarActivity list, String name) {
		for (int i = 0; i < list.listLayout.getChildCount(); i++) {
			View row = list.listLayout.getChildAt(i);
			if (row instanceof CheckBox && name.equals(((CheckBox) row).getText().toString())) {
				row.performClick();
				return;
			}
		}
		throw new IllegalStateException("calendar not listed: " + name);
	}

	/** The start of the next full hour of the real clock: when the app's hourly alarms go off. */
	public static long nextFullHour() {
		java.util.Calendar hour = java.util.Calendar.getInstance();
		hour.set(java.util.Calendar.MINUTE, 0);
		hour.set(java.util.Calendar.SECOND, 0);
		hour.set(java.util.Calendar.MILLISECOND, 0);
		hour.add(java.util.Calendar.HOUR_OF_DAY, 1);
		return hour.getTimeInMillis();
	}

	/** Starts the activity that the given one asked for, as the system would. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		try {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Taps the preference with the given key on a settings screen's list, as a user does. */
	public static void clickPreference(PreferenceActivity activity, String key) {
		Preference pref = activity.findPreference(key);
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int position = 0; position < adapter.getCount(); position++) {
			if (adapter.getItem(position) == pref) {
				list.performItemClick(null, position, adapter.getItemId(position));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key + " on the screen");
	}

	/**
	 * Runs the main looper while the app's background work (AsyncTasks, loaders, threads) goes on,
	 * until the condition holds; fails after 10 s.
	 */
	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		org.junit.Assert.assertTrue("timed out waiting", condition.getAsBoolean());
	}

	@Test
	public void start() throws Exception {
		registerProviders();
		grantPermissions();
		long calendar = addCalendar("Personal", 0xff3f51b5);
		long hour = 3600000L;
		long today = System.currentTimeMillis() / hour * hour;
		addEvent(calendar, "Team meeting", today + hour, today + 2 * hour);
		addEvent(calendar, "Dentist", today + 4 * hour, today + 5 * hour);
		chooseCalendar("Personal");

		Activity launcher = Robolectric.buildActivity(Refills.class).setup().get();
		Activity screen = follow(launcher);
		// The pages load their events in the background and post them back.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		System.out.println("launcher " + launcher.getClass().getName() + " started "
				+ (screen == null ? "nothing" : screen.getClass().getName()));
		if (screen == null) {
			return;
		}
		View root = screen.getWindow().getDecorView().getRootView();
		save(root, new File("target/start.png"));
		System.out.println("texts on screen:");
		printTexts(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog over the screen:");
			printTexts(dialog.getWindow().getDecorView());
		}
	}

	/** The text view on screen whose text holds the given one, or null. */
	public static TextView textView(Activity activity, String text) {
		java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
		views.add(activity.getWindow().getDecorView());
		while (!views.isEmpty()) {
			View view = views.poll();
			if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
				return (TextView) view;
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				views.add(((ViewGroup) view).getChildAt(i));
			}
		}
		return null;
	}

	private static void save(View root, File file) throws Exception {
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + file.getPath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				System.out.println("  " + text.toString().trim().replace('\n', ' '));
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
