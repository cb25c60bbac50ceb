package jp.co.gartalin.refills;

import app.refills.provider.RefillsTask;
import app.support.PermissionChecker;
import app.ui.CalendarHelper;
import app.ui.Holiday;
import app.ui.WidgetUpdateService;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.collection.SparseArrayCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The application object. It holds what the screens, widgets and services share: the open
 * calendar screens, the drawable cache, the calendar colours, the holidays of the default
 * calendar and the ids of deleted widgets, and it sends the reload and refresh requests the pages
 * and widgets listen for.
 */
public final class RefillsApplication extends Application {

    /**
     * Activity class names by role, opened through CalendarHelper.openEvent/openEventWithId or an
     * intent's setClassName. 0, 1 and 2 are the day, week and month pages (the tab bars of the
     * day, week, month and task screens), 3 shows a saved event by "time" and "id", 6 is search
     * (the SEARCH key) and 9 shows a task by "_id". No caller reads 4, 5, 7 or 8.
     */
    public static final String[] activityClassNames = {
            jp.co.gartalin.refills.calendar.DayActivity.class.getName(),
            jp.co.gartalin.refills.calendar.WeekActivity.class.getName(),
            jp.co.gartalin.refills.calendar.MonthActivity.class.getName(),
            DetailActivity.class.getName(),
            null,
            null,
            SearchActivity.class.getName(),
            null,
            null,
            TaskActivity.class.getName(),
    };

    /**
     * True until the "what's new" popup has been considered once in this process.
     */
    public static boolean firstRun = true;

    /**
     * Set once the start screen has run in this process.
     */
    public static boolean launched = false;

    /**
     * Ids of widgets that were deleted. Update requests that arrive for them afterwards draw
     * nothing. Kept in memory only.
     */
    private static final HashSet<Integer> deletedWidgetIds = new HashSet<Integer>();

    private static final String ACTION_RELOAD_EVENT = "jp.co.gartalin.refills.calendar.CalendarFragment.ACTION_RELOAD_EVENT";
    private static final String ACTION_RELOAD_EVENT_FORCE = "jp.co.gartalin.refills.calendar.CalendarFragment.ACTION_RELOAD_EVENT_FORCE";
    private static final String ACTION_REDRAW_CALENDAR = "jp.co.gartalin.refills.calendar.CalendarFragment.ACTION_REDRAW";
    private static final String ACTION_RELOAD_TASK = "jp.co.gartalin.refills.task.TaskListFragment.ACTION_RELOAD_TASK";
    private static final String ACTION_RELOAD_TASK_FORCE = "jp.co.gartalin.refills.task.TaskListFragment.ACTION_RELOAD_TASK_FORCE";
    private static final String ACTION_REDRAW_TASK = "jp.co.gartalin.refills.task.TaskListFragment.ACTION_REDRAW";
    private static final String ACTION_FINISH_ACTIVITY = "jp.co.gartalin.refills.TopViewBaseActivity.ACTION_FINISH_ACTIVITY";

    /**
     * The calendar screens that are alive. CalendarActivity and TaskListActivity add themselves in
     * onCreate and remove themselves in onDestroy.
     */
    public ArrayList<Activity> activities = new ArrayList<Activity>();

    /**
     * Drawables decoded from catalog image files, by file path.
     */
    public HashMap<String, Drawable> cache = new HashMap<String, Drawable>();

    /**
     * Display colour of each calendar id: the colour saved for its owner account, otherwise the
     * calendar's own colour.
     */
    public HashMap<Long, Integer> calendarColors = new HashMap<Long, Integer>();

    /**
     * Whether the colour saved for each calendar id is a custom one. Read from the same table as
     * calendarColors and cleared with it.
     */
    public HashMap<Long, Boolean> colorCache = new HashMap<Long, Boolean>();

    /**
     * Number of TopViewBaseActivity screens that started the calendar sync and are not yet
     * destroyed. Changed under this object's lock; the last screen unregisters the observers.
     */
    public int activeCount = 0;

