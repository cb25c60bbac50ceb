/*
 * One day's calendar page: an all-day strip and 24 hour rows inside a scroll column, where each
 * row holds its DayCellView at child index 0 and timed event views after it. addPageViews builds
 * these views, and onThemeLoaded, onLayoutChanged and bindEvents then position, label and fill
 * them, so they depend on it having run first. Touch callbacks find the hour under the finger with
 * findCell and route every selection change through selectRange, which keeps the highlights,
 * selectedCell and the host listener in step. Every time bound comes from julianDay through
 * getHourMillis.
 */
package jp.co.gartalin.refills.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import app.support.ColorTimeUtils;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.ThemeLoader;
import jp.co.gartalin.refills.calendar.view.CalendarEventView;
import jp.co.gartalin.refills.calendar.view.CalendarLayout;
import jp.co.gartalin.refills.view.ObservableScrollView;

/**
 * 日表示ページ<br>
 * One day: its date in the theme's labels, the all-day entries, and a scrolling column of 24 hour
 * rows with the timed entries. A tap on an hour selects it, a long press stretches the selection
 * to that hour, a double tap opens the editor for the selection. The selected time range is told
 * to the host as {@link DayFragmentListener#onRangeSelected(long, long)}; 0, 0 means none.
 */
public class CalendarFragment2 extends CalendarPageFragment implements ObservableScrollView.ScrollListener {

    /**
     * Picked up from the host in onAttach; endMillis is exclusive, the start of the hour after the
     * last selected one.
     */
    public interface DayFragmentListener {
        void onRangeSelected(long startMillis, long endMillis);
    }

    /**
     * loadArguments reads the day back from these arguments.
     */
    public static CalendarFragment2 newInstance(int julianDay, int catalogId, boolean preview) {
        final CalendarFragment2 fragment = new CalendarFragment2();
        fragment.setArguments(julianDayArguments(julianDay, catalogId, preview));
        return fragment;
    }

    /**
     * 時間帯セル<br>
     * One hour of the day column: a line on top, the hour at the left, and a highlight while
     * selected.
     */
    public static final class DayCellView extends View {
        /**
         * 0 to 23: the index of this cell in hourCells and the hour selectRange turns into times.
         */
        public final int hour;
        public final Paint linePaint = new Paint();
        public final Paint textPaint = new Paint();
        public final Paint selectedPaint = new Paint();
        /**
         * Stays empty until addPageViews sets it after construction.
         */
        public String hourText = "";

