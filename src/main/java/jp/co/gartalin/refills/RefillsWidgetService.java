/*
 * Renders a 2x1 home-screen month calendar widget as RemoteViews. An update intent loads the theme
 * from a bundled preset or from an installed catalog package, turns the transparency settings into
 * alpha values, fills in the header labels, and fills a 6×7 grid of day cells starting at the week
 * start that holds the intent's date. It then starts a WidgetUpdateTask, which queries calendar
 * events for those 42 days in the background, groups them into per-day slot maps, and then on the
 * main thread tints an event icon in each cell that has events before pushing the views to
 * AppWidgetManager. A delete intent only records the widget id, so later updates for that id stop
 * at once. The task copies the widget id, views, row views and anchor date when it is created, but
 * reads prefs, colors, holidays and the alpha mask from the service fields while it runs.
 */
package jp.co.gartalin.refills;

import app.support.ColorTimeUtils;
import app.support.PermissionChecker;
import app.ui.CalendarHelper;
import app.ui.RefTime;
import app.ui.Holiday;
import app.ui.WidgetUpdateService;
import androidx.collection.SparseArrayCompat;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class RefillsWidgetService extends Service
{
    /**
     * Header label ids for the seven columns, left to right; column n shows weekday (week start +
     * n) mod 7.
     */
    public final int[] WEEKDAY_VIEWS =
    {
        R.id.first_weekday,
        R.id.second_weekday,
        R.id.third_weekday,
        R.id.fourth_weekday,
        R.id.fifth_weekday,
        R.id.sixth_weekday,
        R.id.last_weekday,
    };
    
    /**
     * Day-number text ids for the seven cells of one row inflated from widget_table_row, indexed
     * by column.
     */
    public final int[] CELL_TEXTS =
    {
        R.id.first_text,
        R.id.second_text,
        R.id.third_text,
        R.id.fourth_text,
        R.id.fifth_text,
        R.id.sixth_text,
        R.id.last_text,
    };

    /**
     * Event-icon ids for the seven cells of a row; only onPostExecute touches them, to show, hide
     * and tint them.
     */
    public final int[] CELL_ICONS =
    {
        R.id.first_icon,
        R.id.second_icon,
        R.id.third_icon,
        R.id.fourth_icon,
        R.id.fifth_icon,
        R.id.sixth_icon,
        R.id.last_icon,
    };

    /**
     * The six week rows built by the latest update, kept so the background task can later set
     * icons on the same row views that were added to widgetViews.
     */
    public final RemoteViews[] weekRows = new RemoteViews[6];

    /**
     * Passed to stopSelf(int), which stops the service only if no newer start request has arrived
     * since this one.
     */
    public int startId;

    /**
     * Cursor for the grid: it starts at the intent's event time and is moved to the week start and
     * then forward one day per cell.
     */
    public RefTime currentDate;

    /**
     * Anchor date copied from currentDate before the cursor moves; its month decides which cells
     * are dimmed, and its day gets the highlight.
     */
    public final RefTime todayDate = new RefTime();

    public RemoteViews widgetViews;

    public ThemeLoader.MonthDesign colors;

    public ThemeLoader settings = null;

    public AppSettings prefs = null;

    /**
     * Keyed by the value of getJulianDay(); an entry with busy == 0 switches the day to the
     * holiday color.
     */
    public SparseArrayCompat<Holiday> holidays = null;

    /**
     * Background image alpha from 0 to 255, derived from the background transparency percentage.
     */
    public int backgroundAlpha;

    /**
     * ARGB mask with the text alpha in the top byte and all color bits set, so ANDing it with a
     * color limits that color's alpha without changing its RGB.
     */
    public int textColorMask;

    /**
     * One start/end day pair per event found by the last background search; it is rebuilt on each
     * run.
     */
    public ArrayList<EventSpan> spans = new ArrayList<EventSpan>();

    /**
     * Map from a toDateInt day value to a TreeMap of slot index to EventSpan, so an event that
     * spans several days keeps the same slot on each of them.
     */
    public TreeMap spansByDay = null;

    public int appWidgetId = 0;

    public Bitmap backgroundBitmap = null;

    @Override
    public final int onStartCommand (Intent intent, int flags, int startId)
    {
        super.onStartCommand (intent, flags, startId);

        // Kept in a field because stopSelf is called from more than one exit path.
        this.startId = startId;

        if (intent != null)
        {
            RefillsApplication app = (RefillsApplication)getApplication ();

            // 0 is AppWidgetManager.INVALID_APPWIDGET_ID, and onPostExecute skips pushing views
            // when it sees it.
            appWidgetId = intent.getIntExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            
            if ("jp.co.gartalin.refills.action.REFILLS_WIDGET2x1_UPDATE".equals (intent.getAction()))
            {
                int appWidgetId = this.appWidgetId;

                // An update for a widget id that an earlier delete intent recorded is dropped
                // before any view work.
                if (RefillsApplication.isDeletedWidgetId (appWidgetId))
                {
                    if (backgroundBitmap != null)
                    {
                        backgroundBitmap = null;
                    }

                    stopSelf (this.startId);

                    return START_STICKY;
                }

                // A fresh RemoteViews is built on every update, so no settings or views carry over
                // from earlier renders.
                widgetViews = new RemoteViews (getPackageName(), R.layout.widget_2x1);

                widgetViews.removeAllViews (R.id.widget_table);

                prefs = AppSettings.getInstance (this);

                // Example: a background transparency of 20 gives (80 × 0.01 × 255), truncated to
                // 204.
                backgroundAlpha = (int)((100 - prefs.getWidgetBackgroundTransparency()) * 0.01 * 255.0);

                int textColorAlpha = (int)((100 - prefs.getWidgetTextTransparency()) * 0.01 * 255.0);

                // Example: a text alpha of 204 (0xCC) gives 0xCCFFFFFF. For alpha of 128 or more
                // the shift makes the int negative, which is why later reads mask with & 0xff
                // after >> 24.
                textColorMask = (textColorAlpha << 24) + 0xffffff;

                (currentDate = new RefTime()).setMillis (CalendarHelper.getEventTime (intent));

                // The week start set here is used by moveToWeekStart when the grid is laid out
                // below.
                currentDate.setWeekStart (prefs.getWeekStartDay());

                int selectedIndex = prefs.getSelectedCatalogId (getApplicationContext());

                String packageName = prefs.getSelectedCatalogPackage (getApplicationContext());

                settings = new ThemeLoader();
                
                // A valid preset index loads the theme XML bundled with this app; any other index
                // means a catalog installed as a separate package.
                if (AppSettings.isValidPresetIndex (selectedIndex))
                {
                    AppSettings.PresetCatalog source = AppSettings.getPresetCatalog (selectedIndex);

                    settings.loadDesigns (this, source.catalogXmlResId);
                }
                else
                {
                    try
                    {
                        // The catalog's resources are reached through a context for its package,
                        // and its theme XML is found by the resource name settings of type xml.
                        Context catalogContext = createPackageContext (packageName, Context.CONTEXT_IGNORE_SECURITY);

                        Resources resources = catalogContext.getResources();

                        int xmlResId = resources.getIdentifier ("settings", "xml", packageName);

                        settings.loadDesigns (catalogContext, xmlResId);
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        e.printStackTrace();

                        // If the catalog package is not installed, preset 0 is loaded instead, so
                        // settings always has designs to use.
                        AppSettings.PresetCatalog source = AppSettings.getPresetCatalog (0);

                        settings.loadDesigns (this, source.catalogXmlResId);
                    }
                }
                
                colors = settings.monthDesign;

                holidays = app.getHolidays();

                if (backgroundBitmap != null)
                {
                    backgroundBitmap = null;
                }

                selectedIndex = prefs.getSelectedCatalogId (this);

                packageName = prefs.getSelectedCatalogPackage (this);

                // A value of 0 means the theme has no widget background, and the default grid
                // drawable is used instead.
                int backgroundImageResId = settings.widget2x1;

                boolean isPresetCatalog = AppSettings.isValidPresetIndex (selectedIndex);
                
                if (backgroundImageResId == 0)
                {
                    widgetViews.setImageViewResource (R.id.background_image, R.drawable.background_grid);
                }
                else
                {
                    // Preset resource ids belong to this app, so they can be set by id. A
                    // catalog's ids only resolve through its own Resources, so for a catalog the
                    // image is loaded here and sent as a bitmap.
                    if (isPresetCatalog)
                    {
                        widgetViews.setImageViewResource (R.id.background_image, backgroundImageResId);
                    }
                    else
                    {
                        Drawable backgroundDrawable = null;

                        try
                        {
                            Context catalogContext = createPackageContext (packageName, Context.CONTEXT_IGNORE_SECURITY);

                            Resources resources = catalogContext.getResources();

                            backgroundDrawable = resources.getDrawable (backgroundImageResId);
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();

                            backgroundDrawable = getResources().getDrawable (R.drawable.background_grid);
                        }

                        // Only a BitmapDrawable gives a bitmap here; any other drawable type
                        // leaves backgroundBitmap null, as it was reset above.
                        if (backgroundDrawable instanceof BitmapDrawable)
                        {
                            backgroundBitmap = ((BitmapDrawable)backgroundDrawable).getBitmap();
                        }

                        widgetViews.setImageViewBitmap (R.id.background_image, backgroundBitmap);
                    }
                }

                // The transparency applies to the image view as a whole, whichever of the branches
                // above set the image.
                widgetViews.setInt (R.id.background_image, "setAlpha", backgroundAlpha);
            
                widgetViews.setTextViewText (R.id.month_label, currentDate.getMonthString());

                widgetViews.setTextColor (R.id.month_label, colors.month.color & textColorMask);

                // monthNameStrings is indexed by Time's month field, which runs from 0 to 11.
                widgetViews.setTextViewText (R.id.month_name_label, colors.monthNameStrings[currentDate.time.month]);

                widgetViews.setTextColor (R.id.month_name_label, colors.monthName.color & textColorMask);

                widgetViews.setTextViewText (R.id.year_label, currentDate.formatPattern (colors.year.format));

                widgetViews.setTextColor (R.id.year_label, colors.year.color & textColorMask);
            
                int weekday = prefs.getWeekStartDay();

                for (int n = 0; n < 7; ++n)
                {
                    // Example: with a week start of 1 (Monday), column 6 gets index 0, which is
                    // Sunday.
                    int index = (weekday + n) % 7;
                    
                    widgetViews.setTextViewText (WEEKDAY_VIEWS[n], colors.weekdayStrings[index]);

                    int color;

                    // Sunday and Saturday take their own colors. Other days take the entry for
                    // column n in colors.weekdays.
                    switch (index)
                    {
                        case Time.SUNDAY:
                            color = colors.sunColor;
                            
                            break;
                        
                        case Time.SATURDAY:
                            color = colors.satColor;
                            
                            break;
                        
                        default:
                            color = colors.weekdays[n].color;
                    }

                    color &= textColorMask;

                    widgetViews.setTextColor (WEEKDAY_VIEWS[n], color);
                }

                RefTime cd = currentDate;

                RefTime today = todayDate;

                // Copied before moveToWeekStart, so today keeps the intent's date while cd moves
                // back to the start of its week.
                today.copyFrom (cd);

                cd.moveToWeekStart();

                app = (RefillsApplication)getApplication();

                // Six rows of seven cells cover 42 consecutive days from the week start, which is
                // enough for any month whatever weekday it begins on.
                for (int n = 0; n < 6; ++n)
                {
                    // Each row is a nested RemoteViews added into widget_table, and it is kept in
                    // weekRows so icons can be added to it later.
                    RemoteViews rows = new RemoteViews (getPackageName(), R.layout.widget_table_row);
                    
                    widgetViews.addView (R.id.widget_table, rows);

                    weekRows[n] = rows;
                    
                    for (int i = 0; i < 7; ++i)
                    {
                        final int dow = cd.time.weekDay;
                        
                        int dayColor;
                        
                        switch (dow)
                        {
                            case Time.SUNDAY:
                                dayColor = colors.sunColor;
                                
                                break;
                            
                            case Time.SATURDAY:
                                dayColor = colors.satColor;
                                
                                break;
                            
                            default:
                                dayColor = colors.day.color;
                        }

                        // The holiday color overrides the weekday or weekend color only when the
                        // entry's busy flag is 0.
                        Holiday holidayEntity = holidays.get (cd.getJulianDay(), null);
                        
                        if (holidayEntity != null && holidayEntity.busy == 0)
                        {
                            dayColor = colors.holiday.color;
                        }

                        // days outside the current month are drawn at most a third opaque
                        if (cd.time.month != today.time.month)
                        {
                            // The current text alpha comes from the mask's top byte. Example: a
                            // mask of 0xCCFFFFFF gives 0xCC, which is capped to 0x55.
                            int alpha = (textColorMask >> 24) & 0xff;

                            if (0x55 < alpha)
                            {
                                alpha = 0x55;
                            }

                            // The capped alpha replaces the text mask for this cell, so the same
                            // capped alpha is kept even when text transparency is low.
                            dayColor &= 0xffffff + (alpha << 24);
                        }
                        else
                        {
                            dayColor &= textColorMask;
                        }
                        
                        rows.setTextViewText (CELL_TEXTS[i], cd.getDayString());

                        rows.setTextColor (CELL_TEXTS[i], dayColor);

                        // Only the cell for the anchor date gets a background tint; every other
                        // cell is reset to 0, which is fully transparent.
                        if (cd.isSameDay (today))
                        {
                            // The tint is black, with alpha capped at 0x33. Example: a
                            // backgroundAlpha of 204 gives 0x33000000, and 25 gives 0x19000000.
                            int backgroundColor = 0x33 < backgroundAlpha ? 0x33000000 : (backgroundAlpha << 24);

                            rows.setInt (CELL_TEXTS[i], "setBackgroundColor", backgroundColor);
                        }
                        else
                        {
                            rows.setInt (CELL_TEXTS[i], "setBackgroundColor", 0);
                        }
    
                        cd.addDays (1);
                    }
                }

                (new WidgetUpdateTask()).execute (new String[0]);

                Intent startupIntent = new Intent (this, Refills.class);

                startupIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Using the widget id as the request code gives each widget its own PendingIntent.
                // This line runs after the task starts, but onPostExecute runs on the main thread
                // after this method returns, so the click handler is set before the views are
                // pushed.
                PendingIntent pendingIntent = PendingIntent.getActivity (this, appWidgetId, startupIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                widgetViews.setOnClickPendingIntent (R.id.widget_2x1, pendingIntent);
            }
            else
            {
                // A delete intent only records the id; the widget's views are not touched.
                if ("jp.co.gartalin.refills.action.REFILLS_WIDGET2x1_DELETED".equals (intent.getAction()))
                {
                    int appWidgetId = this.appWidgetId;

                    RefillsApplication.addDeletedWidgetId (appWidgetId);
                }
            }
        }
        
        // Reached for a null intent, an unknown action and a delete; the update path also reaches
        // it after starting the task.
        stopSelf (this.startId);
        
        return START_STICKY;
    }

    /**
     * The service is only started, never bound, so it returns no binder.
     */
    @Override
    public final IBinder onBind (Intent intent)
    {
        return null;
    }

    /**
     * Day range of one event, both ends as toDateInt values; endDay is inclusive.
     */
    public final class EventSpan
    {
        public int startDay;

        public int endDay;
    }

    /**
     * Gets event spans off the main thread, then finishes the rows and pushes the widget in
     * onPostExecute.
     */
    public final class WidgetUpdateTask extends AsyncTask <String, Integer, Integer>
    {
        /**
         * These initializers run when the task is constructed on the main thread. They copy the
         * service state of this update, so a later onStartCommand that replaces the fields does
         * not change this task's target.
         */
        private final int taskWidgetId = appWidgetId;

        private final RemoteViews taskViews = widgetViews;

        /**
         * The array is copied, but its elements are the same row RemoteViews that are already
         * nested in taskViews, so later changes to them show up in the pushed views.
         */
        private final RemoteViews[] taskRows = weekRows.clone();

        private final RefTime taskToday = new RefTime();

        private TreeMap daySpans = null;

        {
            taskToday.copyFrom (todayDate);
        }

        @Override
        public final void onPreExecute()
        {
            /* void */
        }

        @Override
        public final Integer doInBackground (String[] params)
        {
            // 2 means "draw no icons"; it becomes 0 only when the permission check passes and a
            // search result comes back.
            int errors = 2;

            RefTime from = new RefTime();

            int weekStart = RefillsWidgetService.this.prefs.getWeekStartDay();

            from.copyFrom (taskToday);

            from.setTimeOfDay (0, 0, 0);

            from.setWeekStart (weekStart);

            from.moveToWeekStart();

            // Start of the grid's first day at midnight, using the same week-start rule as the
            // layout in onStartCommand.
            long startTimeMillis = from.toMillis();

            RefTime to = new RefTime();

            to.copyFrom (from);

            to.setTimeOfDay (23, 59, 59);

            to.setWeekStart (weekStart);

            // The first day plus 41 days at 23:59:59 ends the 42-day grid, so the search matches
            // the cells that are drawn.
            to.addDays (41);

            long endTimeMillis = to.toMillis();

            // widen the range by one day on each side
            startTimeMillis -= DateUtils.DAY_IN_MILLIS;
            endTimeMillis += DateUtils.DAY_IN_MILLIS;

            // Without the permissions, errors stays 2, so the widget is still pushed with the grid
            // but shows no event icons.
            if (PermissionChecker.hasRequiredPermissions (getApplicationContext()))
            {
                errors = 0;
                
                ArrayList<Long> enabledCalendarIds = RefillsWidgetService.this.prefs.getCheckedCalendarIds();

                CalendarEventController repository = CalendarEventController.getInstance (RefillsWidgetService.this);

                // The bounds are clamped to the range 0 to ColorTimeUtils.endOfDayMillis before the
                // search.
                long rangeStart = 0L <= startTimeMillis ? startTimeMillis : 0L;

                // The upper bound is capped at this value, and the lower bound at 0, before being
                // passed to searchEvents.
                long maxMillis = ColorTimeUtils.endOfDayMillis;
    
                Iterator<EventContent> events = repository.searchEvents (rangeStart,
                    endTimeMillis <= maxMillis ? endTimeMillis : maxMillis, enabledCalendarIds);

                if (spans == null)
                {
                    spans = new ArrayList<EventSpan>();
                }
                else
                {
                    spans.clear();
                }

                Context applicationContext = RefillsWidgetService.this.getApplicationContext();

                AppSettings prefs = AppSettings.getInstance (applicationContext);

                // Time zone from the settings, used to turn timed events into calendar days.
                String localeName = prefs.getTimeZoneName (applicationContext);

                if (events != null)
                {
                    while (events.hasNext()) {
                        EventContent event = events.next();
                        String title = event.title;
                        long eventStart = event.start;
                        long eventEnd = event.end;
                        boolean allDay = event.allDay;

                        EventSpan span = new EventSpan();

                        span.startDay = -1;

                        span.endDay = -1;

                        RefTime tempCalendar = new RefTime();

                        // All-day events are read in UTC, so that their start and end land on the
                        // calendar days they were stored for and not on days shifted by the local
                        // offset.
                        if (allDay)
                        {
                            tempCalendar.setTimezone ("UTC");
                        }
                        else
                        {
                            tempCalendar.setTimezone (localeName);
                        }

                        tempCalendar.setMillis (eventStart);

                        span.startDay = tempCalendar.toDateInt();

                        int startTime = tempCalendar.toTimeInt();

                        tempCalendar.setMillis (eventEnd);

                        span.endDay = tempCalendar.toDateInt();

                        // Time of day at the end instant; a value of 0 marks an end exactly at
                        // midnight.
                        int endTime = tempCalendar.toTimeInt();

                        // an event ending exactly at midnight belongs to the previous day
                        if (endTime == 0)
                        {
                            tempCalendar.setMillis (eventEnd - 1);

                            span.endDay = tempCalendar.toDateInt();
                        }
    
                        spans.add (span);
                    }

                    // Each run builds a new map; the task keeps its own reference in daySpans for
                    // onPostExecute.
                    if (spansByDay == null)
                    {
                        spansByDay = new TreeMap();
                    }
                    else
                    {
                        spansByDay = new TreeMap();
                    }

                    daySpans = spansByDay;
    
                    // Spans are placed in the order the search returned them; earlier spans take
                    // lower slots.
                    for (EventSpan span: spans)
                    {
                        final int startDay = span.startDay;

                        Map tree;
    
                        if (spansByDay.containsKey (startDay))
                        {
                            tree = (Map)spansByDay.get (startDay);
                        }
                        else
                        {
                            tree = new TreeMap();
    
                            spansByDay.put (startDay, tree);
                        }
    
                        int index;
    
                        // first free slot on the start day
                        for (index = 0; tree.containsKey (index); ++index)
                        {
                            /* void */
                        }

                        // Example: if slots 0 and 1 are taken on the start day, this span gets
                        // slot 2 there.
                        tree.put (index, span);
    
                        final int endDay = span.endDay;

                        // Spans of several days are added under the same slot on each following
                        // day through endDay, replacing any span already stored at that slot on
                        // those days.
                        if (startDay < endDay)
                        {
                            int julianDay;

                            RefTime tempCalendar = new RefTime();

                            tempCalendar.setFromDateInt (startDay);

                            // The loop steps from startDay one day at a time and stops when the
                            // day value equals endDay.
                            do
                            {
                                tempCalendar.addDays (1);
    
                                julianDay = tempCalendar.toDateInt();
    
                                if (spansByDay.containsKey (julianDay))
                                {
                                    tree = (Map)spansByDay.get (julianDay);
                                }
                                else
                                {
                                    tree = new TreeMap();
    
                                    spansByDay.put (julianDay, tree);
                                }
    
                                tree.put (index, span);
                            }
                            while (julianDay != endDay);
                        }
                    }
                }
                else
                {
                    // A null search result requests a new update for the same widget, and 2 is
                    // returned so this run draws no icons.
                    Intent intent = new Intent (RefillsWidgetService.this, WidgetUpdateService.class);

                    intent.setAction ("jp.co.gartalin.refills.action.REFILLS_WIDGET2x1_UPDATE");
    
                    intent.putExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, taskWidgetId);

                    // The widget id is appended to the data URI, so requests for different widgets
                    // are distinct intents.
                    Uri.Builder builder = Uri.parse ("refills_widget://widget/id/").buildUpon();
    
                    builder.appendEncodedPath (String.valueOf (taskWidgetId));

                    Uri uri = builder.build();

                    intent.setData (uri);

                    RefillsWidgetService.this.startService (intent);
    
                    errors = 2;
                }
            }

            return errors;
        }

        /**
         * Runs on the main thread and works only on the row views and daySpans taken by this task.
         */
        @Override
        public final void onPostExecute (Integer result)
        {
            final int errors = result.intValue();

            // daySpans is read only when showIcon is true, which is also the case in which
            // doInBackground assigned it.
            boolean showIcon = (errors == 0);

            if (showIcon)
            {
                RefTime cd = new RefTime();
                
                cd.copyFrom (taskToday);

                cd.moveToWeekStart();

                RefillsApplication app = (RefillsApplication)getApplication();

                // The walk repeats the 42-day walk of onStartCommand from the same anchor date and
                // week start, so cell (n, i) here is the same day as it was there.
                for (int n = 0; n < 6; ++n)
                {
                    RemoteViews rows = taskRows[n];
                    
                    for (int i = 0; i < 7; ++i)
                    {
                        Map tree;

                        final int dayInt = cd.toDateInt();

                        // Days with no entry get an empty map, so their icons are hidden.
                        if (daySpans.containsKey (dayInt))
                        {
                            tree = (Map)daySpans.get (dayInt);
                        }
                        else
                        {
                            tree = new TreeMap();
                        }
                        
                        if (tree.isEmpty())
                        {
                            rows.setViewVisibility (CELL_ICONS[i], View.INVISIBLE);
                        }
                        else
                        {
                            int dayColor;

                            final int dow = cd.time.weekDay;
                            
                            switch (dow)
                            {
                                case Time.SUNDAY:
                                    dayColor = colors.sunColor;
                                    
                                    break;
                                
                                case Time.SATURDAY:
                                    dayColor = colors.satColor;
                                    
                                    break;
                                
                                default:
                                    dayColor = colors.day.color;
                            }
    
                            // The icon gets the same weekday, weekend or holiday color as the day
                            // number, but without the text mask; alpha is set on its own below.
                            Holiday holidayEntity = holidays.get (cd.getJulianDay(), null);
    
                            if (holidayEntity != null && holidayEntity.busy == 0)
                            {
                                dayColor = colors.holiday.color;
                            }
    
                            rows.setInt (CELL_ICONS[i], "setColorFilter", dayColor);

                            // Icons take the text alpha, capped at 0x55 for days outside the
                            // anchor month, the same cap as the day numbers.
                            int alpha = (textColorMask >> 24) & 0xff;

                            if (cd.time.month != taskToday.time.month)
                            {
                                if (0x55 < alpha)
                                {
                                    alpha = 0x55;
                                }

                                rows.setInt (CELL_ICONS[i], "setAlpha", alpha);
                            }
                            else
                            {
                                rows.setInt (CELL_ICONS[i], "setAlpha", alpha);
                            }

                            rows.setViewVisibility (CELL_ICONS[i], View.VISIBLE);
                        }
                        
                        cd.addDays (1);
                    }
                }
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance (RefillsWidgetService.this);

            // Nothing is pushed or recorded if the intent had no widget id.
            if (taskWidgetId != 0)
            {
                appWidgetManager.updateAppWidget (taskWidgetId, taskViews);

                // After a successful push, the update-enabled action is sent to
                // WidgetUpdateService.
                Intent intent = new Intent (RefillsWidgetService.this, WidgetUpdateService.class);

                intent.setAction ("jp.co.gartalin.refills.action.REFILLS_WIDGET_UPDATE_ENABLED");

                startService (intent);

                // The anchor date, in its slash format, is stored in the default shared
                // preferences as the date of the last widget update.
                String nowDate = taskToday.formatSlashDate();

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (RefillsWidgetService.this);

                SharedPreferences.Editor editor = pref.edit();

                editor.putString ("preferences_widget_last_update_ymd_key", nowDate);

                editor.commit();
            }
        }
    }
}
