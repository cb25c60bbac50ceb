/*
 * Draws a 2x2 calendar home-screen widget as a vertical agenda of upcoming event instances. For an
 * update action, onStartCommand builds the RemoteViews, reads transparency and theme settings, and
 * picks a background image. The theme comes from a built-in preset or from another installed
 * package's resources, and falls back to preset 0 when that package is missing. It then starts
 * WidgetUpdateTask with the Julian day taken from the intent. A deletion action only records the
 * widget id. The task queries about a year of calendar instances off the main thread, lays them
 * out as rows within a fixed height budget, and pushes the result to AppWidgetManager.
 */
package jp.co.gartalin.refills;

import app.support.ColorTimeUtils;
import app.support.PermissionChecker;
import app.ui.CalendarHelper;
import app.ui.Holiday;
import app.ui.RefTime;
import app.ui.TaskExecutor;
import app.ui.WidgetUpdateService;
import androidx.collection.SparseArrayCompat;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;

public final class CalendarWidgetService3 extends Service {

    /**
     * The rows of this query are read by position in doInBackground (getLong(0) to getInt(14)), so
     * reordering or inserting columns here means changing those reads too.
     */
    public static final Uri instancesUri = Instances.CONTENT_URI;
    public static final String[] projection = {
            Instances._ID, // 0
            Instances.EVENT_ID, // 1
            Instances.TITLE, // 2
            Instances.EVENT_LOCATION, // 3
            Instances.BEGIN, // 4
            Instances.START_DAY, // 5
            Instances.START_MINUTE, // 6
            Instances.END, // 7
            Instances.END_DAY, // 8
            Instances.END_MINUTE, // 9
            Instances.ALL_DAY, // 10
            Instances.CALENDAR_ID, // 11
            Instances.CALENDAR_COLOR, // 12
            Instances.EVENT_COLOR_KEY, // 13
            Instances.DISPLAY_COLOR, // 14
    };
    /**
     * Filled from dateState just before a task is created. Each task copies it in its initializer,
     * so a later update cannot change a render that is already in progress.
     */
    public final RefTime calendarState = new RefTime();
    public int startId;
    public RemoteViews views;
    public int availableHeight;
    /**
     * Background alpha from 0 to 255, taken from the transparency percentage. For example, a
     * transparency of 30 gives 0.01 * 70 * 255 = 178.5, which is truncated to 178.
     */
    public int alpha;
    public ThemeLoader.DayDesign widgetColors;
    /**
     * Keeps the RGB bits and puts the text opacity in the top byte, so ANDing a color with it can
     * only lower that color's alpha. A text transparency of 0 gives 0xffffffff, and 50 gives 127,
     * which makes 0x7fffffff.
     */
    public int colorMask;
    public RefTime dateState;
    public ThemeLoader settings = null;
    public AppSettings prefs = null;
    public Resources resources = null;
    public SparseArrayCompat<Holiday> dayInfos = null;
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public Bitmap backgroundBitmap = null;