    /**
     * Posts message 1 for the calendar provider, the task provider and the system settings. A
     * burst of changes, as a sync writes many rows, gives one request a second after the last
     * change.
     */
    public Handler handler = null;
    public ContentObserver calendarObserver = null;
    public ContentObserver taskObserver = null;
    public ContentObserver settingsObserver = null;

    /**
     * Holidays of the default calendar by Julian day, loaded on first use.
     */
    private SparseArrayCompat<Holiday> holidays = null;

    /**
     * No setting in the code turns the day labels on, so the widgets show the holiday titles
     * only.
     */
    public boolean showDayLabel = false;

    /**
     * The activity that started last.
     */
    private WeakReference<Activity> currentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();

        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    for (String action : (String[]) msg.obj) {
                        sendBroadcast(new Intent(action));
                    }
                }
            }
        };
        this.calendarObserver = new ChangeObserver(this.handler, new String[] { ACTION_RELOAD_EVENT_FORCE });
        this.taskObserver = new ChangeObserver(this.handler, new String[] { ACTION_RELOAD_TASK_FORCE });
        this.settingsObserver = new ChangeObserver(this.handler, new String[] { ACTION_REDRAW_CALENDAR, ACTION_REDRAW_TASK });
    }

    /**
     * Each observer's actions array is its message token, so a change drops only that observer's
     * pending message before posting a new one.
     */
    private static final class ChangeObserver extends ContentObserver {
        private final Handler target;
        private final String[] actions;

        ChangeObserver(Handler handler, String[] actions) {
            super(handler);
            this.target = handler;
            this.actions = actions;
        }

        @Override
        public void onChange(boolean selfChange) {
            this.target.removeMessages(1, this.actions);
            this.target.sendMessageDelayed(this.target.obtainMessage(1, this.actions), 1000L);
        }
    }

    /**
     * Called by a TopViewBaseActivity screen once the calendar permissions are granted. The first
     * screen registers the observers; TopViewBaseActivity.onDestroy unregisters them when the
     * count is back to 0. Every call asks the calendar sync adapters for a sync.
     */
    public void startCalendarSync() {
        synchronized (this) {
            if (this.activeCount == 0) {
                getContentResolver().registerContentObserver(CalendarContract.CONTENT_URI, true, this.calendarObserver);
                getContentResolver().registerContentObserver(RefillsTask.TASK_URI, true, this.taskObserver);
                getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this.settingsObserver);
            }
            this.activeCount += 1;
        }
        CalendarHelper.requestCalendarSync();
    }

    /**
     * Called from each screen's onStart: that screen becomes the current one.
     */
    public void notifyActivityStarted(Activity activity) {
        this.currentActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Finishes every open calendar screen and the current screen, and tells the
     * TopViewBaseActivity screens to finish.
     */
    public void exitApplication() {
        for (Activity activity : new ArrayList<Activity>(this.activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        Activity current = (this.currentActivity != null) ? this.currentActivity.get() : null;
        if (current != null && !current.isFinishing()) {
            current.finish();
        }
        sendBroadcast(new Intent(ACTION_FINISH_ACTIVITY));
    }

    /**
     * The expiry check of the older calendar pages (app.ui.CalendarActivity.onResume): true when
     * the app has expired, after showing the activity's "expired" dialog (its onCreateDialog),
     * whose buttons open the store page or close the page. Nothing in the app says when it
     * expires (no date, version or licence value), so no copy can be shown to be still valid:
     * the check does not pass.
     */
    public boolean checkExpiration(Activity activity) {
        activity.showDialog(0);
        return true;
    }

    public Drawable getCachedDrawable(String path) {
        return this.cache.get(path);
    }

    public void putCachedDrawable(String path, Drawable drawable) {
        this.cache.put(path, drawable);
    }

    /**
     * Drops the image and background drawables of the view and of all views below it. A null view
     * is ignored.
     */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ImageButton) {
            ((ImageButton) view).setImageDrawable(null);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
        }
    }

    /**
     * Display colour of a calendar. A miss reads the saved colours and every calendar once, as
     * SelectCalendarActivity does; a calendar the provider does not know is black.
     */
    public synchronized int getCalendarColor(long calendarId) {
        if (!this.calendarColors.containsKey(calendarId)) {
            loadCalendarColors();
        }
        Integer color = this.calendarColors.get(calendarId);
        return (color != null) ? color.intValue() : Color.BLACK;
    }

    /**
     * Whether the colour saved for the calendar's owner account was chosen as a custom colour.
     */
    public synchronized boolean isCustomColorSet(long calendarId) {
        if (!this.colorCache.containsKey(calendarId)) {
            loadCalendarColors();
        }
        return Boolean.TRUE.equals(this.colorCache.get(calendarId));
    }

    /**
     * The calendar's own colour from the provider, before any saved colour; black when the
     * provider does not know the calendar.
     */
    public int getDefaultCalendarColor(long calendarId) {
        AppSettings.CalendarInfo info = AppSettings.getInstance(this).getCalendarContent(calendarId);
        return (info != null) ? info.calendarColor : Color.BLACK;
    }

    /**
     * Colours are saved per owner account in CalendarColorStore's table; the last row read for an
     * account wins.
     */
    private void loadCalendarColors() {
        HashMap<String, Integer> savedColors = new HashMap<String, Integer>();
        HashMap<String, Boolean> savedCustom = new HashMap<String, Boolean>();
        SQLiteDatabase database = new CalendarColorStore(this).dbHelper.getReadableDatabase();
        Cursor cursor = database.query("calendar_color_table",
                new String[] { "owner_account", "calendar_color", "custom_color" }, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                savedColors.put(cursor.getString(0), cursor.getInt(1));
                savedCustom.put(cursor.getString(0), cursor.getInt(2) == 1);
            }
            cursor.close();
        }
        database.close();
        for (AppSettings.CalendarInfo info : AppSettings.getCalendars(this, -1L)) {
            Integer saved = savedColors.get(info.ownerAccount);
            this.calendarColors.put(info.calendarId, (saved != null) ? saved : info.calendarColor);
            this.colorCache.put(info.calendarId, Boolean.TRUE.equals(savedCustom.get(info.ownerAccount)));
        }
    }

    /**
     * The filter tints a drawable with the colour, as ImageView.setColorFilter(int) does for the
     * widgets' icons.
     */
    public ColorFilter getColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Whether the calendar belongs to a Google account, the same test SelectCalendarActivity uses
     * for the save path. The pages and widgets use the alternative drawables for such calendars
     * when getCalendarColorMode() is 1.
     */
    public boolean isGoogleCalendar(long calendarId) {
        AppSettings.CalendarInfo info = AppSettings.getInstance(this).getCalendarContent(calendarId);
        return info != null && TextUtils.equals("com.google", info.syncAccountType);
    }

    /**
     * Holidays by Julian day: the instances of the default calendar (the one UpcomingEventNotifier
     * and WearDataService leave out of the event lists) from the start of last year to the end of
     * next year, each day of an instance keyed with its availability as busy. Negative default ids
     * (AppSettings.defaultCalendarIdsByCountry) name no provider calendar and give no holidays.
     * Without the calendar permissions the map is empty and is not kept.
     */
    public synchronized SparseArrayCompat<Holiday> getHolidays() {
        if (this.holidays != null) {
            return this.holidays;
        }
        SparseArrayCompat<Holiday> result = new SparseArrayCompat<Holiday>();
        if (!PermissionChecker.hasRequiredPermissions(this)) {
            return result;
        }
        long calendarId = AppSettings.getInstance(this).getDefaultCalendarId();
        if (calendarId > 0) {
            Time time = new Time();
            time.setToNow();
            int year = time.year;
            time.set(1, 0, year - 1);
            long begin = time.normalize(true);
            time.set(1, 0, year + 2);
            long end = time.normalize(true);
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            builder.appendPath(String.valueOf(begin));
            builder.appendPath(String.valueOf(end));
            String[] projection = { CalendarContract.Instances.START_DAY, CalendarContract.Instances.END_DAY,
                    CalendarContract.Instances.AVAILABILITY, CalendarContract.Instances.TITLE };
            Cursor cursor = getContentResolver().query(builder.build(), projection,
                    CalendarContract.Instances.CALENDAR_ID + " = ?", new String[] { String.valueOf(calendarId) }, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int startDay = cursor.getInt(0);
                    int endDay = cursor.getInt(1);
                    int busy = cursor.getInt(2);
                    String title = cursor.getString(3);
                    for (int day = startDay; day <= endDay; day++) {
                        result.put(day, new Holiday(day, busy, title));
                    }
                }
                cursor.close();
            }
        }
        this.holidays = result;
        return result;
    }

    /**
     * The text of a day's label when showDayLabel is on: the holiday title passed in.
     */
    public String getDayLabel(int julianDay, String holidayTitle) {
        return holidayTitle;
    }

    /**
     * The default (holiday) calendar was chosen again: its holidays are read anew on next use.
     */
    public synchronized void onDefaultCalendarChanged() {
        this.holidays = null;
    }

    /**
     * After a settings change or a restore of the app's files, everything read from the settings
     * and the colour table is read again on next use.
     */
    public static void applySettings(Context context) {
        RefillsApplication application = (RefillsApplication) context.getApplicationContext();
        synchronized (application) {
            application.calendarColors.clear();
            application.colorCache.clear();
            application.cache.clear();
            application.holidays = null;
        }
    }

    public static synchronized boolean isDeletedWidgetId(int appWidgetId) {
        return deletedWidgetIds.contains(appWidgetId);
    }

    public static synchronized void addDeletedWidgetId(int appWidgetId) {
        deletedWidgetIds.add(appWidgetId);
    }

    /**
     * Every widget is redrawn.
     */
    public static void refreshWidgets(Context context) {
        Intent intent = new Intent(context, WidgetUpdateService.class);
        intent.setAction("jp.co.gartalin.refills.action.REFILLS_ALL_WIDGET_UPDATE");
        context.startService(intent);
    }

    /**
     * After events were saved or deleted: the widgets are redrawn and the calendar pages reload
     * their events when they resume.
     */
    public static void notifyEventsChanged(Context context) {
        refreshWidgets(context);
        context.sendBroadcast(new Intent(ACTION_RELOAD_EVENT));
    }

    /**
     * After a task was saved: the widgets are redrawn, and the task lists and the calendar pages,
     * which show tasks too, reload when they resume.
     */
    public static void refreshAll(Context context) {
        refreshWidgets(context);
        context.sendBroadcast(new Intent(ACTION_RELOAD_TASK));
        context.sendBroadcast(new Intent(ACTION_RELOAD_EVENT));
    }

    /**
     * After a task sync asked for a forced reload: the task lists and the calendar pages reload
     * now if they are showing, otherwise when they resume.
     */
    public static void requestReload(Context context) {
        context.sendBroadcast(new Intent(ACTION_RELOAD_TASK_FORCE));
        context.sendBroadcast(new Intent(ACTION_RELOAD_EVENT_FORCE));
    }

    /**
     * After another catalog was chosen: the decoded catalog images are dropped and the calendar
     * pages and task lists apply the new design.
     */
    public static void notifyCatalogChanged(Context context) {
        RefillsApplication application = (RefillsApplication) context.getApplicationContext();
        synchronized (application) {
            application.cache.clear();
        }
        context.sendBroadcast(new Intent(ACTION_REDRAW_CALENDAR));
        context.sendBroadcast(new Intent(ACTION_REDRAW_TASK));
    }

    /**
     * After the calendar time zone changed: the widgets are redrawn and the calendar pages reload
     * their events when they resume.
     */
    public static void notifyTimeZoneChanged(Context context) {
        refreshWidgets(context);
        context.sendBroadcast(new Intent(ACTION_RELOAD_EVENT));
    }

    /**
     * After a photo's date was changed: the calendar pages, which load the photos with their
     * events, reload when they resume.
     */
    public static void notifyPhotoUpdated(Context context) {
        context.sendBroadcast(new Intent(ACTION_RELOAD_EVENT));
    }
}
