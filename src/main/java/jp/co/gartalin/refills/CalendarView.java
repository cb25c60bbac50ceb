package jp.co.gartalin.refills;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import app.ui.CalendarActivity;
import app.ui.CalendarRefreshTask;
import app.ui.RefTime;
import jp.co.gartalin.refills.provider.ExtendedDateProperties;

/**
 * One page of the old calendar screens (DayView 0, WeekView 1, MonthGridView 2). It holds the
 * page's time, the shared header views and the theme, routes gestures to the hooks below, and
 * runs the page refresh: bind the views for the time (resetViews), take the events from the
 * activity's cache (loadCachedEvents) or load them in the background (reloadEvents), then lay
 * them out (layoutEvents), restore the focus and prefetch the neighbouring pages.
 */
public abstract class CalendarView extends FrameLayout {

    public Activity activity;

    /**
     * The hosting CalendarActivity, or null when the page is shown elsewhere.
     */
    public CalendarActivity calendarActivity;

    public AppSettings settings;

    public ThemeLoader designs;

    public Resources resources;

    public Typeface primaryTypeface;

    public Typeface secondaryTypeface;

    /**
     * Reports to the gesture hooks below. The pages feed it from their touch listeners.
     */
    public GestureDetector gestureDetector;

    /**
     * Touch-down point, taken by onDown and compared by onScroll.
     */
    public int touchX = -1;

    public int touchY = -1;

    /**
     * While true, MonthGridView does not pass touches to the gesture detector.
     */
    public boolean touchConsumed = false;

    /**
     * Scratch time of the page's own calculations.
     */
    public final RefTime tempTime = new RefTime();

    /**
     * Header views of the page layout: month number, month name and year, and for a week that
     * spans two months the slash, the second month number and the second month name.
     */
    public TextView monthView;

    public TextView monthNameView;

    public TextView yearView;

    public TextView slashView;

    public TextView month2View;

    public TextView monthName2View;

    /**
     * True while a background load runs.
     */
    public boolean busy = false;

    /**
     * True while the page switch animation runs; a load that ends meanwhile sets updatePending
     * and the layout waits for the end of the animation.
     */
    public boolean animating = false;

    public boolean updatePending = false;

    private final RefTime time = new RefTime();

    private final int viewId;

    public CalendarView(Activity activity, int viewId) {
        super(activity);

        this.activity = activity;
        this.viewId = viewId;

        if (activity instanceof CalendarActivity) {
            this.calendarActivity = (CalendarActivity)activity;
        }

        this.settings = AppSettings.getInstance(activity);
        this.designs = ThemeLoader.getInstance(activity.getApplicationContext());
        this.resources = activity.getResources();
        this.primaryTypeface = settings.getPrimaryTypeface();
        this.secondaryTypeface = settings.getSecondaryTypeface();

        this.gestureDetector = new GestureDetector(activity, new GestureListener());
    }

    /**
     * Looks up the header views; called right after the page layout is added.
     */
    public void initHeaderViews() {
        monthView = (TextView)findViewById(R.id.calendar_month);
        monthNameView = (TextView)findViewById(R.id.calendar_month_name);
        yearView = (TextView)findViewById(R.id.calendar_year);
        slashView = (TextView)findViewById(R.id.calendar_slash);
        month2View = (TextView)findViewById(R.id.calendar_month2);
        monthName2View = (TextView)findViewById(R.id.calendar_month_name2);
    }

    /**
     * 0 for a day page, 1 for a week page, 2 for a month page.
     */
    public final int getViewId() {
        return viewId;
    }

    public final RefTime getTime() {
        return time;
    }

    /**
     * Moves the page to the time. The hosting activity's current time follows, so the date
     * selected on the page is the one the activity works with.
     */
    public void setTime(RefTime t) {
        time.copyFrom(t);

        if (calendarActivity != null) {
            calendarActivity.currentTime.copyFrom(t);
        }
    }

