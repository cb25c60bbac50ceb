/*
 * Searches calendar event instances and lists them under a sticky date header. Each edit in the
 * search box starts a SearchTask with the box's text, or queues the text while queueSearches is
 * set. queryInstances builds the instance query for the checked calendars. SearchResultAdapter
 * binds the rows and stores each row's values in a ViewHolder tag, and the scroll listener reads
 * resultCursor and those tags to keep the header on the first visible row's date. Touches pass
 * through a GestureDetector first, so tapType is known when a row click chooses between opening
 * and editing, and ColorLookupTask fills a row's event type in the background.
 */
package jp.co.gartalin.refills;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;

import app.ui.CalendarHelper;
import app.ui.SearchTask;
import app.ui.TaskExecutor;

import app.support.ColorTimeUtils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Stack;

/**
 * Call order matters: onCreate creates the views and gestureDetector that dispatchTouchEvent, the
 * listeners and onResume all rely on.
 */
public class SearchActivity extends Activity
{
    /**
     * Upper end of every instance query, in UTC milliseconds, set once in the static block.
     */
    public static final long rangeEndMillis;

    /**
     * Julian day of rangeEndMillis in UTC, worked out in the static block.
     */
    public static final int rangeEndJulianDay;

    public static final Uri instancesUri;

    public static final String[] instanceProjection;

    public static final String eventSortOrder;

    public static final String[] extendedPropertyProjection;

    /**
     * Day the screen is positioned on. onCreate sets it from the launching intent's event time or
     * from now, onNewIntent updates it, and scrolling moves it to the Julian day of the first
     * visible row.
     */
    public final Time time;

    public GestureDetector gestureDetector;

    /**
     * Kind of the latest tap, recorded by TapGestureListener: 0 before any tap, 1 after a single
     * tap up, 2 after a double tap. The row click handler reads it.
     */
    public int tapType;

    public EditText searchInput;

    public ListView resultList;

    public AppSettings settings;

    /**
     * Cursor whose rows the scroll listener reads by list position; onDestroy closes it if it is
     * still open.
     */
    public Cursor resultCursor;

    public int resultCount;

    public TextView headerLabel;

    public TextView titleView;

    public Button cancelButton;

    public Button actionButton;

    /**
     * The primary typeface goes to the title bar, buttons, search box and row date labels; the
     * secondary one goes to row times and titles.
     */
    public Typeface primaryTypeface;

    public Typeface secondaryTypeface;

    /**
     * While true, search text changes are pushed onto pendingQueries instead of starting a
     * SearchTask; onResume clears it.
     */
    public boolean queueSearches;

    /**
     * Texts typed while queueSearches was set, newest on top. The stack is null until its first
     * use.
     */
    public Stack<String> pendingQueries;

    static
    {
        // Last millisecond before 2036-01-01 UTC
        Time rangeEnd = new Time("UTC");
        // Time.set takes second, minute, hour, day of month, a zero-based month and the year, so
        // this is midnight on day 1 of month 0.
        rangeEnd.set(0, 0, 0, 1, 0, 2036);
        // normalize(true) returns the milliseconds without applying daylight time, which changes
        // nothing in UTC.
        rangeEndMillis = rangeEnd.normalize(true) - 1L;
        // gmtoff is 0 for a UTC Time, so the Julian day counts whole UTC days.
        rangeEndJulianDay = Time.getJulianDay(rangeEndMillis, rangeEnd.gmtoff);
        instancesUri = (CalendarContract.Instances.CONTENT_URI);
        // Column order is fixed. bindView, the scroll listener and the row click handler read
        // columns by these index numbers, so inserting a column shifts every later index.
        final String[] array = {
                "_id",                          //  0
                "event_id",                     //  1
                "title",                        //  2
                "eventLocation",                //  3
                "begin",                        //  4
                "startDay",                     //  5
                "startMinute",                  //  6
                "allDay",                       //  7
                "hasAlarm",                     //  8
                "description",                  //  9
                "rrule",                        // 10
                "calendar_id",                  // 11
                "calendar_color",               // 12
                "calendar_displayName",         // 13
                "calendar_access_level",        // 14
                "hasExtendedProperties",        // 15
                "eventColor_index",             // 16
                "eventColor",                   // 17
                "displayColor",                 // 18
        };
        instanceProjection = array;
        Arrays.toString(array);

        // Sorts by start day and minute. At the same start, all-day rows (allDay 1) come before
        // timed rows, then calendars with a higher access level, then lower calendar ids.
        final String sortOrder = "startDay ASC, startMinute ASC, allDay DESC, calendar_access_level DESC, calendar_id ASC ";
        eventSortOrder = sortOrder;

        // ColorLookupTask reads these columns by index 0 to 3.
        final String[] array2 = {
                CalendarContract.ExtendedProperties._ID,                //  0
                CalendarContract.ExtendedProperties.EVENT_ID,           //  1
                "name",                                                 //  2
                "value",                                                //  3
        };
        extendedPropertyProjection = array2;
    }

