/*
 * Draws one month as a 6x7 grid of day cells and turns calendar instances, tasks, photos and
 * birthdays into stacked labels in those cells. queryEvents gathers every item for the 42 days
 * shown, sorts it, and indexEvents packs each item into a numbered line per day. The result is
 * kept per month in MonthActivity.cache as a soft reference, which loadCachedEvents and
 * prefetchNeighborDays also use, with access locked on the activity. resetViews sets monthIndex,
 * the header, the day numbers and the colours, and hides every reused label view; layoutEvents
 * then places labels, task stamps, photo markers and overflow badges from eventsByDay. Key and
 * gesture callbacks share focusedView, pressedView, tempTime and the parent's swipeState, and
 * either move the selection here or hand a new date and viewMode to CalendarActivity.transitionTo.
 */
package jp.co.gartalin.refills;

import logging.Logger;
import app.ui.CalendarActivity;
import app.ui.CalendarHelper;
import app.ui.GoogleTaskStore;
import app.ui.RefTime;
import app.ui.RefillsTaskStore;
import app.ui.Task2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.birthday.BirthdayLoader;

/**
 * Month calendar with a 6x7 grid of day cells, each showing event labels.
 */
public final class MonthGridView extends CalendarView {
    /**
     * Column boundaries in grid pixels, eight for seven columns, so column c spans columnEdges[c]
     * to columnEdges[c + 1]; applyStyle fills them by splitting the theme's eventRect evenly.
     */
    public final int[] columnEdges = new int[8];
    /**
     * Row boundaries, seven for six week rows, filled the same way as columnEdges.
     */
    public final int[] rowEdges = new int[7];
    /**
     * Shown month as produced by RefTime.toYearMonthInt. resetViews sets it from the selected
     * time, and layoutEvents, setSelectionFromView, restoreFocus and loadCachedEvents read it;
     * resetViews compares its last two digits with the 1-based month.
     */
    public int monthIndex = 0;
    /**
     * Week start day copied from settings on each layoutEvents; the other methods read settings
     * directly.
     */
    public int weekStart;

    public AbsoluteLayout grid = null;
    /**
     * Weekday header labels, index 0 being the first column; resetViews maps column i to weekday
     * (weekStart + i) % 7.
     */
    public final TextView[] weekdayViews = new TextView[7];
    /**
     * Per-cell arrays of 42, indexed row * 7 + column counted from the week start, so index 8 is
     * row 1, column 1.
     */
    public final FocusView[] cellFocusViews = new FocusView[42];
    /**
     * Horizontal row in each cell holding, left to right, the day number, the holiday title and a
     * right-hand label.
     */
    public final LinearLayout[] cellRows = new LinearLayout[42];
    public final TextView[] dayLabels = new TextView[42];
    public final TextView[] titleLabels = new TextView[42];
    public final TextView[] timeLabels = new TextView[42];
    /**
     * Focus target used when restoreFocus sees viewMode 0; applyStyle places it at an empty rect.
     */
    public FocusView todayFocus = null;

    /**
     * Reused views for layoutEvents, keyed by cellKey (row * 10 + column). imageMarkers and
     * countBadges hold one view per cell, while barViews and titleViews hold a map from line
     * number to view. All four start null and are created on the first layoutEvents.
     */
    public HashMap imageMarkers = null;
    public HashMap countBadges = null;
    public HashMap barViews = null;
    public HashMap titleViews = null;
    /**
     * Invisible label styled like an event title; its measured height is the line height that
     * layoutEvents uses to stack event labels.
     */
    public TextView sizeProbe = null;

    /**
     * Event title text size, taken from settings on each layoutEvents.
     */
    public float cellTextSize = 0;
    /**
     * View under the latest touch: a cell's FocusView when FocusTouchListener saw it, or this view
     * itself when onTouchEvent did. Gesture callbacks act only when it is a FocusView.
     */
    public View focusedView = null;
    /**
     * Cell recorded by the last onDown; onSingleTapConfirmed acts only when focusedView is still
     * that same cell.
     */
    public View pressedView = null;
    /**
     * Set on onDown and cleared by the tap, scroll and fling callbacks, so onLongPress acts only
     * for a press that triggered nothing else.
     */
    public boolean longPressEnabled = false;

    /**
     * Items for the shown 42 days: date int, then line number, then entry. Line -1 holds a day's
     * photo, and lines from 0 up hold stacked labels; a multi-day event keeps the same line on
     * each day it covers.
     */
    public Map<Integer, Map<Integer, EventEntry>> eventsByDay = null;

    public MonthGridView(Activity activity) {
        super(activity, 2);

        this.activity = activity;

        View child = LayoutInflater.from(activity).inflate(R.layout.calendar_grid, null);
        addView(child);

        super.initHeaderViews();

        grid = (AbsoluteLayout)findViewById(R.id.cellgrid);

        todayFocus = new FocusView(this.activity);

        sizeProbe = new TextView(this.activity);

        // Grid children are drawn in the order they are added. The cell focus backgrounds added
        // below therefore sit under their cell rows, and the labels, stamps and badges that
        // layoutEvents adds later sit on top.
        grid.addView(todayFocus);
        grid.addView(sizeProbe);

        for (int i = 0; i < 7; i ++) {
            weekdayViews[i] = new TextView(this.activity);

            grid.addView(weekdayViews[i]);
        }

        // Creates the 42 cells. Each cell's FocusView and row sit side by side in the grid, and
        // the three labels live inside the row.
        for (int i = 0; i < cellFocusViews.length; i ++) {
            cellFocusViews[i] = new FocusView(this.activity);
            cellRows[i] = new LinearLayout(this.activity);
            dayLabels[i] = new TextView(this.activity);
            titleLabels[i] = new TextView(this.activity);
            timeLabels[i] = new TextView(this.activity);

            grid.addView(cellFocusViews[i]);
            grid.addView(cellRows[i]);

            cellRows[i].addView(dayLabels[i]);
            cellRows[i].addView(titleLabels[i]);
            cellRows[i].addView(timeLabels[i]);
        }

        todayFocus.setFocusable(true);
        todayFocus.setFocusableInTouchMode(true);

        // Each cell takes focus and clicks and sends its touches through a FocusTouchListener,
        // which records the cell in focusedView before gestures are detected.
        for (int i = 0; i < cellFocusViews.length; i ++) {
            cellFocusViews[i].setFocusable(true);
            cellFocusViews[i].setFocusableInTouchMode(true);
            cellFocusViews[i].setClickable(true);
            cellFocusViews[i].setOnTouchListener(new FocusTouchListener(cellFocusViews[i]));
        }

        // Styling runs last because it positions and styles every view created above.
        applyStyle(designs);
    }

    /**
     * Cell index i is day i counted from the first day of the week that holds the first of
     * monthIndex's month. With the week starting on Sunday and the first on a Wednesday, cell 0 is
     * that Sunday and cell 3 is the first. Uses tempTime, which is shared with handleKeyEvent and
     * onScroll.
     */
    private void setSelectionFromView(View v) {
        int ws = settings.getWeekStartDay();

        RefTime t = tempTime;
        t.setFromYearMonthInt(monthIndex);
        t.setWeekStart(ws);
        t.moveToWeekStart();

        for (int i = 0; i < cellFocusViews.length; i ++) {
            // A view that is not a cell leaves the selection unchanged, but viewMode is still
            // switched below.
            if (v == cellFocusViews[i]) {
                t.addDays(i);
                setTime(t);
                break;
            }
        }

        // viewMode 3 makes restoreFocus put focus back on the cell of the selected day.
        if (calendarActivity != null) {
            calendarActivity.viewMode = 3;
        }
    }

    /**
     * Installed on every cell so that the gesture callbacks can tell which cell was touched by
     * reading focusedView.
     */
    public final class FocusTouchListener implements OnTouchListener {
        public final FocusView focusView;