    /**
     * Shows the page at the time.
     */
    public void showTime(RefTime t) {
        setTime(t);
        refreshView();
    }

    /**
     * Binds the views for the page's time, then shows the cached events at once or loads them in
     * the background.
     */
    public void refreshView() {
        resetViews();

        if (loadCachedEvents()) {
            runPendingUpdate();
        } else {
            reload();
        }
    }

    /**
     * Loads the events again in the background; the layout follows when the load is done.
     */
    public void reload() {
        new CalendarRefreshTask(this, 1, true).execute();
    }

    /**
     * Lays out the loaded events.
     */
    public void runPendingUpdate() {
        layoutEvents();
        restoreFocus();
        prefetchNeighborDays();
    }

    /**
     * Takes the theme; the pages style their views from it.
     */
    public void applyStyle(ThemeLoader designs) {
        this.designs = designs;
    }

    // hooks of the pages

    public boolean handleKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean onDown(MotionEvent event) {
        return false;
    }

    public boolean onScroll(MotionEvent event) {
        return false;
    }

    public void onFlingCancel() {
    }

    public void onLongPress() {
    }

    public boolean onSingleTapUp() {
        return false;
    }

    public boolean onSingleTapConfirmed() {
        return false;
    }

    public boolean onDoubleTap() {
        return false;
    }

    /**
     * Takes the page's events from the activity's cache; false when they must be loaded.
     */
    public boolean loadCachedEvents() {
        return false;
    }

    /**
     * Loads the page's events; runs in the background. 0 is success.
     */
    public int reloadEvents() {
        return 0;
    }

    public void resetViews() {
    }

    public void layoutEvents() {
    }

    public void restoreFocus() {
    }

    public void prefetchNeighborDays() {
    }