        public DayCellView(Context context, int hour) {
            super(context);
            this.hour = hour;
            linePaint.setColor(getResources().getColor(R.color.calendar_hour_line));
            textPaint.setAntiAlias(true);
            textPaint.setColor(getResources().getColor(R.color.calendar_hour_text));
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                    getResources().getDisplayMetrics()));
            selectedPaint.setColor(getResources().getColor(R.color.calendar_selected_day));
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (isSelected()) {
                canvas.drawRect(0, 0, getWidth(), getHeight(), selectedPaint);
            }
            canvas.drawLine(0, 0, getWidth(), 0, linePaint);
            // fontMetrics.top is negative, so using its negation as the baseline puts the text's
            // top at the row's top edge; the highlight is drawn first so the line and text stay
            // over it.
            canvas.drawText(hourText, getPaddingLeft(), -textPaint.getFontMetrics().top, textPaint);
        }
    }

    /** Julian day of the page. */
    public int julianDay = Time.EPOCH_JULIAN_DAY;

    /**
     * Null when the host does not implement the interface; every call checks it, and range changes
     * then go unreported.
     */
    public DayFragmentListener listener = null;

    public ObservableScrollView scrollView = null;
    public LinearLayout gridLayout = null;
    public LinearLayout allDayLayout = null;
    public ImageView upIndicator = null;
    public ImageView downIndicator = null;

    /** How near the ends the column counts as scrolled to them, in pixels. */
    public int scrollMargin = 0;

    /**
     * Indexed by hour; child 0 of each row is its cell, which bindEvents keeps while it removes
     * the older event views.
     */
    public final CalendarLayout[] hourRows = new CalendarLayout[24];
    public final DayCellView[] hourCells = new DayCellView[24];
    /**
     * Pixel height shared by every hour row, its cell and each timed event view.
     */
    public int hourHeight = 0;

    /** The cell the selection starts from; null when nothing is selected. */
    public DayCellView selectedCell = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = context instanceof DayFragmentListener ? (DayFragmentListener) context : null;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        final Bundle args = getArguments();
        if (args != null) {
            // Missing arguments keep the epoch Julian day.
            this.julianDay = args.getInt("fragment_args_julian_day", Time.EPOCH_JULIAN_DAY);
        }
    }

    @Override
    public void addPageViews(FragmentActivity activity) {
        // Order sets the roles used later: first year, second month number, third month name,
        // fourth day, fifth weekday, sixth styled as the holiday label.
        firstLabel = addLabel();
        secondLabel = addLabel();
        thirdLabel = addLabel();
        fourthLabel = addLabel();
        fifthLabel = addLabel();
        sixthLabel = addLabel();

        scrollView = new ObservableScrollView(activity, null);
        scrollView.setOnScrollListener(this);
        gridLayout = new LinearLayout(activity);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(gridLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        allDayLayout = new LinearLayout(activity);
        allDayLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.addView(allDayLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        hourHeight = getResources().getDimensionPixelSize(R.dimen.calendar_hour_height);
        final boolean is24Hour = DateFormat.is24HourFormat(activity);
        for (int hour = 0; hour < 24; hour++) {
            hourRows[hour] = new CalendarLayout(activity);
            hourCells[hour] = new DayCellView(activity, hour);
            // Formatting hour * HOUR_IN_MILLIS in UTC yields that clock hour regardless of the
            // device zone; hour 13 is 46,800,000 ms.
            hourCells[hour].hourText = formatTime("UTC", is24Hour, hour * DateUtils.HOUR_IN_MILLIS);
            // The cell fills the row from (0, 0) and becomes child 0.
            hourRows[hour].addView(hourCells[hour], new AbsoluteLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, hourHeight, 0, 0));
            gridLayout.addView(hourRows[hour], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    hourHeight));
        }
        rootLayout.addView(scrollView);

        scrollMargin = getResources().getDimensionPixelSize(R.dimen.calendar_scroll_margin);
        upIndicator = new ImageView(activity);
        upIndicator.setImageResource(R.drawable.calendar_scroll_up);
        upIndicator.setVisibility(View.INVISIBLE);
        downIndicator = new ImageView(activity);
        downIndicator.setImageResource(R.drawable.calendar_scroll_down);
        rootLayout.addView(upIndicator);
        rootLayout.addView(downIndicator);
    }

    @Override
    public void onThemeLoaded(ThemeLoader themeLoader) {
        super.onThemeLoaded(themeLoader);
        final ThemeLoader.DayDesign design = themeLoader.dayDesign;
        applyHeader(themeLoader, design.background, design.year, design.month, design.monthName);
        applyCellStyle(fourthLabel, design.day, design.day.typeface);
        applyCellStyle(fifthLabel, design.weekday, design.weekday.typeface);
        applyCellStyle(sixthLabel, design.holiday, design.holiday.typeface);

        final Rect area = design.eventRect;
        setLayoutRect(area, scrollView);
        final int indicatorSize = getResources().getDimensionPixelSize(R.dimen.calendar_scroll_indicator_size);
        // Both indicators are squares of indicatorSize in the right corners of the event area;
        // with area.right 700 and a size of 40 they span x 660 to 700.
        final int indicatorLeft = area.right - indicatorSize;
        setLayoutRect(new Rect(indicatorLeft, area.top, area.right, area.top + indicatorSize), upIndicator);
        setLayoutRect(new Rect(indicatorLeft, area.bottom - indicatorSize, area.right, area.bottom), downIndicator);
    }

    @Override
    public void onLayoutChanged() {
        if (layout == null) {
            return;
        }
        final ThemeLoader.DayDesign design = layout.dayDesign;
        final Time day = new Time();
        day.setJulianDay(julianDay);
        // toMillis(true) ignores the isDst flag and works it out again for this date.
        final long millis = day.toMillis(true);
        firstLabel.setText(formatLabel(design.year.format, millis, String.valueOf(day.year)));
        // Time.month counts from 0, so March shows as 3.
        secondLabel.setText(formatLabel(design.month.format, millis, String.valueOf(day.month + 1)));
        thirdLabel.setText(nameAt(design.monthNameStrings, day.month,
                formatLabel(design.monthName.format, millis, "")));
        fourthLabel.setText(formatLabel(design.day.format, millis, String.valueOf(day.monthDay)));
        fifthLabel.setText(nameAt(design.weekdayStrings, day.weekDay,
                formatLabel(design.weekday.format, millis, "")));
        fourthLabel.setTextColor(weekdayColor(day.weekDay, design.sunColor, design.satColor, design.day.color));
        fifthLabel.setTextColor(weekdayColor(day.weekDay, design.sunColor, design.satColor, design.weekday.color));

        // Opens at the configured first hour of the day.
        final int startHour = repository.getStartHour();
        // Row tops are known only after layout, so the scroll runs once the view has been laid
        // out; startHour is used as an index and must be 0 to 23.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, hourRows[startHour].getTop());
            }
        });
    }

    @Override
    public long getStartMillis() {
        return getHourMillis(0);
    }

    @Override
    public long getEndMillis() {
        // Hour 24 normalizes to the next day's midnight, so on a daylight-saving change day the
        // page spans 23 or 25 hours.
        return getHourMillis(24);
    }

    /** The start of an hour of this page's day, in milliseconds; hour 24 is the next midnight. */
    public final long getHourMillis(int hour) {
        final Time time = new Time();
        time.setJulianDay(julianDay);
        time.hour = hour;
        // normalize(true) ignores isDst, rolls overflowing fields such as hour 24 into the next
        // day and returns milliseconds.
        return time.normalize(true);
    }

    @Override
    public float offsetTextSize(float size) {
        return repository.getDayTextSize(size);
    }

    /**
     * All-day entries, and timed ones that began on an earlier day, go above the hours; a timed
     * entry of this day goes into the row of its start hour, beside the others starting then.
     */
    @Override
    public final void bindEvents() {
        final ThemeLoader.DayDesign design = layout.dayDesign;
        allDayLayout.removeAllViews();
        final ArrayList<ArrayList<CalendarEvent>> byHour = new ArrayList<>();
        for (int hour = 0; hour < 24; hour++) {
            byHour.add(new ArrayList<CalendarEvent>());
            // Removing from index 1 on keeps the hour cell at index 0.
            while (hourRows[hour].getChildCount() > 1) {
                hourRows[hour].removeViewAt(1);
            }
        }
        final boolean is24Hour = DateFormat.is24HourFormat(getActivity());
        final String timeZone = ColorTimeUtils.getTimeZoneId(getActivity(), false);
        for (CalendarEvent event : events) {
            // Timed entries with an eventType other than 1, or starting on another Julian day, are
            // listed in the all-day strip by title alone.
            if (event.allDay || event.eventType != 1 || event.startDay != julianDay) {
                allDayLayout.addView(newEventView(design.noDurationFont, event, event.title));
            } else {
                final Time start = new Time(timeZone);
                start.set(event.start);
                // The start hour is read in the zone from ColorTimeUtils, so an entry starting at
                // 09:30 there lands in row 9.
                byHour.get(start.hour).add(event);
            }
        }
        final int rowWidth = gridLayout.getWidth();
        final int textLeft = getResources().getDimensionPixelSize(R.dimen.calendar_hour_label_width);
        for (int hour = 0; hour < 24; hour++) {
            final ArrayList<CalendarEvent> hourEvents = byHour.get(hour);
            if (hourEvents.isEmpty()) {
                continue;
            }
            // The space right of the hour labels is split evenly: rowWidth 720, textLeft 80 and 3
            // entries give width 213 at x 80, 293 and 506. Before layout rowWidth is 0, and the
            // max keeps the width at 0 instead of a negative value.
            final int width = Math.max((rowWidth - textLeft) / hourEvents.size(), 0);
            for (int i = 0; i < hourEvents.size(); i++) {
                final CalendarEvent event = hourEvents.get(i);
                final CalendarEventView view = newEventView(design.titleFont, event,
                        timedTitle(event, timeZone, is24Hour));
                hourRows[hour].addView(view, new AbsoluteLayout.LayoutParams(width, hourHeight,
                        textLeft + i * width, 0));
            }
        }
    }

    /** The hour cell under the touch, or null. */
    public final DayCellView findCell(MotionEvent e) {
        final int[] location = new int[2];
        for (int hour = 0; hour < 24; hour++) {
            final View row = hourRows[hour];
            row.getLocationOnScreen(location);
            // Raw screen coordinates are compared with each row's on-screen location, so the
            // current scroll offset is already taken into account.
            if (location[0] <= e.getRawX() && e.getRawX() < location[0] + row.getWidth()
                    && location[1] <= e.getRawY() && e.getRawY() < location[1] + row.getHeight()) {
                return hourCells[hour];
            }
        }
        return null;
    }

    /**
     * Selects the hours from the selection's first cell to the given one and tells the host of the
     * range. A null cell clears the selection.
     */
    public final void selectRange(DayCellView from, DayCellView to) {
        // Every highlight is cleared first, so a shorter range leaves no stale hours selected.
        for (DayCellView cell : hourCells) {
            cell.setSelected(false);
        }
        // Set before the null check, so a null from also drops the anchor.
        selectedCell = from;
        if (from == null || to == null) {
            if (listener != null) {
                listener.onRangeSelected(0, 0);
            }
            return;
        }
        // min and max let the range run either way: anchor 14 and a long press at 10 select hours
        // 10 to 14 and report 10:00 to 15:00.
        final int first = Math.min(from.hour, to.hour);
        final int last = Math.max(from.hour, to.hour);
        for (int hour = first; hour <= last; hour++) {
            hourCells[hour].setSelected(true);
        }
        if (listener != null) {
            listener.onRangeSelected(getHourMillis(first), getHourMillis(last + 1));
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        final DayCellView cell = findCell(e);
        if (cell == null) {
            return false;
        }
        // A tap on the hour the selection starts from takes the selection away.
        if (cell == selectedCell) {
            selectRange(null, null);
        } else {
            selectRange(cell, cell);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        final DayCellView cell = findCell(e);
        if (cell != null) {
            // With no anchor the pressed hour becomes both the anchor and the whole range.
            selectRange(selectedCell != null ? selectedCell : cell, cell);
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        final DayCellView cell = findCell(e);
        if (cell == null) {
            return false;
        }
        // A double tap inside the current selection keeps it; elsewhere it first selects that
        // single hour, so the host has a range reported before openEditor runs.
        if (!cell.isSelected()) {
            selectRange(cell, cell);
        }
        if (getActivity() instanceof CalendarBaseActivity) {
            ((CalendarBaseActivity) getActivity()).openEditor();
        }
        return true;
    }
}