        public FocusTouchListener(FocusView focusView) {
            super();
            this.focusView = focusView;
        }

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            // Set before the touchConsumed check, so the cell is recorded even when the gesture
            // detector is skipped.
            focusedView = focusView;

            if (touchConsumed) {
                return true;
            }

            gestureDetector.onTouchEvent(event);

            // Always true, so the cell keeps receiving the rest of the touch sequence.
            return true;
        }

    }

    /**
     * One item in eventsByDay. queryEvents uses type 1 for calendar instances, 2 for tasks, 3 for
     * photos and 4 for birthdays.
     */
    public final class EventEntry extends CalendarEvent {

        public EventEntry(
            CalendarView calendarView,
            int type,
            long id,
            String title,
            long startLong,
            long endLong,
            boolean allDay,
            long calendarId,
            int color,
            int status,
            boolean completed
        ) {
            // The qualified super call means CalendarEvent is an inner class of CalendarView, so
            // each entry is bound to the calendarView passed in.
            calendarView.super(type, id, title, startLong, endLong, allDay, calendarId, color, status, completed);
        }

    }

    /**
     * Adds nothing to EventSorterBase; queryEvents uses it to order items before indexEvents gives
     * them lines.
     */
    public final class EventComparator extends EventSorterBase {
    }

    public static void indexEvents(TreeMap<Integer, Map<Integer, EventEntry>> map, ArrayList<EventEntry> arrayList) {
        Map<Integer, EventEntry> lineMap = null;

        for (EventEntry e : arrayList) {
            int sday = e.startDate;

            if (map.containsKey(sday)) {
                lineMap = map.get(sday);
            } else {
                lineMap = new TreeMap<Integer, EventEntry>();
                map.put(sday, lineMap);
            }

            // images are kept apart from the event lines
            if (e.eventType == 3) {
                // Line -1 holds one photo per day, so a later photo on the same day replaces the
                // earlier one. Photos take no part in the line search below.
                lineMap.put(-1, e);

                continue;
            }

            int line = 0;

            // Only the start day is searched for a free line.
            while (lineMap.containsKey(line)) {
                line ++;
            }

            lineMap.put(line, e);

            int eday = e.endDate;

            // Entries whose end date is not after their start stay on their start day only.
            if (e.startDate < eday) {

                // Walks day by day from the day after the start and stops once the end date has
                // been written; the do-while needs startDate < eday so that the end is reached.
                RefTime t = new RefTime();
                t.setFromDateInt(e.startDate);

                do {
                    t.addDays(1);

                    int doy = t.toDateInt();

                    if (map.containsKey(doy)) {
                        lineMap = map.get(doy);
                    } else {
                        lineMap = new TreeMap<Integer, EventEntry>();
                        map.put(doy, lineMap);
                    }

                    lineMap.put(line, e);

                } while (t.toDateInt() != eday);
            }

        }
    }

    /**
     * Moves focus by delta cells (1 for a day, 7 for a week) and selects the new cell. It returns
     * false when the target index falls outside 0 to 41, or when the cell refuses focus, as cells
     * outside the shown month do after resetViews; handleKeyEvent then changes the date instead.
     * Example: index 3 with delta -7 gives -4 and returns false.
     */
    public final boolean moveFocus(int current, int delta) {
        int newIdx = current + delta;
        if (newIdx >= 0 && newIdx < cellFocusViews.length) {
            cellFocusViews[newIdx].requestFocus();
            if (cellFocusViews[newIdx].isFocused()) {
                setSelectionFromView(cellFocusViews[newIdx]);
                return true;
            }
        }
        return false;
    }

    /**
     * Focuses and selects the first cell that accepts focus, which after resetViews is the first
     * day of the shown month.
     */
    public final void focusFirstCell() {
        for (int i = 0; i < cellFocusViews.length; i++) {
            cellFocusViews[i].requestFocus();
            if (cellFocusViews[i].isFocused()) {
                setSelectionFromView(cellFocusViews[i]);
                break;
            }
        }
    }

    /**
     * Same as focusFirstCell but scanning from the end, so it lands on the month's last day.
     */
    public final void focusLastCell() {
        for (int i = cellFocusViews.length - 1; i >= 0; i--) {
            cellFocusViews[i].requestFocus();
            if (cellFocusViews[i].isFocused()) {
                setSelectionFromView(cellFocusViews[i]);
                break;
            }
        }
    }

    // key actions

    @Override
    public final boolean handleKeyEvent(KeyEvent event) {
        boolean res = false;

        // Arrow key downs are consumed here; all actions happen on the key up below.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                res = true;

                break;
            }
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            // -1 means no cell has focus, for instance while todayFocus holds it.
            int focusIndex = -1;
            for (int i = 0; i < cellFocusViews.length; i++) {
                if (cellFocusViews[i].isFocused()) {
                    focusIndex = i;
                    break;
                }
            }

            int key = event.getKeyCode();

            // Search opens the activity at index 6 of activityClassNames at the selected time,
            // whether or not a cell is focused.
            if (key == KeyEvent.KEYCODE_SEARCH) {
                String className = RefillsApplication.activityClassNames[6];
                CalendarHelper.openEvent(activity, className, getTime().toMillis());

                return true;
            }

            final CalendarActivity parent = calendarActivity;
            // tempTime is shared with setSelectionFromView and onScroll, so each branch copies a
            // fresh value into it before use.
            final RefTime t = tempTime;

            switch (key) {
            // Up moves one week back. With no focused cell it focuses the month's last day. When
            // the cell above is outside the grid or the month, the selection moves 7 days back
            // through the parent in day-focus mode (viewMode 3), paging backward.
            case KeyEvent.KEYCODE_DPAD_UP: {
                if (focusIndex == -1) {
                    focusLastCell();
                } else if (!moveFocus(focusIndex, -7) && parent != null) {
                    t.copyFrom(getTime());
                    t.addDays(-7);
                    parent.viewMode = 3;
                    parent.transitionTo(t, false, false);
                }

                return true;
            }
            // Down mirrors Up: it focuses the first day when nothing is focused, and otherwise
            // moves 7 days forward with transitionTo told to page forward.
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (focusIndex == -1) {
                    focusFirstCell();
                } else if (!moveFocus(focusIndex, 7) && parent != null) {
                    t.copyFrom(getTime());
                    t.addDays(7);
                    parent.viewMode = 3;
                    parent.transitionTo(t, true, false);
                }

                return true;
            }
            // Left with no focused cell goes to the previous month with viewMode 0, so
            // restoreFocus then focuses todayFocus. With a focused cell it steps one day back and
            // pages only when that day has no focusable cell here.
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (parent != null) {
                    if (focusIndex == -1) {
                        t.copyFrom(parent.currentTime);
                        t.previousDay();
                        t.addMonths(-1);
                        parent.viewMode = 0;
                        parent.transitionTo(t, false, false);
                    } else if (!moveFocus(focusIndex, -1)) {
                        t.copyFrom(getTime());
                        t.addDays(-1);
                        parent.viewMode = 3;
                        parent.transitionTo(t, false, false);
                    }
                }

                return true;
            }
            // Right mirrors Left, going one month or one day forward.
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (parent != null) {
                    if (focusIndex == -1) {
                        t.copyFrom(parent.currentTime);
                        t.previousDay();
                        t.addMonths(1);
                        parent.viewMode = 0;
                        parent.transitionTo(t, true, false);
                    } else if (!moveFocus(focusIndex, 1)) {
                        t.copyFrom(getTime());
                        t.addDays(1);
                        parent.viewMode = 3;
                        parent.transitionTo(t, true, false);
                    }
                }

                return true;
            }
            // Centre on a focused cell opens the activity at index 0 of activityClassNames for the
            // selected day; without a focused cell the key is swallowed.
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                if (focusIndex == -1) {
                    return true;
                }

                String className = RefillsApplication.activityClassNames[0];
                CalendarHelper.openEvent(activity, className, getTime().toMillis());

                return true;
            }
            // Other key ups are not handled.
            default:
                return false;
            }
        }

        // Arrow key downs return true; every other key down or action returns false.
        return res;
    }

    // gesture actions

    @Override
    public final boolean onSingleTapConfirmed() {
        longPressEnabled = false;

        if (focusedView instanceof FocusView) {
            // Acts only when the cell recorded at onDown is still focusedView.
            if (pressedView == focusedView) {
                focusedView.requestFocus();

                setSelectionFromView(focusedView);

                // Opens the day only for years in this range; the selection is still made for
                // other years.
                if (1970 <= getTime().time.year && getTime().time.year <= 2036) {
                    String className = RefillsApplication.activityClassNames[0];
                    CalendarHelper.openEvent(activity, className, getTime().toMillis());
                }
            }
        }

        return true;
    }

    @Override
    public final boolean onDown(MotionEvent e) {

        // Arms the long press; later tap, scroll and fling callbacks disarm it.
        longPressEnabled = true;

        // A touch on the grid background, where onTouchEvent sets focusedView to this view, clears
        // focusedView so that the tap callbacks ignore it.
        if (focusedView instanceof FocusView) {
            pressedView = focusedView;
        } else {
            focusedView = null;
        }

        // Start of the drag, which onScroll measures from and moves forward after each page
        // change.
        touchX = (int)e.getX();
        touchY = (int)e.getY();

        return false;
    }

    @Override
    public final void onFlingCancel() {
        longPressEnabled = false;
    }

    @Override
    public final void onLongPress() {

        // A long press that comes after a tap, scroll or fling was already disarmed by that
        // callback.
        if (!longPressEnabled) {
            Logger.debug(MonthGridView.class.getName(), "doLongPress mIsLongpressEnabled=%s", longPressEnabled);

            return;
        }

        // A long press on a cell selects that cell first, and nothing happens if the cell will not
        // take focus, as outside the shown month. A long press elsewhere uses the current
        // selection.
        if (focusedView instanceof FocusView) {
            focusedView.requestFocus();

            if (!focusedView.isFocused()) {
                return;
            }

            setSelectionFromView(focusedView);
        }

        RefTime t = getTime();

        // The day's holiday type preselects a repeat option: 1 daily, 2 weekly, 3 monthly, and any
        // other value the date option.
        int selectDay = getHolidayType(t.toDateInt());

        View repeatView = LayoutInflater.from(activity).inflate(R.layout.repeatdialog, null);
        RadioGroup repeatGroup = (RadioGroup)repeatView;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.reminderCaption);
        builder.setView(repeatView);
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = builder.show();

        if (selectDay == 1) {
            repeatGroup.check(R.id.dayReminder);
        } else if (selectDay == 2) {
            repeatGroup.check(R.id.weekReminder);
        } else if (selectDay == 3) {
            repeatGroup.check(R.id.monthReminder);
        } else {
            repeatGroup.check(R.id.dateReminder);
        }

        // The listener is attached after the initial check, so the preselection does not fire it;
        // RepeatOptionListener gets the selected time and the dialog.
        repeatGroup.setOnCheckedChangeListener(new RepeatOptionListener(this, t, dialog));
    }

    /**
     * swipeState tracks one drag. 0 means idle. -1 means the drag was taken as vertical and
     * ignored until release. 1 means paged forward and 2 paged back. onTouchEvent sets it back to
     * 0 on ACTION_UP. This allows at most one page change per direction per drag.
     */
    @Override
    public final boolean onScroll(MotionEvent e2) {

        final CalendarActivity parent = calendarActivity;
        if (parent == null) {
            return false;
        }
        // A drag already judged vertical is ignored until release.
        if (parent.swipeState == -1) {
            return false;
        }

        longPressEnabled = false;

        int touch2X = (int)e2.getX();
        int touch2Y = (int)e2.getY();

        // Distances from the drag start, or from the point of the last page change.
        int dx = Math.abs(touch2X - touchX);
        int dy = Math.abs(touch2Y - touchY);

        // A mainly vertical move at the start of a drag does nothing, and once its vertical
        // distance passes titleHeight the whole drag is locked as vertical.
        if (dx < dy && parent.swipeState == 0) {
            if (parent.titleHeight < dy) {
                parent.swipeState = -1;
            }

            return false;
        }

        // Horizontal moves shorter than titleHeight do nothing. Example: with titleHeight 80, a
        // drag from x 300 to x 150 gives dx 150 and pages, while a drag from 300 to 250 does not.
        if (dx < parent.titleHeight) {
            return false;
        }

        // The start point moves to the current point, so further paging is measured from here.
        int oldTouchX = touchX;

        touchX = touch2X;
        touchY = touch2Y;

        final RefTime t = parent.currentTime;
        final RefTime target = tempTime;
        target.copyFrom(t);
        // target is the current time minus one day, moved a month back or forward below.
        target.previousDay();

        boolean direction = false;

        // A rightward drag shows the previous month and a leftward one the next. swipeState 2 or 1
        // blocks a second page in the same direction during this drag, but a reversal can still
        // page back. Example: the drag from x 300 to 150 moves left, so the next month is shown
        // and swipeState becomes 1.
        if (oldTouchX < touch2X && parent.swipeState != 2) {
            direction = false;
            target.addMonths(-1);
            parent.swipeState = 2;
        } else if (oldTouchX > touch2X && parent.swipeState != 1) {
            direction = true;
            target.addMonths(+1);
            parent.swipeState = 1;
        } else {
            return false;
        }

        // viewMode 0 makes restoreFocus focus todayFocus after the transition.
        parent.viewMode = 0;
        parent.transitionTo(target, direction, false);

        return true;
    }

    @Override
    public final boolean onDoubleTap() {

        longPressEnabled = false;

        if (focusedView instanceof FocusView) {
            focusedView.requestFocus();

            if (!focusedView.isFocused()) {
                setSelectionFromView(focusedView);

                RefTime target = new RefTime();
                target.copyFrom(getTime());

                // direction is true when the selected day's month comes after the shown month, so
                // the transition pages forward.
                boolean direction = (monthIndex < target.toYearMonthInt());

                if (1970 <= target.time.year && target.time.year <= 2036) {
                    final CalendarActivity parent = calendarActivity;
                    if (parent != null) {
                        parent.viewMode = 3;
                        parent.transitionTo(target, direction, false);
                    }
                }

                return true;
            }

            // Opens DayActivity only when the tap action setting is 2.
            if (settings.getMonthTapAction() == 2) {
                CalendarHelper.openEvent(activity, DayActivity.class.getName(), getTime().toMillis());
            }
        }

        return true;
    }

    @Override
    public final boolean onSingleTapUp() {
        longPressEnabled = false;

        if (focusedView instanceof FocusView) {
            // Selects the tapped cell only when it accepts focus; cells outside the month do not,
            // so tapping them leaves the selection alone.
            focusedView.requestFocus();

            if (focusedView.isFocused()) {
                setSelectionFromView(focusedView);
            }
        }

        return true;
    }

    @Override
    public final boolean loadCachedEvents() {
        // Only MonthActivity holds the cache, so other activities always report a miss.
        if (activity instanceof MonthActivity) {
            MonthActivity parent = (MonthActivity)activity;

            int index = monthIndex;

            TreeMap cache = parent.cache;
            // Cleared first, so a miss leaves eventsByDay null rather than holding the previous
            // month.
            eventsByDay = null;

            if (cache != null) {
                SoftReference ref;
                // Locks on the activity like queryEvents, which writes to this cache from worker
                // threads.
                synchronized (this.activity) {
                    ref = (SoftReference)cache.get(index);
                }
                if (ref != null) {
                    // The garbage collector may have cleared the soft reference, which also counts
                    // as a miss.
                    eventsByDay = (Map<Integer, Map<Integer, EventEntry>>)ref.get();
                }
            }

            // true means eventsByDay holds the month's map for layoutEvents; false leaves it null.
            if (eventsByDay != null) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final void applyStyle(ThemeLoader designs) {
        super.applyStyle(designs);

        final ThemeLoader.MonthDesign style = designs.monthDesign;
        final ThemeLoader.MonthDesign current = this.designs.monthDesign;

        // Splits eventRect into seven columns with integer division. Example: left 0 and width 700
        // give edges 0, 100, ..., 700, while width 703 gives 0, 100, 200, 301, 401, 502, 602, 703.
        for (int i = 0; i <= 7; i ++) {
            columnEdges[i] = current.eventRect.left + current.eventRect.width() * i / 7;
        }

        // Splits the height into six rows the same way; a height of 600 gives an edge every 100
        // pixels.
        for (int i = 0; i <= 6; i ++) {
            rowEdges[i] = current.eventRect.top + current.eventRect.height() * i / 6;
        }

        setBackgroundDrawable(null);

        AppSettings settings = this.settings;
        AppSettings.CatalogInfo ci = settings.getCurrentCatalog();

        // Without a custom month image, the catalog's resource background is used. Otherwise the
        // image file is loaded once and kept in the application's drawable cache under its path.
        if (ci.monthImagePath == null) {
            setBackgroundDrawable(resources.getDrawable(ci.lightResId));
        } else {
            RefillsApplication app = (RefillsApplication)activity.getApplication();
            String path = ci.monthImagePath;
            Drawable image = app.getCachedDrawable(path);
            if (image == null) {
                image = Drawable.createFromPath(path);
                app.putCachedDrawable(path, image);
            }
            setBackgroundDrawable(image);
        }

        applyTextStyle(monthView, style.month, primaryTypeface);
        applyTextStyle(monthNameView, style.monthName, primaryTypeface);
        applyTextStyle(yearView, style.year, primaryTypeface);

        for (int i = 0; i < 7; i ++) {
            applyTextStyle(weekdayViews[i], style.weekdays[i], primaryTypeface);

            // These colours set by column index are replaced in resetViews, which colours
            // weekdays from widgetSettings.
            if (i == 0) {
                weekdayViews[i].setTextColor(style.sunColor);
            } else if (i == 6) {
                weekdayViews[i].setTextColor(style.satColor);
            } else {
                weekdayViews[i].setTextColor(style.weekdays[i].color);
            }
        }

        todayFocus.setBackgroundResource(R.drawable.calendar_day);

        // todayFocus gets a zero-size rect, so it can hold focus without showing.
        placeView(new Rect(0, 0, 0, 0), todayFocus);

        // sizeProbe uses the title style and the user's month text size, so its height matches one
        // event label line.
        applyTextStyle(sizeProbe, style.title, secondaryTypeface);
        sizeProbe.setTextSize(settings.getMonthTextSize(style.title.fontSize));
        sizeProbe.setLayoutParams(new AbsoluteLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            0,
            0
        ));
        // INVISIBLE rather than GONE, so the probe is still measured and has a height.
        sizeProbe.setVisibility(View.INVISIBLE);

        int dayPadding = activity.getResources().getDimensionPixelSize(R.dimen.calendar_cell_day_padding);

        // Places each cell at its column and row bounds; cell i is row i / 7 and column i % 7, so
        // cell 9 is row 1, column 2.
        for (int i = 0; i < cellFocusViews.length; i ++) {
            int r = i / 7;
            int c = i % 7;

            Rect rect = new Rect(
                    columnEdges[c],
                    rowEdges[r],
                    columnEdges[c + 1],
                    rowEdges[r + 1]
            );

            placeView(rect, cellFocusViews[i]);
            cellFocusViews[i].setBackgroundResource(R.drawable.calendar_day);

            // Layout cell row, day, title, and time
            cellRows[i].setOrientation(LinearLayout.HORIZONTAL);
            // The row spans the cell width less one pixel and starts at the cell's top-left
            // corner, over the FocusView.
            cellRows[i].setLayoutParams(new AbsoluteLayout.LayoutParams(
                columnEdges[c + 1] - columnEdges[c] - 1,
                LayoutParams.WRAP_CONTENT,
                rect.left,
                rect.top
            ));

            // The day number keeps its natural width and gets left padding.
            applyTextStyle(dayLabels[i], style.day, primaryTypeface);

            dayLabels[i].setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
                           ));
            ((LinearLayout.LayoutParams)dayLabels[i].getLayoutParams()).weight = 0;
            dayLabels[i].setPadding(dayPadding, 0, 0, 0);

            // The holiday title takes weight 1, so it fills the space between the day number and
            // the right-hand label, and it stays on one line.
            placeView(style.holiday.rect, titleLabels[i]);
            titleLabels[i].setGravity(style.holiday.align);
            titleLabels[i].setTextSize(style.holiday.fontSizeUnit, style.holiday.fontSize);
            titleLabels[i].setTypeface(style.holiday.typeface, style.holiday.typeStyle);
            titleLabels[i].setTextColor(style.holiday.color);

            titleLabels[i].setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
                           ));
            ((LinearLayout.LayoutParams)titleLabels[i].getLayoutParams()).weight = 1;
            titleLabels[i].setPadding(0, 0, 0, 0);
            titleLabels[i].setSingleLine();
            titleLabels[i].setText("");

            // The right-hand label uses the holiday style with right padding; resetViews clears
            // its text.
            applyTextStyle(timeLabels[i], style.holiday, primaryTypeface);

            timeLabels[i].setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
                           ));
            ((LinearLayout.LayoutParams)timeLabels[i].getLayoutParams()).weight = 0;
            timeLabels[i].setPadding(0, 0, dayPadding, 0);
            timeLabels[i].setSingleLine();
        }

        if (activity instanceof MonthActivity){
            ImageButton newButton = ((MonthActivity)activity).homeButton;
            placeView(designs.rectAddButton, newButton);
        }

    }

    @Override
    public final int reloadEvents() {
        // Fills eventsByDay from queryEvents, which returns the cached month when one is present;
        // the return value is always 0.
        eventsByDay = queryEvents(monthIndex);

        return 0;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the grid itself marks the background, so the gesture callbacks skip
        // their cell actions.
        focusedView = this;

        // Release ends the drag: swipeState returns to idle and the start point is cleared.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            final CalendarActivity parent = calendarActivity;
            if (parent != null) {
                parent.swipeState = 0;
                touchX = -1;
                touchY = -1;
            }
        }

        if (touchConsumed) {
            return true;
        }

        gestureDetector.onTouchEvent(event);

        return true;
    }

    @Override
    public final void resetViews() {

        if (activity instanceof MonthActivity) {
            ((MonthActivity)activity).headerLayout.setVisibility(View.VISIBLE);
        }

        // Disarms any pending long press.
        longPressEnabled = false;

        final ThemeLoader.MonthDesign style = designs.monthDesign;

        RefTime t = new RefTime();
        // Works on a copy, so the selected time is not moved.
        t.copyFrom(getTime());

        AppSettings settings = this.settings;

        int ws = settings.getWeekStartDay();
        t.setWeekStart(ws);

        monthView.setText(t.getMonthString());
        monthNameView.setText(style.monthNameStrings[t.time.month]);
        yearView.setText(t.formatPattern(style.year.format));

        // The second month header is hidden in this view.
        slashView.setVisibility(View.INVISIBLE);
        month2View.setVisibility(View.INVISIBLE);
        monthName2View.setVisibility(View.INVISIBLE);

        sizeProbe.setTextSize(settings.getMonthTextSize(style.title.fontSize));
        // sizeProbe gets " " so that it has one line of text to measure for layoutEvents.
        sizeProbe.setText(" ");

        HashMap<Integer, Integer> widgetSettings = settings.getWidgetSettings();

        // Column i shows weekday (ws + i) % 7, so with ws 1 column 6 shows weekday 0.
        // widgetSettings maps a weekday to 2 for the Sunday colour, to 1 for the Saturday colour,
        // and to any other value for the column's theme colour.
        for (int i = 0; i < 7; i ++) {
            int weekday = (ws + i) % 7;

            weekdayViews[i].setText(style.weekdayStrings[weekday]);

            switch (widgetSettings.get(weekday)) {
            case 2:
                weekdayViews[i].setTextColor(style.sunColor);

                break;
            case 1:
                weekdayViews[i].setTextColor(style.satColor);

                break;
            default:
                weekdayViews[i].setTextColor(style.weekdays[i].color);

                break;
            }
        }

        // monthIndex is set before t moves back to the week start, so it names the selected day's
        // month, not the month of the first cell.
        monthIndex = t.toYearMonthInt();
        t.moveToWeekStart();

        // Hides every reused label, stamp, marker and badge and drops their backgrounds, so
        // layoutEvents shows only those it needs.
        if (titleViews != null) {
        for (Object key : titleViews.keySet()) {
            Map lines = (Map)titleViews.get(key);
            if (lines == null) {
                continue;
            }
            for (Object line : lines.keySet()) {
                View v = (View)lines.get(line);
                if (v == null) {
                    continue;
                }
                v.setBackgroundDrawable(null);
                v.setVisibility(View.GONE);
            }
        }
        }
        if (barViews != null) {
        for (Object key : barViews.keySet()) {
            Map lines = (Map)barViews.get(key);
            if (lines == null) {
                continue;
            }
            for (Object line : lines.keySet()) {
                View v = (View)lines.get(line);
                if (v == null) {
                    continue;
                }
                v.setBackgroundDrawable(null);
                v.setVisibility(View.GONE);
            }
        }
        }
        if (imageMarkers != null) {
        for (Object key : imageMarkers.keySet()) {
            View v = (View)imageMarkers.get(key);
            if (v == null) {
                continue;
            }
            v.setBackgroundDrawable(null);
            v.setVisibility(View.GONE);
        }
        }
        if (countBadges != null) {
        for (Object key : countBadges.keySet()) {
            View v = (View)countBadges.get(key);
            if (v == null) {
                continue;
            }
            v.setBackgroundDrawable(null);
            v.setVisibility(View.GONE);
        }
        }

        // The holiday range covers the 42 cells, from the first cell's date to 42 days later.
        RefTime range = new RefTime();
        range.setFromDateInt(t.toDateInt());
        int sday = range.toDateInt();
        range.addDays(dayLabels.length);
        int eday = range.toDateInt();

        Map<Integer, Integer> eventMarkers = getHolidays(sday, eday);

        // Fills day numbers from the first cell onward, one day per cell.
        for (int i = 0; i < dayLabels.length; i ++) {
            final int doy = t.toDateInt();

            dayLabels[i].setText(t.getDayString());
            dayLabels[i].setBackgroundDrawable(null);

            int color = 0;

            // The weekday colour comes first, then holiday markers override it: 3 gives the Sunday
            // colour, 2 the Saturday colour and 1 the plain day colour. color keeps the final
            // value for the dimming below.
            switch (widgetSettings.get(t.time.weekDay)) {
            case 2: {
                color = style.sunColor;

                dayLabels[i].setTextColor(color);
                timeLabels[i].setTextColor(style.sunColor);

                break;
            }
            case 1: {
                color = style.satColor;

                dayLabels[i].setTextColor(color);
                timeLabels[i].setTextColor(style.satColor);

                break;
            }
            default: {
                color = style.day.color;

                dayLabels[i].setTextColor(color);
                timeLabels[i].setTextColor(style.day.color);

                break;
            }
            }

            RefillsApplication app = (RefillsApplication)activity.getApplication();

            timeLabels[i].setText("");

            if (eventMarkers.containsKey(doy)) {
                int marker = eventMarkers.get(doy);

                switch (marker) {
                case 3:
                    color = style.sunColor;
                    dayLabels[i].setTextColor(color);
                    timeLabels[i].setTextColor(style.sunColor);

                    break;
                case 2:
                    color = style.satColor;
                    dayLabels[i].setTextColor(color);
                    timeLabels[i].setTextColor(style.satColor);

                    break;
                case 1:
                    color = style.day.color;
                    dayLabels[i].setTextColor(color);
                    timeLabels[i].setTextColor(style.day.color);

                    break;
                }
            }

            // Cells in the shown month can take focus and offer the activity's context menu.
            // Example: when monthIndex ends in 05, the cells whose zero-based Time.month is 4 are
            // in the month.
            if (t.time.month + 1 == monthIndex % 100) {
                cellFocusViews[i].setFocusable(true);
                cellFocusViews[i].setFocusableInTouchMode(true);
                cellFocusViews[i].setOnCreateContextMenuListener(activity);
            } else {
                // days outside the shown month are dimmed and not focusable
                int mask = 0x55ffffff;

                // The mask keeps the colour's RGB and ANDs its alpha with 0x55, so an opaque
                // colour becomes about one third opaque.
                dayLabels[i].setTextColor(color & mask);
                timeLabels[i].setTextColor(color & mask);

                // Unfocusable cells are passed over by moveFocus, focusFirstCell, focusLastCell
                // and onSingleTapUp.
                cellFocusViews[i].setFocusable(false);
                cellFocusViews[i].setOnCreateContextMenuListener(null);
            }

            t.addDays(1);
        }
    }

    @Override
    public final void layoutEvents() {
        // Label, bar, badge and marker views are kept per cell key and line and reused between
        // layouts. resetViews hides them all before each new layout.
        if (barViews == null) {
            barViews = new HashMap();
        }
        if (titleViews == null) {
            titleViews = new HashMap();
        }
        if (imageMarkers == null) {
            imageMarkers = new HashMap();
        }
        if (countBadges == null) {
            countBadges = new HashMap();
        }

        AppSettings settings = this.settings;

        weekStart = settings.getWeekStartDay();

        RefTime t = new RefTime();
        // t starts at the first cell, the week start on or before the first of monthIndex's month,
        // and advances one day per cell.
        t.setFromYearMonthInt(monthIndex);

        int ws = weekStart;
        t.setWeekStart(ws);
        t.moveToWeekStart();

        ThemeLoader designs = this.designs;

        // cellTextSize is the title size from settings and is applied to each label below.
        float titleSize = settings.getMonthTextSize(designs.monthDesign.title.fontSize);
        cellTextSize = titleSize;

        for (int row = 0; row < 6; row ++) {
        for (int col = 0; col < 7; col ++) {
            // cellKey is row * 10 + column, which is unique because the column stays below 10; row
            // 2, column 3 gives 23. It keys the reused view maps, unlike the 0 to 41 index of the
            // cell arrays.
            int cellKey = row * 10 + col;
            int ymd = t.toDateInt();

            Map<Integer, EventEntry> lineEvents = null;

            // eventsByDay must already be loaded; a day without entries gets an empty map.
            if (eventsByDay.containsKey(ymd)) {
                lineEvents = eventsByDay.get(ymd);
            } else {
                lineEvents = new TreeMap<Integer, EventEntry>();
            }

            // The day image marker comes from the line -1 entry, which queryEvents adds only when
            // isShowPhotos is on. The marker is a square the height of a day label, set in
            // the cell's top-right corner.
            if (settings.isShowPhotos() && lineEvents.containsKey(-1)) {
                ImageView marker = null;

                if (imageMarkers.containsKey(cellKey)) {
                    marker = (ImageView)imageMarkers.get(cellKey);
                    marker.setVisibility(View.VISIBLE);
                } else {
                    marker = new ImageView(activity);
                    marker.setImageResource(R.drawable.day_indicator);
                    marker.setAlpha(80);
                    marker.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    grid.addView(marker);

                    imageMarkers.put(cellKey, marker);
                }

                // ch is the measured height of a day label, which is 0 before the first layout
                // pass.
                final int ch = dayLabels[0].getHeight();

                placeView(new Rect(
                          columnEdges[col + 1] - ch,
                          rowEdges[row],
                          columnEdges[col + 1],
                          rowEdges[row] + ch
                ), marker);
            }

            final ThemeLoader.MonthDesign style = designs.monthDesign;
            Map<Integer, View> barLineViews = null;
            TextView label = null;
            CalendarEvent e;

            if (barViews.containsKey(cellKey)) {
                barLineViews = (Map<Integer, View>)barViews.get(cellKey);
            } else {
                barLineViews = new HashMap<Integer, View>();
                barViews.put(cellKey, barLineViews);
            }

            Map<Integer, TextView> lineViews = null;

            if (titleViews.containsKey(cellKey)) {
                lineViews = (Map<Integer, TextView>)titleViews.get(cellKey);
            } else {
                lineViews = new HashMap<Integer, TextView>();
                titleViews.put(cellKey, lineViews);
            }

            // ch is the day number height and ch1 the event line height from sizeProbe; sx pads
            // labels sideways and sy pads dimmed labels.
            final int ch = dayLabels[0].getHeight();
            final int ch1 = sizeProbe.getHeight();
            final int sx = activity.getResources().getDimensionPixelSize(R.dimen.calendar_cell_label_x_gap);
            final int sy = activity.getResources().getDimensionPixelSize(R.dimen.calendar_cell_label_y_gap);

            int line = 0;
            int nlines = 0;
            int cf = 0;

            // number of event lines that fit below the day label
            if (ch1 > 0) {
                // Counts the lines that fit under the day number using the first row's height for
                // every row; if sizeProbe has no height yet, cf stays 0 and no labels are drawn.
                // Example: row height 100, ch 20 and ch1 18 leave 79 pixels, which is 4 whole
                // lines with 7 over. 7 is not more than half of 18, so cf is 4; with 10 over, cf
                // would be 5 and the fifth line is shortened below.
                line = (rowEdges[1] - (rowEdges[0] + ch) - 1) / ch1;
                nlines = (rowEdges[1] - (rowEdges[0] + ch) - 1) % ch1;

                if (ch1 / 2 < nlines) {
                    cf = line + 1;
                } else {
                    cf = line;
                }
            }

            // Only lines below cf are drawn. An entry is drawn only in column 0 or on its start
            // day, so a multi-day event shows one label per week row, spanning its days.
            for (int k = 0; k < cf; k++) {

                if (!lineEvents.containsKey(k)) {
                    continue;
                }

                e = lineEvents.get(k);
                if (!(col == 0 || ymd == e.startDate)) {
                    continue;
                }

                if (lineViews.containsKey(k)) {
                    label = lineViews.get(k);
                    label.setVisibility(View.VISIBLE);
                } else {
                    label = new TextView(activity);

                    grid.addView(label);

                    lineViews.put(k, label);
                }

                label.setText(e.title);
                applyTextStyle(label, style.title, secondaryTypeface);
                label.setTextSize(cellTextSize);
                label.setPadding(sx, 0, sx, 0);
                label.setSingleLine();
                label.setFocusable(false);
                label.setFocusableInTouchMode(false);

                int sday = e.startDate;
                int eday = e.endDate;
                int span = 0;
                boolean dimmed = false;

                // Tasks and birthdays take one cell in their own colour. Calendar events that are
                // all-day or multi-day get the dimmed text colour and a tinted background below,
                // and timed one-day events use their calendar colour.
                if (e.eventType == 2) {
                    label.setTextColor(e.eventColor);
                    span = 1;
                } else if (e.eventType == 1) {
                    if (e.allDay) {
                        label.setTextColor(resources.getColor(R.color.view_day_dimmed));

                        dimmed = true;
                    } else if (sday < eday) {
                        label.setTextColor(resources.getColor(R.color.view_day_dimmed));

                        dimmed = true;
                    } else {
                        label.setTextColor(e.eventColor);
                    }

                    // number of days the event covers from this cell on
                    RefTime scratch = new RefTime();
                    scratch.setFromDateInt(ymd);

                    // Counts the days from this cell through the end date. Example: a cell on day
                    // 5 with an end on day 8 gives span 4.
                    span = 1;
                    while (eday > scratch.toDateInt()) {
                        span ++;
                        scratch.addDays(1);
                    }
                } else if (e.eventType == 4) {
                    label.setTextColor(e.eventColor);
                    span = 1;
                }

                // The label starts at this cell's left edge on line k. If span fits in the rest of
                // the row, it ends at the edge of the span's last cell; otherwise it runs to the
                // row's right edge. Example: column 5 with span 4 has daysLeft 2 and is cut off at
                // columnEdges[7] - 1.
                int daysLeft = 7 - col;
                int left = columnEdges[col];
                int top = rowEdges[row] + ch + ch1 * k;
                int bottom = top + ch1 - 1;
                int right;
                int cellBottom = rowEdges[row + 1] - 1;

                // When a line reaches the cell bottom, tasks and dimmed events are skipped, and
                // the others are shortened to end above it.
                if (cellBottom <= bottom) {
                    if (e.eventType == 2) {
                        continue;
                    }
                    if (e.eventType == 1 && dimmed) {
                        continue;
                    }
                    bottom = cellBottom - sx;
                }

                RefillsApplication app = (RefillsApplication)activity.getApplication();

                // highlighted picks the r-variant backgrounds for calendar events whose calendar
                // app.isGoogleCalendar accepts, when colour mode 1 is set.
                boolean highlighted = e.eventType == 1
                        && settings.getCalendarColorMode() == 1
                        && app.isGoogleCalendar(e.calendarId);

                NinePatchDrawable patch = null;

                // Dimmed labels get one of four nine-patch shapes: first day or continuation,
                // crossed with fitting in the row or running past it. mutate lets the colour
                // filter tint only this label's drawable. Labels that are not dimmed keep the
                // empty background resetViews left.
                if (span <= daysLeft) {
                    right = columnEdges[col + span] - 1;

                    if (dimmed) {
                        if (ymd == sday) {
                            if (highlighted) {
                                patch = (NinePatchDrawable)resources.getDrawable(R.drawable.calendar_event_holo_r_dimmed);
                            } else {
                                patch = (NinePatchDrawable)resources.getDrawable(R.drawable.calendar_event_holo_l_dimmed);
                            }
                            patch.mutate().setColorFilter(app.getColorFilter(e.eventColor));
                            label.setBackgroundDrawable(patch);
                            label.setPadding(sy, 0, sy, 0);
                        } else {
                            if (highlighted) {
                                patch = (NinePatchDrawable)resources.getDrawable(R.drawable.calendar_event_holo_rnr_dimmed);
                            } else {
                                patch = (NinePatchDrawable)resources.getDrawable(R.drawable.calendar_event_holo_lnr_dimmed);
                            }
                            patch.mutate().setColorFilter(app.getColorFilter(e.eventColor));
                            label.setBackgroundDrawable(patch);
                            label.setPadding(sy, 0, sy, 0);
                        }
                    }
                } else {
                    right = columnEdges[7] - 1;

                    if (dimmed) {
                        if (ymd == sday) {
                            if (highlighted) {
                                patch = (NinePatchDrawable)resources.getDrawable(R.drawable.calendar_event_holo_nr_dimmed);
                            } else {
                                patch = (NinePatchDrawable)resources.getDrawable(R.drawable.calendar_event_holo_nl_dimmed);
                            }
                            patch.mutate().setColorFilter(app.getColorFilter(e.eventColor));
                            label.setBackgroundDrawable(patch);
                            label.setPadding(sy, 0, sy, 0);
                        } else {
                            if (highlighted) {
                                patch = (NinePatchDrawable)resources.getDrawable(R.drawable.calendar_event_holo_rr_dimmed);
                            } else {
                                patch = (NinePatchDrawable)resources.getDrawable(R.drawable.calendar_event_holo_lr_dimmed);
                            }
                            patch.mutate().setColorFilter(app.getColorFilter(e.eventColor));
                            label.setBackgroundDrawable(patch);
                            label.setPadding(sy, 0, sy, 0);
                        }
                    }
                }

                // An empty title shows the no_title_label string with its alpha halved.
                if (TextUtils.isEmpty(label.getText().toString())) {
                    label.setText(activity.getString(R.string.no_title_label));
                    label.setTextColor(label.getTextColors().getDefaultColor() & 0x7fffffff);
                }

                // Status 2 is CalendarContract's declined attendee status, so such events are
                // struck through and made half transparent. Tasks and birthdays pass -1 and never
                // match.
                if (e.selfAttendeeStatus == 2) {
                    Spannable.Factory factory = Spannable.Factory.getInstance();
                    StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
                    String text = label.getText().toString();
                    Spannable spannable = factory.newSpannable(text);
                    spannable.setSpan(
                        strikethroughSpan,
                        0,
                        text.length(),
                        spannable.getSpanFlags(strikethroughSpan)
                    );
                    label.setText(spannable, TextView.BufferType.SPANNABLE);
                    label.setTextColor(0x7fffffff & label.getTextColors().getDefaultColor());
                }

                View bar = null;

                // Calendar events and birthdays take the full label rect. A task puts a square
                // check stamp, as wide as the line is tall, at the left with the title to its
                // right, and the stamp image shows whether the task is completed.
                if (e.eventType == 1) {
                    placeView(new Rect(
                        left,
                        top,
                        right,
                        bottom
                                   ), label);
                } else if (e.eventType == 2) {
                    if (barLineViews.containsKey(k)) {
                        bar = barLineViews.get(k);
                        bar.setVisibility(View.VISIBLE);
                    } else {
                        bar = new View(activity);

                        grid.addView(bar);

                        barLineViews.put(k, bar);
                    }

                    if (e.completedTask) {
                        bar.setBackgroundResource(R.drawable.check_daily_holo_light_stamp);
                    } else {
                        bar.setBackgroundResource(R.drawable.check_daily_holo_dark_stamp);
                    }

                    placeView(new Rect(
                        left,
                        top,
                        bottom - top + left,
                        bottom
                              ), bar);
                    placeView(new Rect(
                        bottom - top + left,
                        top,
                        right,
                        bottom
                              ), label);
                } else if (e.eventType == 4) {
                    placeView(new Rect(
                        left,
                        top,
                        right,
                        bottom
                                   ), label);
                }
            }

            {
                int nc = lineEvents.size();

                if (lineEvents.containsKey(-1)) {
                    nc = nc - 1;
                }
                if (line < nc) {
                    TextView countView = null;

                    if (countBadges.containsKey(cellKey)) {
                        countView = (TextView)countBadges.get(cellKey);
                        countView.setVisibility(View.VISIBLE);
                        // bringToFront keeps a reused badge above labels that were added to the
                        // grid after it.
                        countView.bringToFront();
                    } else {
                        countView = new TextView(activity);

                        grid.addView(countView);

                        countBadges.put(cellKey, countView);
                    }

                    countView.setText(String.valueOf(nc));
                    countView.setTextColor(0xffffffff);
                    // Text size is 8 scaled by the display density, in pixels.
                    countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().density * 8);
                    countView.setTypeface(primaryTypeface);
                    countView.setBackgroundResource(R.drawable.calendar_event_count_badge);
                    countView.setPadding(0, 0, 0, 0);
                    countView.setGravity(Gravity.CENTER);

                    final int sw = getResources().getDimensionPixelSize(R.dimen.calendar_event_count_badge_width);
                    final int sh = getResources().getDimensionPixelSize(R.dimen.calendar_event_count_badge_height);
                    final int sl = columnEdges[col + 1] - sw;
                    final int st = rowEdges[row + 1] - sh;

                    grid.updateViewLayout(countView, new AbsoluteLayout.LayoutParams(
                        sw,
                        sh,
                        sl,
                        st
                    ));
                }
            }

            t.addDays(1);
        }
        }

        if (activity instanceof MonthActivity) {
            ((MonthActivity)activity).headerLayout.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public final void restoreFocus() {
        final CalendarActivity parent = calendarActivity;

        if (parent == null) {
            return;
        }

        // viewMode picks the focus: 0 todayFocus, 1 the month's first day, 2 its last day, and any
        // other value the cell of the selected day.
        switch (parent.viewMode) {

        case 0: {

            todayFocus.requestFocus();

            break;
        }
        case 1: {
            focusFirstCell();

            break;
        }
        case 2: {

            focusLastCell();

            break;
        }
        default: {

            Time t = getTime().time;
            int ws = settings.getWeekStartDay();

            RefTime day = new RefTime();
            day.setFromYearMonthInt(monthIndex);
            day.setWeekStart(ws);
            day.moveToWeekStart();

            // Scans the 42 cells from the week start; when the selected day is not among them, no
            // cell is focused.
            for (int offset = 0; offset < cellFocusViews.length; offset ++) {
                if (t.year == day.time.year
                          && t.month == day.time.month
                          && t.monthDay == day.time.monthDay) {
                    cellFocusViews[offset].requestFocus();

                    break;
                }

                day.addDays(1);
            }

            break;
        }
        }
    }

    @Override
    public final void prefetchNeighborDays() {

        if (activity instanceof MonthActivity) {
            MonthActivity parent = (MonthActivity)activity;

            final RefTime t = new RefTime();

            // The neighbouring months are computed from the parent's current time. Their results
            // go only into the cache through queryEvents, and the return values are dropped.
            t.setFromYearMonthInt(parent.currentTime.toYearMonthInt());
            t.addMonths(1);

            final int nextLabelIndex = t.toYearMonthInt();

            Runnable nextLabelLoader = new Runnable() {

                @Override
                public void run() {
                    queryEvents(nextLabelIndex);
                }

            };

            t.setFromYearMonthInt(parent.currentTime.toYearMonthInt());
            t.addMonths(-1);

            final int prevLabelIndex = t.toYearMonthInt();

            Runnable prevLabelLoader = new Runnable() {

                @Override
                public void run() {
                    queryEvents(prevLabelIndex);
                }

            };

            // Both loaders run on the parent's worker, which is why queryEvents locks on the
            // activity.
            parent.postToWorker(nextLabelLoader);
            parent.postToWorker(prevLabelLoader);
        }
    }

    public final Map<Integer, Map<Integer, EventEntry>> queryEvents(int index) {

        TreeMap<Integer, Map<Integer, EventEntry>> eventsByDay = null;

        // Locks on the activity because prefetchNeighborDays runs this on worker threads while
        // the UI thread may also call it. Both read and write the shared cache. A month already
        // cached is returned without a new query.
        synchronized (this.activity) {

            Map map = null;

            if (this.activity instanceof MonthActivity) {
                TreeMap cache = ((MonthActivity)this.activity).cache;
                if (cache != null) {
                    SoftReference ref = (SoftReference)cache.get(index);
                    if (ref != null) {
                        map = (Map)ref.get();
                    }
                }
            }

            // A cache hit is returned without querying.
            if (map != null) {
                return (Map<Integer, Map<Integer, EventEntry>>)map;
            }

            eventsByDay = new TreeMap<Integer, Map<Integer, EventEntry>>();

            RefTime calendar = new RefTime();

            AppSettings settings = this.settings;

            int weekStart = settings.getWeekStartDay();
            calendar.setFromYearMonthInt(index);
            calendar.setWeekStart(weekStart);
            // The query starts at the first cell's date.
            calendar.moveToWeekStart();

            long startLong = calendar.toMillis();

            // Out-of-range times are clamped: the start to 0 and the end to this upper bound.
            if (startLong < 0 || 2145916799000L < startLong) {
                startLong = 0;
            }

            RefTime endTime = new RefTime();

            endTime.copyFrom(calendar);
            endTime.setTimeOfDay(23, 59, 59);
            endTime.setWeekStart(weekStart);
            // The end is 23:59:59 on the last cell's day, 41 days after the start.
            endTime.addDays(41);

            long endLong = endTime.toMillis();

            if (endLong < 0 || 2145916799000L < endLong) {
                endLong = 2145916799000L;
            }

            ArrayList<Long> calendarIds = settings.getCheckedCalendarIds();

            ArrayList<EventEntry> eventList = new ArrayList<EventEntry>();

            String[] projection = new String[] {
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.CALENDAR_ID,
                CalendarContract.Instances.SELF_ATTENDEE_STATUS
            };
            // queryInstances gets the range, the checked calendar ids and this column list; a null
            // cursor adds no calendar events.
            Cursor cursor = queryInstances(startLong, endLong, calendarIds, projection);

            if (cursor != null) {

                final RefillsApplication app = (RefillsApplication)activity.getApplication();

                int idColumn = cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID);
                int titleColumn = cursor.getColumnIndex(CalendarContract.Instances.TITLE);
                int beginColumn = cursor.getColumnIndex(CalendarContract.Instances.BEGIN);
                int endColumn = cursor.getColumnIndex(CalendarContract.Instances.END);
                int allDayColumn = cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY);
                int calendarIdColumn = cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_ID);
                int statusColumn = cursor.getColumnIndex(CalendarContract.Instances.SELF_ATTENDEE_STATUS);

                // Each instance becomes a type 1 entry coloured by its calendar.
                while (cursor.moveToNext()) {
                    final long calendarId = cursor.getLong(calendarIdColumn);
                    final int calendarColor = app.getCalendarColor(calendarId);
                    final long id = cursor.getLong(idColumn);
                    final String title = cursor.getString(titleColumn);
                    final long begin = cursor.getLong(beginColumn);
                    final long end = cursor.getLong(endColumn);
                    final boolean allDay = cursor.getInt(allDayColumn) == 1;
                    final int selfAttendeeStatus = cursor.getInt(statusColumn);

                    eventList.add(new EventEntry(
                        this,
                        1,
                        id,
                        title,
                        begin,
                        end,
                        allDay,
                        calendarId,
                        calendarColor,
                        selfAttendeeStatus,
                        false
                    ));
                }

                cursor.close();
            }

            // Tasks are added only when isAnimationEnabled is on. They come from GoogleTaskStore
            // when the task source is 1, and from RefillsTaskStore otherwise.
            if (settings.isAnimationEnabled()) {
                ArrayList<Task2> taskList = null;
                if (settings.getTaskSource() == 1) {
                    GoogleTaskStore taskStore = new GoogleTaskStore(activity);
                    taskList = taskStore.getTasksDueBetween(startLong, endLong);
                } else {
                    RefillsTaskStore taskStore = new RefillsTaskStore(activity);
                    taskList = taskStore.getTasksDueBetween(startLong, endLong);
                }
                int taskColor = getResources().getColor(R.color.memo);

                for (Task2 task : taskList) {
                    // Tasks become type 2 entries on their due date, with end -1, all-day set and
                    // the completed flag kept.
                    eventList.add(new EventEntry(
                        this,
                        2,
                        task.taskId,
                        task.title,
                        task.dueDate,
                        -1,
                        true,
                        -1,
                        taskColor,
                        -1,
                        task.completed
                    ));
                }
            }

            // Images are added only when isShowPhotos is on. They are JPEGs taken within the
            // query range. All values are bound through "?" placeholders rather than pasted into
            // the SQL.
            if (settings.isShowPhotos()) {
                final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                final ContentResolver cr = this.activity.getContentResolver();
                final String[] projection1 = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.TITLE,
                    MediaStore.Images.Media.DATE_TAKEN
                };
                final StringBuffer selectionOptions = new StringBuffer();
                final ArrayList<String> selectionParams = new ArrayList();

                selectionOptions
                    .append(" ? <= ")
                    .append(MediaStore.Images.Media.DATE_TAKEN)
                    .append(" AND ")
                    .append(MediaStore.Images.Media.DATE_TAKEN)
                    .append(" <= ?");

                selectionParams.add(String.valueOf(startLong));
                selectionParams.add(String.valueOf(endLong));

                selectionOptions
                    .append(" AND ")
                    .append(MediaStore.Images.Media.MIME_TYPE)
                    .append(" = ? ");

                selectionParams.add("image/jpeg");

                final List<String> targetFolders = settings.getImageTargetFolders();
                if (targetFolders != null && targetFolders.size() > 0) {
                    // Each folder adds a LIKE test on DATA against the folder plus "/%", and the
                    // tests are joined by OR. Example: two folders give AND ( DATA LIKE ? OR DATA
                    // LIKE ? ) with two more arguments.
                    selectionOptions.append(" AND ( ");
                    for (int i = 0; i < targetFolders.size(); i++) {
                        final String fn = targetFolders.get(i);

                        if (i > 0) {
                            selectionOptions.append(" OR ");
                        }
                        selectionOptions
                            .append(" ")
                            .append(MediaStore.Images.Media.DATA)
                            .append(" LIKE ? ");

                        selectionParams.add(fn + "/%");
                    }

                    selectionOptions.append(" ) ");
                }

                final String selection = selectionOptions.toString();
                final String[] selectionArgs = selectionParams.toArray(new String[0]);
                final String sortOrder = null;
                final Cursor mediaCursor = cr.query(uri, projection1, selection, selectionArgs, sortOrder);

                if (mediaCursor != null) {
                    while (mediaCursor.moveToNext()) {
                        long imageId = mediaCursor.getLong(
                            mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                        );
                        String imageTitle = mediaCursor.getString(
                            mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE)
                        );
                        long imageTime = mediaCursor.getLong(
                            mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
                        );

                        // Photos become type 3 entries at the time they were taken, and
                        // indexEvents keeps them on line -1.
                        eventList.add(new EventEntry(
                            this,
                            3,
                            imageId,
                            imageTitle,
                            imageTime,
                            -1,
                            false,
                            -1,
                            -1,
                            -1,
                            false
                        ));
                    }

                    mediaCursor.close();
                }
            }

            if (settings.isShowBirthdays(getContext())) {
                int birthdayColor = settings.getBirthdayColor(getContext());

                long birthdayIndex = 0;
                RefTime birthdayDate = new RefTime();
                // Birthdays are placed in UTC, and only on the days of monthIndex's own month, not
                // on the grid's spill-over days.
                birthdayDate.setTimezone("UTC");
                birthdayDate.setFromYearMonthInt(index);

                // The loop advances one day at a time and ends when the month changes.
                for (int month = birthdayDate.time.month; month == birthdayDate.time.month; birthdayDate.addDays(1)) {
                    // birthdays are looked up by month * 100 + day
                    final int monthDay = (birthdayDate.time.month + 1) * 100 + birthdayDate.time.monthDay;

                    // Example: zero-based Time.month 2 and monthDay 7 give the key 307.
                    for (String birthdayName : BirthdayLoader.getBirthdaysOn(getContext(), monthDay)) {
                        // Birthday ids count up from 1 across the month.
                        birthdayIndex += 1;

                        eventList.add(new EventEntry(
                            this,
                            4,
                            birthdayIndex,
                            getResources().getString(R.string.task_notification, birthdayName),
                            birthdayDate.toMillis(),
                            -1,
                            true,
                            -1,
                            birthdayColor,
                            -1,
                            false
                        ));
                    }
                }
            }

            // Sorting first decides which entries get the lower lines in indexEvents.
            Collections.sort(eventList, new EventComparator());

            indexEvents(eventsByDay, eventList);

            if (this.activity instanceof MonthActivity) {
                MonthActivity parent = (MonthActivity)this.activity;

                if (parent.cache == null) {
                    parent.cache = new TreeMap();
                }

                // The new map is cached under its month index as a soft reference while the lock
                // is still held, so another thread asking for the same month waits and then gets
                // this map.
                parent.cache.put(
                    index,
                    new SoftReference<Map<Integer, Map<Integer, EventEntry>>>(eventsByDay)
                );
            }
        }

        return eventsByDay;
    }

}