    /**
     * Binds instance rows from the cursor it is given. autoRequery is off, so the adapter shows
     * only what that cursor holds.
     */
    public final class SearchResultAdapter extends CursorAdapter
    {
        public final RefillsApplication app;

        public SearchResultAdapter(Context context, Cursor c)
        {
            super(context, c, false);
            this.app = (RefillsApplication)getApplication();
            getApplicationContext();
        }

        /**
         * Inflates a row without a parent and tags it with a new ViewHolder. bindView, the scroll
         * listener and the click handler all expect that tag on every row.
         */
        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            final LayoutInflater inflater = getLayoutInflater();
            final View view = inflater.inflate(R.layout.row_search_result, null);
            final ViewHolder viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
            viewHolder.dateView.setTypeface(primaryTypeface);
            viewHolder.timeView.setTypeface(secondaryTypeface);
            viewHolder.titleView.setTypeface(secondaryTypeface);
            return view;
        }

        /**
         * Widest time label measured by bindView so far, in pixels. It only grows, and rows
         * narrower than it get it as their minimum width.
         */
        public int maxDateWidth;

        /**
         * Reads the row at the cursor's current position by projection index and formats its date
         * and time in the row's zone. It then fills the views and copies the values into the
         * ViewHolder for the sticky header and click handling.
         */
        @Override
        public final void bindView(final View view, final Context context, final Cursor cursor)
        {
            final ViewHolder viewHolder = (ViewHolder)view.getTag();

            final long id = cursor.getLong(0);
            final long eventId = cursor.getLong(1);
            final String title = cursor.getString(2);
            final String location = cursor.getString(3);
            final long startTime = cursor.getLong(4);
            final int startDay = cursor.getInt(5);
            final int startMinute = cursor.getInt(6);
            final int allDayInt = cursor.getInt(7);
            final boolean allDay = (allDayInt == 1);
            final int hasAlarmInt = cursor.getInt(8);
            final boolean hasAlarm = (hasAlarmInt == 1);
            final String description = cursor.getString(9);
            final boolean descriptionEmpty = TextUtils.isEmpty(description);
            final String recurrenceRule = cursor.getString(10);
            final boolean hasRecurrenceRule = !TextUtils.isEmpty(recurrenceRule);
            final long calendarId = cursor.getLong(11);
            final int calendarColor = cursor.getInt(12);
            final String calendarDisplayName = cursor.getString(13);
            final int calendarAccessLevel = cursor.getInt(14);
            final int hasExtendedPropertiesInt = cursor.getInt(15);
            final boolean hasExtendedProperties = (hasExtendedPropertiesInt == 1);
            final String colorIndex = cursor.getString(16);
            final int eventColor = cursor.getInt(17);
            final int displayColor = cursor.getInt(18);

            final String timeZone;
            // All-day instances are stored at UTC midnight, so they are formatted in UTC to keep
            // the date from shifting by a day. Timed events use the app's time-zone setting.
            if(allDay)
            {
                timeZone = "UTC";
            }
            else
            {
                final Context appContext = context.getApplicationContext();
                timeZone = AppSettings.getInstance(appContext).getTimeZoneName(appContext);
            }
            final Time time = new Time(timeZone);
            time.set(startTime);
            final Formatter formatter = new Formatter();
            // The date label shows abbreviated weekday, date and year, and the time label shows
            // only the time, both in the same zone.
            final String startDayLabel = DateUtils.formatDateRange(context, formatter, startTime, startTime, DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL, timeZone).toString();
            final String startTimeLabel = DateUtils.formatDateRange(context, new Formatter(), startTime, startTime, DateUtils.FORMAT_SHOW_TIME, timeZone).toString();

            final TextView tvDate = viewHolder.dateView;
            tvDate.setText(startDayLabel);
            // The weekday comes from time, which was set in the same zone as the labels, so the
            // colour matches the date shown.
            switch(time.weekDay)
            {
                case Time.SUNDAY:
                    tvDate.setTextColor(Color.RED);
                    break;
                case Time.SATURDAY:
                    tvDate.setTextColor(Color.BLUE);
                    break;
                default:
                    tvDate.setTextColor(Color.BLACK);
                    break;
            }

            // The date label appears only on the first row of each startDay, so this reads the
            // previous row's day and steps back. Example: days 2460000, 2460000, 2460001 show the
            // label on rows 0 and 2. With no previous row, previousDay is -1, which no startDay in
            // this query can be, so the first row always shows it.
            final int previousDay;
            boolean cursorHasPrevious = cursor.moveToPrevious();
            if(cursorHasPrevious)
            {
                previousDay = cursor.getInt(5);
                cursor.moveToNext();
            }
            else
            {
                previousDay = -1;
            }
            final boolean showDate = (previousDay != startDay);
            final int visibility = showDate ? View.VISIBLE : View.GONE;
            tvDate.setVisibility(visibility);

            final TextView tvTime = viewHolder.timeView;
            if(allDay)
            {
                tvTime.setText(R.string.all_day_label_short);
                tvTime.setGravity(Gravity.CENTER);
            }
            else
            {
                tvTime.setText(startTimeLabel);
                tvTime.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
            }

            // Row colour starts as the calendar's colour. An event with its own colour index uses
            // a readable form of the instance's display colour instead.
            int eventDisplayColor = app.getCalendarColor(calendarId);
            if(!TextUtils.isEmpty(colorIndex))
            {
                eventDisplayColor = ColorTimeUtils.getReadableColor(displayColor);
            }

            final TextView tvTitle = viewHolder.titleView;
            tvTitle.setText(title);
            tvTitle.setTextColor(eventDisplayColor);
            if(TextUtils.isEmpty(title))
            {
                tvTitle.setText(R.string.no_title_label);
                // Clearing the top bit roughly halves the alpha. For example, 0xFF3366CC becomes
                // 0x7F3366CC, so the no-title placeholder is drawn about half transparent.
                final int titleColor = eventDisplayColor & 0x7fffffff;
                tvTitle.setTextColor(titleColor);
            }

            final TextView tvLocation = viewHolder.locationView;
            tvLocation.setText(location);
            tvLocation.setTextColor(eventDisplayColor);
            tvLocation.setVisibility(TextUtils.isEmpty(location) ? View.GONE : View.VISIBLE);

            final TextView tvCalendarName = viewHolder.calendarNameView;
            tvCalendarName.setText(calendarDisplayName);
            tvCalendarName.setVisibility(TextUtils.isEmpty(colorIndex) ? View.GONE : View.VISIBLE);

            final ImageView ivDescription = viewHolder.descriptionIcon;
            final int descriptionVisibility = (!descriptionEmpty) ? View.VISIBLE : View.GONE;
            ivDescription.setVisibility(descriptionVisibility);

            final ImageView ivAlarm = viewHolder.alarmIcon;
            final int alarmVisibility = hasAlarm ? View.VISIBLE : View.GONE;
            ivAlarm.setVisibility(alarmVisibility);

            final ImageView ivRepeat = viewHolder.repeatIcon;
            final int repeatVisibility = hasRecurrenceRule ? View.VISIBLE : View.GONE;
            ivRepeat.setVisibility(repeatVisibility);

            // getWidth is 0 before the row has been laid out, so a newly inflated row always gets
            // the current maxDateWidth as its minimum. This keeps the time column lined up across
            // rows.
            final Paint paint = tvTime.getPaint();
            final float textWidth = paint.measureText(startTimeLabel);
            maxDateWidth = (int)Math.max((float)maxDateWidth, textWidth);
            final int width = tvTime.getWidth();
            if(width < maxDateWidth)
            {
                tvTime.setMinWidth(maxDateWidth);
            }
            // The holder keeps these values because the scroll listener and click handler read
            // them after the cursor has moved on. dateRange holds the date label and shortDate
            // holds the time label.
            viewHolder.id = id;
            viewHolder.eventId = eventId;
            viewHolder.title = title;
            viewHolder.location = location;
            viewHolder.begin = startTime;
            viewHolder.dateRange = startDayLabel;
            viewHolder.shortDate = startTimeLabel;
            viewHolder.weekDay = time.weekDay;
            viewHolder.allDay = allDay;
            viewHolder.timeZone = timeZone;
            // eventType is reset to "0" on every bind; only ColorLookupTask can replace it.
            viewHolder.eventType = "0";
            // Only instances flagged with extended properties start a background lookup. One
            // starts per bind, so a recycled holder can have several running.
            if(hasExtendedProperties)
            {
                final ColorLookupTask colorLookupTask = new ColorLookupTask(SearchActivity.this, viewHolder);
                TaskExecutor.executeTask(colorLookupTask, new Void[0]);
            }
        }
    }

    /**
     * Caches a row's views and the values bindView stored. One is created per inflated row and
     * reused each time that row is rebound.
     */
    public static final class ViewHolder
    {
        public final View view;

        public final TextView dateView;

        public final LinearLayout eventContainer;

        public final TextView timeView;

        public final TextView titleView;

        public final TextView locationView;

        public final TextView calendarNameView;

        public final ImageView alarmIcon;

        public final ImageView repeatIcon;

        public final ImageView descriptionIcon;

        public String eventType;

        public long id;

        public long eventId;

        public String title;

        public String location;

        public long begin;

        public String dateRange;

        public String shortDate;

        public int weekDay;

        public boolean allDay;

        public String timeZone;

        public ViewHolder(View view)
        {
            this.view = view;
            this.dateView = (TextView)view.findViewById(R.id.tvDate);
            // Every view except tvDate is looked up inside event_container.
            this.eventContainer = (LinearLayout)view.findViewById(R.id.event_container);
            this.timeView = (TextView)this.eventContainer.findViewById(R.id.tvTime);
            this.titleView = (TextView)this.eventContainer.findViewById(R.id.tvTitle);
            this.locationView = (TextView)this.eventContainer.findViewById(R.id.tvLocation);
            this.calendarNameView = (TextView)this.eventContainer.findViewById(R.id.tvCalendarName);
            this.alarmIcon = (ImageView)this.eventContainer.findViewById(R.id.ivAlarm);
            this.repeatIcon = (ImageView)this.eventContainer.findViewById(R.id.ivRepeat);
            this.descriptionIcon = (ImageView)this.eventContainer.findViewById(R.id.ivDescription);
        }

        @Override
        public final String toString()
        {
            // Labels here differ from the field names: dateRange is printed as startDay and
            // shortDate as startMinute.
            return "ViewHolder{view=" + view + ", tvDate=" + dateView + ", eventContainer=" + eventContainer + ", tvTime=" + timeView + ", tvTitle=" + titleView + ", tvLocation=" + locationView + ", tvCalendarName=" + calendarNameView + ", ivAlarm=" + alarmIcon + ", ivRepeat=" + repeatIcon + ", ivDescription=" + descriptionIcon + ", eventType='" + eventType + "', id=" + id + ", eventId=" + eventId + ", title='" + title + "', location='" + location + "', begin=" + begin + ", startDay='" + dateRange + "', startMinute='" + shortDate + "', weekDay=" + weekDay + ", allDay=" + allDay + ", timeZone='" + timeZone + "'}";
        }
    }

    public static final class ExtendedProperty
    {
        public final long id;

        public final long eventId;

        public final String name;

        public final String value;

        /**
         * The argument order is id, name, value, eventId, which differs from the field order.
         */
        public ExtendedProperty(final long id, final String name, final String value, long eventId)
        {
            super();
            this.id = id;
            this.eventId = eventId;
            this.name = name;
            this.value = value;
        }

        @Override
        public final String toString()
        {
            return "ExtendedProperties{id="+this.id+", eventId="+this.eventId+", name='"+this.name+"', value='"+this.value+"'}";
        }
    }

    /**
     * Loads a row's event type off the main thread. Weak references let the activity and holder be
     * collected while the query runs. If either is gone, the query is skipped or its result is
     * dropped.
     */
    @TargetApi(14)
    public static final class ColorLookupTask extends AsyncTask
    {
        public final WeakReference<Activity> activityRef;

        public final WeakReference<ViewHolder> viewHolderRef;

        public ColorLookupTask(Activity activity, ViewHolder viewHolder)
        {
            super();
            activityRef = new WeakReference(activity);
            viewHolderRef = new WeakReference(viewHolder);
        }

        // Looks up the event type stored in the event's extended properties
        @Override
        public final Object doInBackground(Object[] objects)
        {
            final Void[] array = (Void[])objects;
            Arrays.toString(array);
            final Activity activity = activityRef.get();
            ExtendedProperty extendedProperty = null;
            if(activity != null)
            {
                final ViewHolder viewHolder = viewHolderRef.get();
                if(viewHolder != null)
                {
                    final ContentResolver contentResolver = activity.getContentResolver();
                    // Matches the row's event by id and the fixed property name, both bound as
                    // selection arguments.
                    final String[] selectionArgs = {String.valueOf(viewHolder.eventId), "private:EventType@Refills"};
                    Arrays.toString(selectionArgs);
                    Uri content = CalendarContract.ExtendedProperties.CONTENT_URI;
                    final String selection = "event_id = ? "+" AND name = ? ";
                    final String projection[] = extendedPropertyProjection;
                    Cursor cursor = contentResolver.query(content, projection, selection, selectionArgs, null);
                    if(cursor != null)
                    {
                        // Starting before the first row lets the loop visit every row. When
                        // several rows match, the last one wins.
                        cursor.moveToPosition(-1);
                        while(cursor.moveToNext())
                        {
                            final long id = cursor.getLong(0);
                            final long eventId = cursor.getLong(1);
                            final String name = cursor.getString(2);
                            final String value = cursor.getString(3);
                            cursor.getPosition();
                            if(TextUtils.equals("private:EventType@Refills", name))
                            {
                                extendedProperty = new ExtendedProperty(id, name, value, eventId);
                            }
                        }
                        // A null cursor from the resolver skips this block and leaves the result
                        // null.
                        cursor.close();
                    }
                }
            }

            return extendedProperty;
        }

        /**
         * Runs on the main thread. The holder may have been rebound to another event during the
         * query, so the value is applied only when its eventId still matches the looked-up one.
         */
        @Override
        public final void onPostExecute(Object result)
        {
            final ExtendedProperty property = (ExtendedProperty)result;

            if(property != null)
            {
                final ViewHolder viewHolder = viewHolderRef.get();
                if(viewHolder != null)
                {
                    if(viewHolder.eventId == property.eventId)
                    {
                        if(TextUtils.equals("private:EventType@Refills", property.name))
                        {
                            viewHolder.eventType = property.value;
                        }
                    }
                }
            }
        }
    }

    /**
     * Queries instances in the checked calendars whose startDay lies between 2440588 and rangeEnd,
     * optionally filtered by query, and sorts them by eventSortOrder. rangeEnd is a Julian day,
     * not milliseconds.
     */
    public final Cursor queryInstances(final int rangeEnd, final String query)
    {
        // The Instances URI needs begin and end milliseconds appended as path segments; here they
        // are 0 and rangeEndMillis.
        final Uri.Builder builder = instancesUri.buildUpon();
        final long begin = 0L;
        ContentUris.appendId(builder, begin);
        final long end = SearchActivity.rangeEndMillis;
        ContentUris.appendId(builder, end);
        builder.build();

        // Each id is followed by a comma and the list ends with -1, which absorbs the last comma
        // and keeps the SQL valid when no calendar is checked. Example: ids 3 and 7 give
        // calendar_id IN( 3, 7,  -1 ).
        final StringBuilder selection = new StringBuilder(" calendar_id IN( ");
        Iterable<Long> enabledCalendarIds = settings.getCheckedCalendarIds();
        for(Iterator<Long> iterator = enabledCalendarIds.iterator(); iterator.hasNext();)
        {
            final long enabledCalendarId = iterator.next();
            selection.append(enabledCalendarId);
            selection.append(", ");
        }
        selection.append(" -1 ) ");
        // 2440588 is the Julian day of 1970-01-01
        selection.append(" AND startDay BETWEEN 2440588 AND " + rangeEnd + " ");

        String[] selectionArgs = null;

        // An empty or null query adds no text filter. Otherwise the text is matched anywhere in
        // the title, location or description and passed as selection arguments; % and _ typed by
        // the user still act as LIKE wildcards.
        if(!TextUtils.isEmpty(query))
        {
            final String match = surround("%", query, "%");
            selection.append(" AND ( title LIKE ?");
            selection.append(" OR eventLocation LIKE ?");
            selection.append(" OR description LIKE ?");
            selection.append(" ) ");
            selectionArgs = new String[]{match, match, match};

        }
        // Rows marked as deleted are left out.
        selection.append(" AND deleted <> 1 ");
        final String where = selection.toString();

        final ContentResolver contentResolver = getContentResolver();
        final Uri uri = builder.build();
        final String sortOrder = SearchActivity.eventSortOrder;
        return contentResolver.query(uri, SearchActivity.instanceProjection, where, selectionArgs, sortOrder);
    }

    public SearchActivity()
    {
        super();
        this.time = new Time();
        this.tapType = 0;
        this.searchInput = null;
        this.resultList = null;
        this.settings = null;
        this.resultCursor = null;
        this.resultCount = 0;
        this.headerLabel = null;
        this.titleView = null;
        this.cancelButton = null;
        this.actionButton = null;
        this.primaryTypeface = null;
        this.secondaryTypeface = null;
        this.queueSearches = false;
        this.pendingQueries = null;
    }

    /**
     * Consumes the release of the search key so nothing else acts on it; the key's press and every
     * other key go through normal dispatch.
     */
    @Override
    public final boolean dispatchKeyEvent(final KeyEvent key)
    {
        final boolean result;

        final int action = key.getAction();
        if(action != KeyEvent.ACTION_UP)
        {
            result = super.dispatchKeyEvent(key);
        }
        else
        {
            final int keyCode = key.getKeyCode();
            if(keyCode != KeyEvent.KEYCODE_SEARCH)
            {
                result = super.dispatchKeyEvent(key);
            }
            else
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Feeds every touch to gestureDetector before the views see it, so tapType is already set when
     * the list reports a click. TapGestureListener's callbacks return false, so taps still reach
     * the list. gestureDetector is created at the end of onCreate and must exist before the first
     * touch.
     */
    @Override
    public final boolean dispatchTouchEvent(final MotionEvent event)
    {
        final GestureDetector gesture = gestureDetector;
        final boolean result;
        if(gesture.onTouchEvent(event))
        {
            result = true;
        }
        else
        {
            result = super.dispatchTouchEvent(event);
        }
        return result;
    }

    @Override
    public final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // This must run before setContentView, as the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // From API 34 the decor view is padded by the window insets through InsetsPaddingListener.
        if(Build.VERSION.SDK_INT >= 34)
        {
            Window window = getWindow();
            View decorView = window.getDecorView();
            OnApplyWindowInsetsListener insetsPaddingListener = new InsetsPaddingListener();
            ViewCompat.setOnApplyWindowInsetsListener(decorView, insetsPaddingListener);
        }
        // Keeps the keyboard hidden when the screen opens, even though the search box is on
        // screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_search);
        this.settings = AppSettings.getInstance(this);
        this.primaryTypeface = settings.getPrimaryTypeface();
        this.secondaryTypeface = settings.getSecondaryTypeface();

        this.titleView = (TextView) findViewById(R.id.title);
        this.cancelButton = (Button) findViewById(R.id.cancelActionButton);
        this.actionButton = (Button) findViewById(R.id.actionButton);

        titleView.setTypeface(primaryTypeface);
        cancelButton.setTypeface(primaryTypeface);
        actionButton.setTypeface(primaryTypeface);

        titleView.setText(R.string.title_search);

        cancelButton.setText(R.string.cancel_label);
        OnClickListener listenerCancel = new OnClickListener()
        {
            @Override
            public final void onClick(final View view)
            {
                finish();
            }
        };
        cancelButton.setOnClickListener(listenerCancel);

        // INVISIBLE hides the action button but keeps its space in the title bar.
        actionButton.setVisibility(View.INVISIBLE);

        // A positive event time from the intent positions the screen; 0 or a negative value falls
        // back to now.
        long ms = CalendarHelper.getEventTime(getIntent());
        if(ms > 0)
        {
            time.set(ms);
        }
        else
        {
            time.setToNow();
        }

        this.headerLabel = (TextView)findViewById(R.id.tvHeader);

        final EditText etSearch = (EditText)findViewById(R.id.search);
        this.searchInput = etSearch;

        final ListView listView = (ListView)findViewById(R.id.event_list);
        this.resultList = listView;

        final ImageView clearSearchView = (ImageView) findViewById(R.id.clear_search);
        final OnClickListener clearSearchTextListener = new OnClickListener()
        {
            @Override
            public final void onClick(final View view)
            {
                searchInput.setText("");
            }
        };
        clearSearchView.setOnClickListener(clearSearchTextListener);

        // Keeps tvHeader showing the date of the first visible row and slides it up as the next
        // date label arrives.
        final AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener()
        {
            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                long currentEventId = -1;

                int julianDay = -1;

                long nextEventId = -1;

                // Reads the first visible row and the row after it directly from resultCursor by
                // list position. A missing or closed cursor leaves the ids at -1, which normally
                // hides the header.
                final Cursor cursor = resultCursor;
                if(cursor != null)
                {
                    long nextId;
                    if(cursor.isClosed())
                    {
                        nextId = -1;
                    }
                    else
                    {
                        if(cursor.moveToPosition(firstVisibleItem))
                        {
                            final long id = cursor.getLong(0);
                            julianDay = cursor.getInt(5);
                            boolean cursorMoved = cursor.moveToNext();

                            if(cursorMoved)
                            {
                                nextId = cursor.getLong(0);
                            }
                            else
                            {
                                nextId = -1;
                            }
                            currentEventId = id;
                            nextEventId = nextId;
                        }
                    }
                }

                final TextView tvHeader = headerLabel;
                final AbsListView listView = view;
                ViewHolder currentViewHolder = null;
                final int childCount = listView.getChildCount();
                View nextView = null;

                ViewHolder nextViewHolder = null;
                // Finds, among the rows on screen, the holders whose stored id matches those two
                // cursor ids.
                for(int i=0; i<childCount; i++)
                {
                    final View viewList = listView.getChildAt(i);
                    ViewHolder rowHolder = (ViewHolder) viewList.getTag();
                    final long eventId = rowHolder.id;
                    if(currentEventId == eventId)
                    {
                        currentViewHolder = rowHolder;
                    }
                    if(nextEventId == eventId)
                    {
                        nextViewHolder = rowHolder;
                        nextView = viewList;
                    }
                }

                if(currentViewHolder != null)
                {
                    tvHeader.setText(currentViewHolder.dateRange);
                    tvHeader.setVisibility(View.VISIBLE);
                    switch(currentViewHolder.weekDay)
                    {
                        case Time.SUNDAY:
                            tvHeader.setTextColor(Color.RED);
                            break;
                        case Time.SATURDAY:
                            tvHeader.setTextColor(Color.BLUE);
                            break;
                        default:
                            tvHeader.setTextColor(Color.BLACK);
                            break;
                    }
                }
                else
                {
                    tvHeader.setVisibility(View.GONE);
                }
                // The Julian day is updated only when the first visible row was read.
                if(julianDay >= 0)
                {
                    time.setJulianDay(julianDay);
                }
                final ViewGroup.LayoutParams params = tvHeader.getLayoutParams();
                // The cast requires tvHeader's parent to be a RelativeLayout.
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)params;
                // The margin resets to 0 on every scroll, so an earlier push does not persist.
                layoutParams.topMargin = 0;
                // Push the sticky header up as the next date row reaches it
                if((nextViewHolder != null) && (nextViewHolder.dateView.getVisibility() == View.VISIBLE))
                {
                    final int headerHeight = tvHeader.getHeight();
                    final int nextTop = nextView.getTop();
                    if(nextTop < headerHeight)
                    {
                        // Example: with a 48 px header and the next date row's top at 30 px, the
                        // margin becomes -18 and the header moves 18 px up. Once that top reaches
                        // 48 the margin stays 0.
                        final int topMarginValue = nextTop - headerHeight;
                        layoutParams.topMargin = topMarginValue;
                    }
                }
                tvHeader.requestLayout();
            }

            @Override
            public final void onScrollStateChanged(final AbsListView view, int scrollState)
            {
            }
        };
        listView.setOnScrollListener(listener);

        // Each edit starts a new SearchTask on the full text; earlier tasks are not cancelled
        // here.
        final TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public final void afterTextChanged(Editable text)
            {
                final CharSequence searchText = text.toString();
                if(queueSearches)
                {
                    if(pendingQueries == null)
                    {
                        pendingQueries = new Stack<String>();
                    }
                    final String textString = searchText.toString();
                    pendingQueries.push(textString);
                    return;
                }
                String etSearchText = searchText.toString();
                SearchTask searchTask = new SearchTask(SearchActivity.this);
                searchTask.execute(new String[]{etSearchText});
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after)
            { }

            @Override
            public final void onTextChanged(CharSequence s, int start, int count, int after)
            { }
        };
        etSearch.addTextChangedListener(textWatcher);

        etSearch.setTypeface(primaryTypeface);

        final AdapterView.OnItemClickListener eventClickListener = new OnItemClickListener()
        {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                ViewHolder viewHolder = (ViewHolder)view.getTag();
                ListView listView = (ListView)parent;
                // getItemAtPosition returns the adapter's cursor, and moving it to pos makes the
                // reads below come from the clicked row.
                Cursor cursor = (Cursor)listView.getItemAtPosition(pos);
                if(cursor.moveToPosition(pos))
                {
                    final long eventId = cursor.getLong(1);
                    final long startTime = cursor.getLong(4);
                    final long calendarId = cursor.getLong(11);
                    // tapType is set by TapGestureListener during the same touch. A double tap on
                    // an event whose calendar access level is 500 (contributor) or more opens EditorActivity:
                    // type "1" opens the event view, "2" opens the event by id, and anything else
                    // edits this instance at its start time. Every other tap goes to openEventWithId,
                    // once the double-tap time has passed without a second tap, because the first
                    // tap of a double tap also arrives here.
                    if(tapType != 2)
                    {
                        Runnable openEvent = new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                if(tapType != 2)
                                {
                                    CalendarHelper.openEventWithId(SearchActivity.this, RefillsApplication.activityClassNames[3], startTime, eventId);
                                }
                            }
                        };
                        // The runnable rereads tapType when it runs, and that recheck is what
                        // drops the first tap of a double tap.
                        listView.postDelayed(openEvent, ViewConfiguration.getDoubleTapTimeout());
                    }
                    else
                    {
                        final long accessLevel = AppSettings.getInstance(SearchActivity.this).getCalendarAccessLevel(calendarId);
                        if(accessLevel < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)
                        {
                            final String option = RefillsApplication.activityClassNames[3];
                            CalendarHelper.openEventWithId(SearchActivity.this, option, startTime, eventId);
                        }
                        else
                        {
                            // eventType is "0" unless ColorLookupTask has finished for this row,
                            // so a lookup still running leads to the edit-at-start-time path.
                            final String eventType = viewHolder.eventType;
                            final boolean isEventView = TextUtils.equals("1", eventType);
                            if(isEventView)
                            {
                                EditorActivity.launchEventView(SearchActivity.this, eventId);
                            }
                            else
                            {
                                boolean isEventEditor = TextUtils.equals("2", eventType);
                                if(isEventEditor)
                                {
                                    EditorActivity.launchEventById(SearchActivity.this, eventId);
                                }
                                else
                                {
                                    EditorActivity.launchEditEventAt(SearchActivity.this, eventId, startTime);
                                }
                            }
                        }
                    }
                }
            }
        };
        listView.setOnItemClickListener(eventClickListener);
        // Created last in onCreate; dispatchTouchEvent uses it for every touch from then on.
        gestureDetector = new GestureDetector(this, new TapGestureListener());
    }




    /**
     * Closes the result cursor once the activity is destroyed; a cursor that is already closed is
     * left alone.
     */
    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        Cursor cursor = resultCursor;
        if(cursor != null)
        {
            if(!cursor.isClosed())
            {
                cursor.close();
            }
        }
    }

    /**
     * Only a positive event time moves the screen's day. Unlike onCreate there is no fallback to
     * now, and no new search starts.
     */
    @Override
    public final void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        long ms = CalendarHelper.getEventTime(intent);
        if(ms > 0)
        {
            time.set(ms);
        }
    }

    /**
     * Runs on every return to the screen, including right after onCreate. It clears queueSearches
     * and searches the box's current text, which may be empty.
     */
    @Override
    public final void onResume()
    {
        super.onResume();
        queueSearches = false;
        final EditText editText = searchInput;
        final Editable editable = editText.getText();
        final String etSearchString = editable.toString();
        SearchTask searchTask = new SearchTask(SearchActivity.this);
        final String[] searchStrings = new String[1];
        searchStrings[0] = etSearchString;
        searchTask.execute(searchStrings);
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        // Reports to the application that this activity has started.
        RefillsApplication app = (RefillsApplication)getApplication();
        app.notifyActivityStarted(this);
    }

    /**
     * Example: surround("%", "tea", "%") gives "%tea%".
     */
    private static final String surround(String prefix, final String text, final String suffix)
    {
        return (new StringBuilder()).append(prefix).append(text).append(suffix).toString();
    }

    /**
     * Records the kind of the latest tap in tapType without consuming the event. On a double tap,
     * onSingleTapUp sets 1 on the first release and onDoubleTap sets 2 on the second press, before
     * the list handles the second tap's click.
     */
    public final class TapGestureListener extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener
    {
        @Override
        public final boolean onDoubleTap(MotionEvent e)
        {
            tapType = 2;
            return false;
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent e)
        {
            tapType = 1;
            return false;
        }
    }
}