    /**
     * In 12-hour mode, noon and midnight both show as 12 with a suffix of "a" or "p". For example,
     * (0, 5) gives "12:05a", (12, 0) gives "12:00p", (13, 30) gives "1:30p", and (9, 5) in 24-hour
     * mode gives "9:05".
     */
    public static String formatTime(int hour, int minute, boolean mode24) {
        if (mode24) {
            return String.format("%d:%02d", hour, minute);
        }
        if (hour == 0)
            return String.format("%d:%02da", 12, minute);
        if (hour < 12)
            return String.format("%d:%02da", hour, minute);
        if (hour == 12)
            return String.format("%d:%02dp", 12, minute);
        return String.format("%d:%02dp", hour - 12, minute);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        // stopSelf(startId) stops the service only when this is still the latest start request, so
        // a newer command is not cut off by an older one.
        this.startId = startId;

        if (intent != null) {
            final RefillsApplication application = (RefillsApplication) this.getApplication();
            // When the extra is missing, the id stays INVALID_APPWIDGET_ID and onPostExecute skips
            // pushing the views and storing the update date.
            this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            final String action = intent.getAction();

            if ("jp.co.gartalin.refills.action.REFILLS_WIDGET2x2_UPDATE".equals(action)) {
                
                // For a removed widget the bitmap is released and nothing is drawn. The service
                // stops before the method returns.
                if (RefillsApplication.isDeletedWidgetId(this.appWidgetId)) {
                    if (this.backgroundBitmap != null) {
                        // release image memory when possible.
                        this.backgroundBitmap = null;
                    }
                    this.stopSelf(this.startId);
                    return START_STICKY;
                }
                else {
                    // A fresh RemoteViews is built for each update, and its grid is emptied so
                    // that rows added by onPostExecute are the only rows in the grid.
                    this.views = new RemoteViews(this.getPackageName(), R.layout.calendar_widget_2x2_layout);
                    this.views.removeAllViews(R.id.widget_grid);
                    this.prefs = AppSettings.getInstance(this);
                    this.prefs.getCurrentCatalog();
                    // The background and text transparency preferences are read on every update,
                    // so a settings change takes effect on the next update intent.
                    this.alpha = (int) (0.01 * (100 - this.prefs.getWidgetBackgroundTransparency()) * 255);
                    this.colorMask = 0x00ffffff | ((int) (0.01 * (100 - this.prefs.getWidgetTextTransparency()) * 255) << 24);
                    this.resources = this.getResources();
                    // availableHeight is the budget that onPostExecute spends: 15 per month head
                    // row, 12 per event line and 2 per separator, stopping below 14. Landscape
                    // gives fewer rows than portrait.
                    if (this.resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        this.availableHeight = 128;
                    }
                    else {
                        this.availableHeight = 175;
                    }
                    this.dateState = new RefTime();
                    // The day to start from comes from the intent's event time. Its Julian day
                    // both selects the first query day and hides rows for earlier days.
                    this.dateState.setMillis(CalendarHelper.getEventTime(intent));
                    final int catalog = this.prefs.getSelectedCatalogId(this.getApplicationContext());
                    final String packageName = this.prefs.getSelectedCatalogPackage(this.getApplicationContext());
                    this.settings = new ThemeLoader();
                    // A valid preset index means the theme XML is a resource of this app. Any
                    // other index is treated as a theme shipped by the package named in the
                    // settings.
                    final boolean builtInCatalogSelected = AppSettings.isValidPresetIndex(catalog);

                    if (builtInCatalogSelected) {
                        final AppSettings.PresetCatalog presets = AppSettings.getPresetCatalog(catalog);
                        this.settings.loadDesigns(this, presets.catalogXmlResId);

                    }
                    else { // external catalog selected
                        Context contextPackage;
                        try {
                            // A package context is needed to resolve resources owned by another
                            // installed app. The theme XML is looked up by the name "settings" of
                            // type xml in that package.
                            contextPackage = this.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
                            final int catalogXmlResId = contextPackage.getResources().getIdentifier("settings", "xml",
                                    packageName);
                            this.settings.loadDesigns(contextPackage, catalogXmlResId);

                        }
                        catch (final PackageManager.NameNotFoundException e) {
                            // When the theme package is no longer installed, the first built-in
                            // preset is loaded instead, so the widget still gets colors and
                            // strings.
                            e.printStackTrace();
                            // load default catalog
                            final AppSettings.PresetCatalog presets = AppSettings.getPresetCatalog(0);
                            this.settings.loadDesigns(this, presets.catalogXmlResId);
                        }
                    }

                    this.widgetColors = this.settings.dayDesign;
                    // Holidays are keyed by Julian day, which matches the keys of the task's
                    // result map.
                    this.dayInfos = application.getHolidays();
                    // The previous update's bitmap is released before a new background is chosen.
                    if (this.backgroundBitmap != null) {
                        // Release memory when possible
                        this.backgroundBitmap = null;
                    }
                    // A widget2x2 value of 0 means the theme supplies no background, so the app's
                    // default drawable is used.
                    if (this.settings.widget2x2 == 0) {
                        this.views.setImageViewResource(R.id.background_image, R.drawable.widget_bg);
                    }
                    else {
                        // Resource ids from a preset belong to this package and can be passed by
                        // id. Ids from another package's theme only resolve in that package, so
                        // the drawable is loaded there and sent as a bitmap.
                        if (builtInCatalogSelected) {
                            this.views.setImageViewResource(R.id.background_image, this.settings.widget2x2);
                        }
                        else { // external catalog
                            Drawable drawable;
                            try {
                                final Context contextPackage = this.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
                                final int wallpaper = this.settings.widget2x2;
                                final Resources targetResources = contextPackage.getResources();
                                drawable = targetResources.getDrawable(wallpaper);

                            }
                            catch (final PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                drawable = this.getResources().getDrawable(R.drawable.widget_bg);
                            }

                            // When the drawable is not a BitmapDrawable, backgroundBitmap stays
                            // null because it was cleared above, and that null is what reaches
                            // setImageViewBitmap.
                            if (drawable instanceof BitmapDrawable) {
                                this.backgroundBitmap = ((BitmapDrawable) drawable).getBitmap();
                            }
                            this.views.setImageViewBitmap(R.id.background_image, this.backgroundBitmap);
                        }
                    }
                    this.views.setInt(R.id.background_image, "setAlpha", this.alpha);
                    // This must come before the task is created, because the task copies
                    // calendarState, dateState and the other fields in its field initializers.
                    this.calendarState.copyFrom(this.dateState);
                    final int julianDay = this.dateState.getJulianDay();

                    // The task captures views, colors, heights and state at construction. That is
                    // why every field it needs is assigned above this line.
                    final WidgetUpdateTask mWidgetUpdateTask = new WidgetUpdateTask();
                    TaskExecutor.executeTask(mWidgetUpdateTask, new Integer[]{julianDay});

                    final Intent intentRefills = new Intent(this, Refills.class);
                    intentRefills.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Using appWidgetId as the request code gives each widget its own
                    // PendingIntent, so FLAG_UPDATE_CURRENT on one widget does not replace another
                    // widget's.
                    final PendingIntent pendingIntent = PendingIntent.getActivity(this, this.appWidgetId,
                            intentRefills, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    // This runs after the task is started, but the task holds the same RemoteViews
                    // object. onPostExecute runs later on the main thread, so this click handler
                    // is included when the views are pushed.
                    this.views.setOnClickPendingIntent(R.id.header, pendingIntent);
                }
            }
            else if ("jp.co.gartalin.refills.action.REFILLS_WIDGET2x2_DELETED".equals(action)) {
                // The id is remembered so that later update intents for this removed widget only
                // stop the service.
                RefillsApplication.addDeletedWidgetId(this.appWidgetId);
            }
        }

        // The service stops here on every path, including right after an update is started. The
        // update finishes in the AsyncTask, whose onPostExecute still uses the service as a
        // Context.
        this.stopSelf(this.startId);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * One display line for one day of one event instance. A multi-day instance yields one of these
     * for each day it spans.
     */
    public final class WidgetDayEvent {
        public final String timeText;
        public final String titleText;
        public final int titleColor;
        // 0: timed, 1: all day, 2: first day, 3: middle day, 4: last day of a multi-day event
        public final int eventType;
        /**
         * Used in onPostExecute to pick the icon variants when the calendar color mode is 1.
         */
        public final long calendarId;

        public WidgetDayEvent(final long calendarId, final String timeText, final int titleColor, final int eventType,
                final String titleText) {
            this.timeText = timeText;
            this.titleText = titleText;
            this.titleColor = titleColor;
            this.eventType = eventType;
            this.calendarId = calendarId;
        }

        @Override
        public String toString() {
            return "WidgetViewDayEvent{" + "eventTimeString='" + this.timeText + '\'' + ", eventTitleString='"
                    + this.titleText + '\'' + ", eventTitleColor=" + this.titleColor + ", eventType=" + this.eventType
                    + ", eventCalendarId=" + this.calendarId + '}';
        }
    }

    /**
     * The result maps a Julian day to that day's events in cursor order. The keys are only days on
     * or after the requested day that have at least one event.
     */
    public final class WidgetUpdateTask extends AsyncTask<Integer, Void, SparseArrayCompat<ArrayList<WidgetDayEvent>>> {
        /**
         * These values are read once, when the task is constructed. prefs and resources are not
         * copied and are read from the service while the task runs.
         */
        private final RemoteViews views = CalendarWidgetService3.this.views;
        private final int appWidgetId = CalendarWidgetService3.this.appWidgetId;
        private final int availableHeight = CalendarWidgetService3.this.availableHeight;
        private final int alpha = CalendarWidgetService3.this.alpha;
        private final int colorMask = CalendarWidgetService3.this.colorMask;
        private final ThemeLoader.DayDesign widgetColors = CalendarWidgetService3.this.widgetColors;
        private final RefTime dateState = CalendarWidgetService3.this.dateState;
        private final SparseArrayCompat<Holiday> dayInfos = CalendarWidgetService3.this.dayInfos;
        /**
         * The task keeps its own RefTime, so a later update that reassigns the service's
         * calendarState does not change the header this task draws.
         */
        private final RefTime calendarState = new RefTime();

        {
            calendarState.copyFrom(CalendarWidgetService3.this.calendarState);
        }

        @Override
        public final void onPreExecute() {
            // do nothing.
        }

        @Override
        public final SparseArrayCompat<ArrayList<WidgetDayEvent>> doInBackground(final Integer... params) {
            Arrays.toString(params);
            // params[0] is the Julian day passed from onStartCommand.
            final int eventJulianDay = params[0];

            // setJulianDay returns the start of that day in milliseconds, in the default time zone
            // of a new Time.
            long quarterFirstDay = new Time().setJulianDay(eventJulianDay);
            new Time().set(quarterFirstDay + 31449600000L);

            // query range: from one day before to one year after the first day
            final long mStartMillis = quarterFirstDay - 24 * 60 * 60 * 1000;
            // The int part 365 * 24 * 60 * 60 = 31,536,000 fits in an int, and multiplying by
            // 1000L widens the product to long before it could overflow.
            final long mEndMillis = quarterFirstDay + 365 * 24 * 60 * 60 * 1000L;
            // create URI from query times
            Uri.Builder instancesUriBuilder = instancesUri.buildUpon();
            // A negative start is clamped to 0, and the end is capped at
            // ColorTimeUtils.endOfDayMillis.
            ContentUris.appendId(instancesUriBuilder, 0 > mStartMillis ? 0 : mStartMillis);
            ContentUris.appendId(instancesUriBuilder, mEndMillis > ColorTimeUtils.endOfDayMillis ? ColorTimeUtils.endOfDayMillis : mEndMillis);
            // Instances that began before this day are still returned by the query, because the
            // query starts one day earlier. Their earlier days are skipped in the loop below.
            final int mFirstJulianDay = eventJulianDay;

            Uri instanceQueryUri = instancesUriBuilder.build();

            // The trailing -1 absorbs the last comma and keeps the IN list non-empty when no
            // calendar is checked. For example, ids 3 and 7 give " calendar_id IN( 3,7, -1 )  AND
            // deleted <> 1 ".
            StringBuilder queryCalendarIDs = new StringBuilder(" calendar_id IN( ");
            for (Long id : prefs.getCheckedCalendarIds()) {
                queryCalendarIDs.append(id);
                queryCalendarIDs.append(",");
            }
            queryCalendarIDs.append(" -1 ) ");

            queryCalendarIDs.append(" AND deleted" + " <> 1 ");

            String selection = queryCalendarIDs.toString();

            Cursor mDataResults = null;

            ContentResolver contentResolver = getContentResolver();
            // Without the required permissions the cursor stays null, the result map is empty, and
            // the widget shows only its header.
            if (PermissionChecker.hasRequiredPermissions(getApplicationContext()))
            {
                // Instances are ordered by start day and start minute. On the same start, all-day
                // instances come before timed ones. The limit clause appended to the sort order
                // caps the rows at 100.
                mDataResults = contentResolver.query(instanceQueryUri, projection, selection, null, Instances.START_DAY + " ASC, " + Instances.START_MINUTE + " ASC, " + Instances.ALL_DAY
                        + " DESC, " + Instances.CALENDAR_ID
                        + " ASC limit 100");
            }

            SparseArrayCompat<ArrayList<WidgetDayEvent>> results = new SparseArrayCompat<>();
            RefillsApplication application = (RefillsApplication) getApplication();

            Context context = getApplicationContext();
            String timezoneName = AppSettings.getInstance(context).getTimeZoneName(context);
            String untitled = getString(R.string.no_title_label);
            String allDay = getString(R.string.all_day_label);
            boolean mode24Hour = DateFormat.is24HourFormat(context);
            int eventType;
            String timeText;

            // Navigate through the data set.
            if (mDataResults != null && !mDataResults.isClosed() && mDataResults.getCount() != 0) {
                Time startTime = new Time();
                Time endTime = new Time();

                // The cursor is moved to before the first row so that moveToNext visits every row,
                // starting with the first.
                for (mDataResults.moveToPosition(-1); mDataResults.moveToNext();) {
                    int position = mDataResults.getPosition();
                    long eventId = mDataResults.getLong(0);
                    long linkedEventId = mDataResults.getLong(1);
                    String title = mDataResults.getString(2);
                    String location = mDataResults.getString(3);
                    long startEpoch = mDataResults.getLong(4);
                    int startDay = mDataResults.getInt(5);
                    int startMinute = mDataResults.getInt(6);
                    long endEpoch = mDataResults.getLong(7);
                    int endDay = mDataResults.getInt(8);
                    int endMinute = mDataResults.getInt(9);
                    boolean allDayEvent = mDataResults.getInt(10) == 1;
                    long calendarId = mDataResults.getLong(11);
                    int displayCalendarColor = mDataResults.getInt(12);
                    String eventColorKey = mDataResults.getString(13);
                    int displayColor = mDataResults.getInt(14);

                    // For example, a title of "Lunch" with the location "Cafe" gives "Lunch
                    // (Cafe)", and a location alone gives " (Cafe)".
                    StringBuilder eventTitleBuilder = new StringBuilder();
                    if (!TextUtils.isEmpty(title)) {
                        eventTitleBuilder.append(title);
                    }
                    if (!TextUtils.isEmpty(location)) {
                        eventTitleBuilder.append(" (").append(location).append(")");
                    }
                    String eventTitle = eventTitleBuilder.toString();

                    int eventTitleColor;

                    // Set event start and end times
                    startTime.timezone = allDayEvent ? Time.TIMEZONE_UTC : timezoneName;
                    // All-day instances are read in UTC and timed ones in the user's chosen time
                    // zone.
                    startTime.set(startEpoch);
                    endTime.timezone = allDayEvent ? Time.TIMEZONE_UTC : timezoneName;
                    endTime.set(endEpoch);

                    // The color starts as the calendar's color. The provider's display color
                    // replaces it only when the event has its own color key.
                    eventTitleColor = application.getCalendarColor(calendarId);

                    if (!TextUtils.isEmpty(eventColorKey)) {
                        // Override calendar preset with explicitly user-set event color
                        eventTitleColor = displayColor;
                    }

                    eventTitleColor = ColorTimeUtils.getReadableColor(eventTitleColor);

                    if (TextUtils.isEmpty(eventTitle)) {
                        // Clearing bit 31 turns an alpha of 0xff into 0x7f, for example 0xff3366cc
                        // into 0x7f3366cc. onPostExecute detects this through the alpha byte and
                        // draws those lines differently.
                        eventTitleColor &= 0x7fffffff;
                    }

                    // A multi-day instance adds one entry for each day it spans. For example,
                    // start day 100, end day 102 and first day 101 skip day 100, give day 101 type
                    // 3 and give day 102 type 4 with the end time.
                    for (int currentJulianDay = startDay; currentJulianDay <= endDay; currentJulianDay++) {
                        if (currentJulianDay < mFirstJulianDay) {
                            continue; // would fall off before beginning of grid
                        }

                        // All-day instances get type 1 on every day they cover, even when they
                        // span several days.
                        if (allDayEvent) {
                            eventType = 1;
                            timeText = allDay;
                        }
                        else if (startDay < endDay) {
                            // start and/or end falls on julianday other than the startday in
                            // a multi-day event.
                            if (currentJulianDay == startDay) {
                                eventType = 2;
                                // START_MINUTE counts minutes from midnight. For example, 570
                                // becomes hour 9 and minute 30.
                                timeText = formatTime(startMinute / 60, startMinute % 60, mode24Hour);
                            }
                            else if (currentJulianDay == endDay) {
                                eventType = 4;
                                timeText = formatTime(endMinute / 60, endMinute % 60, mode24Hour);
                            }
                            else {
                                eventType = 3;
                                timeText = allDay;
                            }
                        }
                        else {
                            eventType = 0;
                            timeText = formatTime(startMinute / 60, startMinute % 60, mode24Hour);
                        }

                        ArrayList<WidgetDayEvent> list;
                        // The list is created the first time a day is reached, so every stored
                        // list holds at least one event.
                        list = results.get(currentJulianDay, null);
                        if (list == null) {
                            list = new ArrayList<>();
                            results.put(currentJulianDay, list);
                        }

                        WidgetDayEvent widgetDayEvent = new WidgetDayEvent(calendarId, timeText, eventTitleColor, eventType,
                                TextUtils.isEmpty(eventTitle) ? untitled : eventTitle);
                        list.add(widgetDayEvent);
                    }
                }
            }

            // The cursor is closed on both paths, including when the loop was skipped.
            if (mDataResults != null && !mDataResults.isClosed()) {
                mDataResults.close();
            }
            return results;
        }

        @Override
        public final void onPostExecute(final SparseArrayCompat<ArrayList<WidgetDayEvent>> resultSet) {
            RefillsApplication application = (RefillsApplication) getApplication();
            // Each row added below is subtracted from this budget. Once fewer than 14 units
            // remain, no more rows are added.
            int timeRemaining = availableHeight;
            RemoteViews mLinearLayout = null;

            views.setTextViewText(R.id.widget_month, calendarState.getMonthString());
            views.setTextColor(R.id.widget_month, widgetColors.month.color & colorMask);
            // monthNameStrings is indexed by the Time month, which runs from 0 to 11.
            views.setTextViewText(R.id.widget_month_short, widgetColors.monthNameStrings[calendarState.time.month]);
            views.setTextColor(R.id.widget_month_short, widgetColors.monthName.color & colorMask);
            views.setTextViewText(R.id.widget_year, calendarState.formatPattern(widgetColors.year.format));
            views.setTextColor(R.id.widget_year, widgetColors.year.color & colorMask);

            int textColor;

            Time mQuickTime = new Time();
            // mQuickTime is reused for every day, and its fields are recomputed by each
            // setJulianDay call below.
            mQuickTime.setJulianDay(dateState.getJulianDay());
            int tempMonth = calendarState.time.month; // 月反転時に差し込むラベルを決定する

            // Keys are read by position through keyAt.
            int mResultsCount = resultSet.size();
            dayLoop:
            for (int i = 0; i < mResultsCount; i++) {
                // SparseArrayCompat keeps its keys in ascending order, so keyAt walks the days in
                // chronological order.
                int key = resultSet.keyAt(i);
                mQuickTime.setJulianDay(key);
                // org marks the first day shown. It gets no separator above it.
                boolean org = (i == 0);
                // Time.weekDay is 0 for Sunday and 6 for Saturday. Those two days take the theme's
                // weekend colors.
                switch (mQuickTime.weekDay) {
                case 0:
                    textColor = widgetColors.sunColor;
                    break;
                case 6:
                    textColor = widgetColors.satColor;
                    break;
                default:
                    textColor = widgetColors.day.color;
                    break;
                }
                Holiday dayInfo = dayInfos.get(key, null);
                // A holiday with busy equal to 0 overrides the weekday color for the date and
                // weekday text.
                if (dayInfo != null && dayInfo.busy == 0) {
                    textColor = widgetColors.holiday.color;
                }
                textColor &= colorMask;

                int month = mQuickTime.month;
                // A change of month inserts a month head row. On the first day shown its separator
                // is hidden. Otherwise its separator is shown below the previous day's last line.
                // That line always exists, because every stored day list holds at least one event.
                if (month != tempMonth) {
                    RemoteViews monthHeadLayout = new RemoteViews(getPackageName(), R.layout.calendar_widget_item_monthhead_layout);
                    monthHeadLayout.setTextViewText(R.id.widget_month, String.valueOf(month + 1));
                    monthHeadLayout.setTextColor(R.id.widget_month, widgetColors.month.color & colorMask);
                    monthHeadLayout.setTextViewText(R.id.widget_month_short, widgetColors.monthNameStrings[month]);
                    monthHeadLayout.setTextColor(R.id.widget_month_short, widgetColors.monthName.color & colorMask);

                    if (org) {
                        monthHeadLayout.setViewVisibility(R.id.row_head, View.GONE);
                    }
                    else {
                        monthHeadLayout.setInt(R.id.row_head, "setAlpha", alpha);
                        // The separator costs 2 units on top of the 15 for the head row.
                        timeRemaining -= 2;
                    }
                    views.addView(R.id.widget_grid, monthHeadLayout);

                    timeRemaining -= 15;
                    // This break is outside any switch, so it leaves the day loop. Nothing further
                    // is added, and the views are pushed as they are.
                    if (timeRemaining < (15 - 1)) {
                        break;
                    }
                }

                // The list cannot be null here, because the key was read from the same map.
                ArrayList<WidgetDayEvent> fl = resultSet.get(key, null);
                for (int f = 0; f < fl.size(); f++) {
                    WidgetDayEvent dayEvent = fl.get(f);

                    mLinearLayout = new RemoteViews(getPackageName(), R.layout.calendar_widget_item_line_layout);
                    views.addView(R.id.widget_grid, mLinearLayout);

                    // The first line of a day shows its date and the second shows its weekday, so
                    // the date and weekday sit to the left of the day's first two events.
                    switch (f) {
                    case 0: // 日付のせる
                        mLinearLayout.setViewVisibility(R.id.row_date, View.VISIBLE);
                        mLinearLayout.setTextViewText(R.id.row_date, Integer.toString(mQuickTime.monthDay));
                        mLinearLayout.setTextColor(R.id.row_date, textColor);
                        // The separator goes on the first line only when no month head row was
                        // inserted for this day, since that head row already carries one.
                        if (month == tempMonth && !org) {
                            mLinearLayout.setViewVisibility(R.id.row_head, View.VISIBLE);
                            mLinearLayout.setInt(R.id.row_head, "setAlpha", alpha);
                            timeRemaining -= 2;
                        }
                        break;
                    case 1: // 曜日のせる
                        mLinearLayout.setViewVisibility(R.id.row_week, View.VISIBLE);
                        mLinearLayout.setTextViewText(R.id.row_week, widgetColors.weekdayStrings[mQuickTime.weekDay]);
                        mLinearLayout
                                .setTextColor(R.id.row_week, textColor);
                        break;
                    }
                    int eventTitleColor = dayEvent.titleColor;
                    int drawableColor;
                    int flagTextColor;
                    // Lines with a normal title have full alpha and fill the flag with the title
                    // color. Untitled lines, marked with alpha 0x7f, get an opaque flag. When the
                    // text alpha is above 0x7f, the mask becomes 0x7fffffff, which keeps their
                    // text at most half opaque.
                    if ((eventTitleColor & 0xff000000) == 0xff000000) {
                        drawableColor = eventTitleColor; // 文字の色で塗る
                        flagTextColor = resources.getColor(R.color.widget_event_text_color) & colorMask;
                    }
                    else {
                        int mask = colorMask;
                        if (0x7f < (0xff & (colorMask >> 24))) {
                            mask = Integer.MAX_VALUE;
                        }
                        flagTextColor = resources.getColor(R.color.widget_event_text_color) & mask;
                        drawableColor = 0xff000000 | eventTitleColor;
                    }

                    // Every type except timed shows a colored flag icon, and its title uses the
                    // flag text color. Timed lines color the title itself.
                    if (dayEvent.eventType != 0) {
                        mLinearLayout.setViewVisibility(R.id.day_flag, View.VISIBLE);
                        mLinearLayout.setInt(R.id.day_flag, "setColorFilter", drawableColor);
                        mLinearLayout.setInt(R.id.day_flag, "setAlpha", colorMask >> 24);
                        mLinearLayout.setTextColor(R.id.row_event, flagTextColor);
                    }
                    else {
                        mLinearLayout.setTextColor(R.id.row_event, eventTitleColor & colorMask);
                    }
                    mLinearLayout.setTextViewText(R.id.row_event, dayEvent.titleText);
                    boolean gcal = false;
                    // Color mode 1 switches the icons to the gcal variants for calendars that the
                    // application reports as Google calendars.
                    if (prefs.getCalendarColorMode() == 1)
                        gcal = application.isGoogleCalendar(dayEvent.calendarId);
                    int imgId;
                    // Type 4 hides the normal time column and shows the end time in row_fadein.
                    // Types 1 and 3 show no time.
                    switch (dayEvent.eventType) {
                    case 1:
                        mLinearLayout.setViewVisibility(R.id.row_time, View.GONE);
                        imgId = gcal ? R.drawable.dot_gcal_img : R.drawable.dot_img;
                        mLinearLayout.setImageViewResource(R.id.day_flag, imgId);
                        break;
                    case 2:
                        mLinearLayout.setTextViewText(R.id.row_time, dayEvent.timeText);
                        mLinearLayout
                                .setTextColor(R.id.row_time, widgetColors.day.color & colorMask);
                        imgId = gcal ? R.drawable.triangle_t_gcal_img : R.drawable.triangle_t_img;
                        mLinearLayout.setImageViewResource(R.id.day_flag, imgId);
                        break;
                    case 3:
                        mLinearLayout.setViewVisibility(R.id.row_time, View.GONE);
                        imgId = gcal ? R.drawable.square_gcal_img : R.drawable.square_img;
                        mLinearLayout.setImageViewResource(R.id.day_flag, imgId);
                        break;
                    case 4:
                        mLinearLayout.setViewVisibility(R.id.row_time, View.GONE);
                        mLinearLayout.setViewVisibility(R.id.row_fadein, View.VISIBLE);
                        mLinearLayout.setTextViewText(R.id.row_fadein, dayEvent.timeText);
                        mLinearLayout.setTextColor(R.id.row_fadein, widgetColors.day.color & colorMask);
                        imgId = gcal ? R.drawable.triangle_b_gcal_img : R.drawable.triangle_b_img;
                        mLinearLayout.setImageViewResource(R.id.day_flag, imgId);
                        break;
                    default:
                        mLinearLayout.setTextViewText(R.id.row_time, dayEvent.timeText);
                        mLinearLayout
                                .setTextColor(R.id.row_time, widgetColors.day.color & colorMask);
                    }

                    timeRemaining -= 12;
                    if (timeRemaining < (15 - 1)) {
                        // The labeled break leaves both loops, so the remaining events and days
                        // are dropped.
                        break dayLoop;
                    }
                }
                // A day with one event gets an extra blank line that carries the weekday, because
                // the weekday is only drawn on a day's second line.
                if (fl.size() == 1) {
                    mLinearLayout = new RemoteViews(getPackageName(), R.layout.calendar_widget_item_line_layout);
                    views.addView(R.id.widget_grid, mLinearLayout);
                    mLinearLayout.setViewVisibility(R.id.row_week, View.VISIBLE);
                    mLinearLayout.setTextViewText(R.id.row_week, widgetColors.weekdayStrings[mQuickTime.weekDay]);
                    mLinearLayout.setTextColor(R.id.row_week, textColor);
                    mLinearLayout.setViewVisibility(R.id.row_time, View.INVISIBLE);
                    mLinearLayout.setViewVisibility(R.id.row_event, View.INVISIBLE);
                    timeRemaining -= 12;
                    if (timeRemaining < (15 - 1)) {
                        // This break is outside the inner loop, so it ends the day loop.
                        break;
                    }
                }
                // tempMonth is updated after each day is drawn, so a head row is added only where
                // the month changes between consecutive days shown.
                tempMonth = month;
            }

            AppWidgetManager wm = AppWidgetManager.getInstance(CalendarWidgetService3.this);
            // Without a valid widget id, nothing is pushed, no service is started and the last
            // update date is kept.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                wm.updateAppWidget(appWidgetId, views);

                // Request an enable update toggle
                Intent intent = new Intent(CalendarWidgetService3.this, WidgetUpdateService.class);
                intent.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET_UPDATE_ENABLED");
                startService(intent);
                // update last update time
                String lastUpdateDate = calendarState.formatSlashDate();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalendarWidgetService3.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("preferences_widget_last_update_ymd_key", lastUpdateDate);
                editor.commit();
            }
        }
    }
}