    /**
     * Places the view at the rect of its AbsoluteLayout parent.
     */
    public static void placeView(Rect rect, View view) {
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(rect.width(), rect.height(), rect.left, rect.top));
    }

    /**
     * Places the label at the design's rect and applies its alignment, size, style and colour
     * with the given typeface.
     */
    public static void applyTextStyle(TextView view, ThemeLoader.LabelDesign design, Typeface typeface) {
        placeView(design.rect, view);
        view.setGravity(design.align);
        view.setTextSize(design.fontSizeUnit, design.fontSize);
        view.setTypeface(typeface, design.typeStyle);
        view.setTextColor(design.color);
    }

    /**
     * Applies the day cell's text size, style and colour with the given typeface.
     */
    public static void applyCellDesign(TextView view, ThemeLoader.DayCellDesign design, Typeface typeface) {
        view.setTextSize(design.fontSizeUnit, design.fontSize);
        view.setTypeface(typeface, design.typeStyle);
        view.setTextColor(design.fontColor);
    }

    /**
     * Instances of the calendars overlapping begin..end, with the given columns.
     */
    public final Cursor queryInstances(long begin, long end, ArrayList<Long> calendarIds, String[] projection) {
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);

        StringBuilder selection = new StringBuilder("calendar_id IN (");
        String[] selectionArgs = new String[calendarIds.size()];
        for (int i = 0; i < selectionArgs.length; i ++) {
            selection.append(i == 0 ? "?" : ",?");
            selectionArgs[i] = String.valueOf(calendarIds.get(i));
        }
        selection.append(") AND deleted = 0");

        return getContext().getContentResolver().query(builder.build(), projection, selection.toString(), selectionArgs, null);
    }

    /**
     * The colour type stored for each day of from..to (yyyymmdd, both included), keyed by
     * yyyymmdd: 1 weekday colour, 2 Saturday colour, 3 Sunday colour. Days without one are left
     * out.
     */
    public final HashMap<Integer, Integer> getHolidays(int from, int to) {
        HashMap<Integer, Integer> types = new HashMap<Integer, Integer>();

        RefTime t = new RefTime();
        t.setFromDateInt(from);
        int fromJulianDay = t.getJulianDay();
        t.setFromDateInt(to);
        int toJulianDay = t.getJulianDay();

        Uri.Builder builder = ExtendedDateProperties.RANGE_URI.buildUpon();
        ContentUris.appendId(builder, fromJulianDay);
        ContentUris.appendId(builder, toJulianDay);

        Cursor cursor = getContext().getContentResolver().query(builder.build(), ExtendedDateProperties.PROJECTION,
                "name = ? ", new String[] { ExtendedDateProperties.Names.COLOR_TYPE.name() }, null);
        if (cursor != null) {
            Time day = new Time();
            while (cursor.moveToNext()) {
                // Column 1 is the julian day and column 3 the colour type.
                day.setJulianDay(cursor.getInt(1));
                types.put(day.year * 10000 + (day.month + 1) * 100 + day.monthDay, cursor.getInt(3));
            }
            cursor.close();
        }

        return types;
    }

    /**
     * The colour type stored for the day (yyyymmdd), 0 when none.
     */
    public final int getHolidayType(int date) {
        Integer type = getHolidays(date, date).get(date);

        return type == null ? 0 : type;
    }

    /**
     * Stores the colour type of the day (yyyymmdd): 1 to 3 set it, 0 clears it.
     */
    public final void setRepeatOption(int date, int type) {
        RefTime t = new RefTime();
        t.setFromDateInt(date);
        String julianDay = String.valueOf(t.getJulianDay());

        Uri uri = ExtendedDateProperties.CONTENT_URI;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Both rows of the day go first, so a day keeps at most one colour.
        for (ExtendedDateProperties.Names name : ExtendedDateProperties.Names.values()) {
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection("julian_day = ? AND name = ? ", new String[] { julianDay, name.name() })
                    .build());
        }

        if (1 <= type && type <= 3) {
            operations.add(ContentProviderOperation.newInsert(uri)
                    .withValue("julian_day", t.getJulianDay())
                    .withValue("name", ExtendedDateProperties.Names.COLOR_TYPE.name())
                    .withValue("value", type)
                    .build());
        }

        ContentResolver resolver = getContext().getContentResolver();
        try {
            resolver.applyBatch(uri.getAuthority(), operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the detector's callbacks to the page's hooks.
     */
    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onDown(MotionEvent e) {
            return CalendarView.this.onDown(e);
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return CalendarView.this.onScroll(e2);
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            onFlingCancel();

            return false;
        }

        @Override
        public final void onLongPress(MotionEvent e) {
            CalendarView.this.onLongPress();
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent e) {
            return CalendarView.this.onSingleTapUp();
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            return CalendarView.this.onSingleTapConfirmed();
        }

        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            return CalendarView.this.onDoubleTap();
        }
    }

    /**
     * One entry of a page: a calendar event (1), task (2), photo (3), birthday (4) or a page's
     * own row type. Dates are yyyymmdd and times hhmm. All-day entries are read in UTC, the others
     * in the local zone. An entry without an end (-1) ends at its start; one that ends at
     * midnight ends at 2400 of the day before.
     */
    public class CalendarEvent {

        public int eventType;

        public final long eventId;

        public final String title;

        public final long start;

        public final int startDate;

        public final int startTime;

        public final long end;

        public final int endDate;

        public final int endTime;

        public final boolean allDay;

        public final long calendarId;

        public final int eventColor;

        public final int selfAttendeeStatus;

        public final boolean completedTask;

        public CalendarEvent(int eventType, long eventId, String title, long start, long end, boolean allDay,
                long calendarId, int eventColor, int selfAttendeeStatus, boolean completedTask) {
            this.eventType = eventType;
            this.eventId = eventId;
            this.title = title;
            this.start = start;
            this.allDay = allDay;
            this.calendarId = calendarId;
            this.eventColor = eventColor;
            this.selfAttendeeStatus = selfAttendeeStatus;
            this.completedTask = completedTask;

            if (end < start) {
                end = start;
            }
            this.end = end;

            Time t = allDay ? new Time(Time.TIMEZONE_UTC) : new Time();

            t.set(start);
            this.startDate = t.year * 10000 + (t.month + 1) * 100 + t.monthDay;
            this.startTime = t.hour * 100 + t.minute;

            t.set(end);
            if (start < end && t.hour == 0 && t.minute == 0 && t.second == 0) {
                t.monthDay --;
                t.normalize(true);
                this.endDate = t.year * 10000 + (t.month + 1) * 100 + t.monthDay;
                this.endTime = 2400;
            } else {
                this.endDate = t.year * 10000 + (t.month + 1) * 100 + t.monthDay;
                this.endTime = t.hour * 100 + t.minute;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof CalendarEvent)) {
                return false;
            }
            CalendarEvent other = (CalendarEvent)obj;
            if (outer() != other.outer()) {
                return false;
            }
            return eventType == other.eventType
                    && eventId == other.eventId
                    && (title == null ? other.title == null : title.equals(other.title))
                    && start == other.start
                    && end == other.end
                    && allDay == other.allDay
                    && calendarId == other.calendarId
                    && eventColor == other.eventColor
                    && selfAttendeeStatus == other.selfAttendeeStatus
                    && completedTask == other.completedTask;
        }

        @Override
        public int hashCode() {
            int result = 31 + eventType;
            result = 31 * result + (int)(eventId ^ (eventId >>> 32));
            result = 31 * result + (title == null ? 0 : title.hashCode());
            result = 31 * result + (int)(start ^ (start >>> 32));
            result = 31 * result + (int)(end ^ (end >>> 32));
            result = 31 * result + (allDay ? 1231 : 1237);
            result = 31 * result + (int)(calendarId ^ (calendarId >>> 32));
            result = 31 * result + eventColor;
            result = 31 * result + selfAttendeeStatus;
            result = 31 * result + (completedTask ? 1231 : 1237);
            return result;
        }

        private CalendarView outer() {
            return CalendarView.this;
        }
    }

    /**
     * Order of one day's list: all-day entries first, then by start, type (events before tasks),
     * open tasks before done ones, the longer entry first, and by calendar and id.
     */
    public class EventBase implements Comparator<CalendarEvent> {

        @Override
        public int compare(CalendarEvent a, CalendarEvent b) {
            if (a.allDay != b.allDay) {
                return a.allDay ? -1 : 1;
            }
            if (a.startDate != b.startDate) {
                return Integer.compare(a.startDate, b.startDate);
            }
            return compareFromStartTime(a, b);
        }
    }

    /**
     * Order of the loaded entries: by start day first, then all-day entries first, and the rest
     * as in EventBase. Multi-day entries so come before the shorter ones of their first day.
     */
    public class EventSorterBase implements Comparator<CalendarEvent> {

        @Override
        public int compare(CalendarEvent a, CalendarEvent b) {
            if (a.startDate != b.startDate) {
                return Integer.compare(a.startDate, b.startDate);
            }
            if (a.allDay != b.allDay) {
                return a.allDay ? -1 : 1;
            }
            return compareFromStartTime(a, b);
        }
    }

    private static int compareFromStartTime(CalendarEvent a, CalendarEvent b) {
        if (a.startTime != b.startTime) {
            return Integer.compare(a.startTime, b.startTime);
        }
        if (a.eventType != b.eventType) {
            return Integer.compare(a.eventType, b.eventType);
        }
        if (a.completedTask != b.completedTask) {
            return a.completedTask ? 1 : -1;
        }
        if (a.endDate != b.endDate) {
            return Integer.compare(b.endDate, a.endDate);
        }
        if (a.endTime != b.endTime) {
            return Integer.compare(b.endTime, a.endTime);
        }
        if (a.calendarId != b.calendarId) {
            return Long.compare(a.calendarId, b.calendarId);
        }
        return Long.compare(a.eventId, b.eventId);
    }
}
