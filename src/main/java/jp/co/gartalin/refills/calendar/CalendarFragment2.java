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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.ThemeLoader;
import jp.co.gartalin.refills.calendar.view.CalendarEventView;
import jp.co.gartalin.refills.calendar.view.CalendarLayout;
import jp.co.gartalin.refills.view.LabelView;
import jp.co.gartalin.refills.view.ObservableScrollView;

/**
 * 日表示ページ<br>
 * One day: its date in the theme's labels, the all-day entries, and a scrolling column of 24 hour
 * rows with the timed entries. A tap on an hour selects it, a long press stretches the selection
 * to that hour, a double tap opens the editor for the selection. The selected time range is told
 * to the host as {@link DayFragmentListener#onRangeSelected(long, long)}; 0, 0 means none.
 */
public class CalendarFragment2 extends CalendarFragment implements ObservableScrollView.ScrollListener {

    public interface DayFragmentListener {
        void onRangeSelected(long startMillis, long endMillis);
    }

    public static CalendarFragment2 newInstance(int julianDay, int catalogId, boolean preview) {
        final CalendarFragment2 fragment = new CalendarFragment2();
        final Bundle args = new Bundle();
        args.putInt("fragment_args_julian_day", julianDay);
        args.putInt("fragment_args_preview_id", catalogId);
        args.putBoolean("fragment_args_preview_mode", preview);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 時間帯セル<br>
     * One hour of the day column: a line on top, the hour at the left, and a highlight while
     * selected.
     */
    public static final class DayCellView extends View {
        public final int hour;
        public final Paint linePaint = new Paint();
        public final Paint textPaint = new Paint();
        public final Paint selectedPaint = new Paint();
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
            canvas.drawText(hourText, getPaddingLeft(), -textPaint.getFontMetrics().top, textPaint);
        }
    }

    /** Julian day of the page. */
    public int julianDay = 2440588;

    public DayFragmentListener listener = null;

    public CalendarLayout rootLayout = null;
    public ObservableScrollView scrollView = null;
    public LinearLayout gridLayout = null;
    public LinearLayout allDayLayout = null;
    public ImageView upIndicator = null;
    public ImageView downIndicator = null;

    /** How near the ends the column counts as scrolled to them, in pixels. */
    public int scrollMargin = 0;

    public final CalendarLayout[] hourRows = new CalendarLayout[24];
    public final DayCellView[] hourCells = new DayCellView[24];
    public int hourHeight = 0;

    /** The cell the selection starts from; null when nothing is selected. */
    public DayCellView selectedCell = null;

    public ArrayList<CalendarEvent> events = new ArrayList<>();
    public PageLoadTask loadTask = null;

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
            this.julianDay = args.getInt("fragment_args_julian_day", 2440588);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        final FragmentActivity activity = getActivity();
        rootLayout = new CalendarLayout(activity);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(getResources().getColor(R.color.calendar_page_background));

        firstLabel = new LabelView(activity);
        secondLabel = new LabelView(activity);
        thirdLabel = new LabelView(activity);
        fourthLabel = new LabelView(activity);
        fifthLabel = new LabelView(activity);
        sixthLabel = new LabelView(activity);
        rootLayout.addView(firstLabel);
        rootLayout.addView(secondLabel);
        rootLayout.addView(thirdLabel);
        rootLayout.addView(fourthLabel);
        rootLayout.addView(fifthLabel);
        rootLayout.addView(sixthLabel);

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
            hourCells[hour].hourText = formatTime("UTC", is24Hour, hour * DateUtils.HOUR_IN_MILLIS);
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

        rootLayout.setGestureDetector(this);
        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroyView();
        releaseDrawables(rootLayout);
    }

    @Override
    public void onThemeLoaded(ThemeLoader themeLoader) {
        super.onThemeLoaded(themeLoader);
        final ThemeLoader.DayDesign design = themeLoader.dayDesign;
        if (design.background != 0) {
            rootLayout.setBackgroundDrawable(loadDrawable(themeLoader.catalogId, themeLoader.packageName,
                    design.background, R.drawable.calendar_page_background));
        }
        applyCellStyle(firstLabel, design.year, design.year.typeface);
        applyCellStyle(secondLabel, design.month, design.month.typeface);
        applyCellStyle(thirdLabel, design.monthName, design.monthName.typeface);
        applyCellStyle(fourthLabel, design.day, design.day.typeface);
        applyCellStyle(fifthLabel, design.weekday, design.weekday.typeface);
        applyCellStyle(sixthLabel, design.holiday, design.holiday.typeface);

        final Rect area = design.eventRect;
        setLayoutRect(area, scrollView);
        final int indicatorSize = getResources().getDimensionPixelSize(R.dimen.calendar_scroll_indicator_size);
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
        final long millis = day.toMillis(true);
        firstLabel.setText(MonthFragment.formatLabel(design.year.format, millis, String.valueOf(day.year)));
        secondLabel.setText(MonthFragment.formatLabel(design.month.format, millis, String.valueOf(day.month + 1)));
        thirdLabel.setText(design.monthNameStrings != null && day.month < design.monthNameStrings.length
                ? design.monthNameStrings[day.month]
                : MonthFragment.formatLabel(design.monthName.format, millis, ""));
        fourthLabel.setText(MonthFragment.formatLabel(design.day.format, millis, String.valueOf(day.monthDay)));
        fifthLabel.setText(design.weekdayStrings != null && day.weekDay < design.weekdayStrings.length
                ? design.weekdayStrings[day.weekDay]
                : MonthFragment.formatLabel(design.weekday.format, millis, ""));
        final int color = day.weekDay == 0 ? design.sunColor : day.weekDay == 6 ? design.satColor : design.day.color;
        fourthLabel.setTextColor(color);
        fifthLabel.setTextColor(day.weekDay == 0 ? design.sunColor
                : day.weekDay == 6 ? design.satColor : design.weekday.color);

        // Opens at the configured first hour of the day.
        final int startHour = repository.getStartHour();
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, hourRows[startHour].getTop());
            }
        });
    }

    @Override
    public void reloadEvents() {
        if (getActivity() == null || layout == null) {
            return;
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new PageLoadTask(this, getHourMillis(0), getHourMillis(24)) {
            @Override
            public void onPostExecute(ArrayList result) {
                if (getActivity() == null || loadTask != this) {
                    return;
                }
                events = result;
                bindEvents();
            }
        };
        loadTask.execute();
    }

    /** The start of an hour of this page's day, in milliseconds; hour 24 is the next midnight. */
    public final long getHourMillis(int hour) {
        final Time time = new Time();
        time.setJulianDay(julianDay);
        time.hour = hour;
        return time.normalize(true);
    }

    /**
     * All-day entries, and timed ones that began on an earlier day, go above the hours; a timed
     * entry of this day goes into the row of its start hour, beside the others starting then.
     */
    public final void bindEvents() {
        final ThemeLoader.DayDesign design = layout.dayDesign;
        allDayLayout.removeAllViews();
        final ArrayList<ArrayList<CalendarEvent>> byHour = new ArrayList<>();
        for (int hour = 0; hour < 24; hour++) {
            byHour.add(new ArrayList<CalendarEvent>());
            while (hourRows[hour].getChildCount() > 1) {
                hourRows[hour].removeViewAt(1);
            }
        }
        final boolean is24Hour = DateFormat.is24HourFormat(getActivity());
        final String timeZone = Time.getCurrentTimezone();
        for (CalendarEvent event : events) {
            if (event.allDay || event.eventType != 1 || event.startDay != julianDay) {
                final CalendarEventView view = newEventView(design.noDurationFont);
                view.setTextWithColor(event.eventColor, event.title);
                if (event.completedTask) {
                    view.applyStrikethrough();
                }
                allDayLayout.addView(view);
            } else {
                final Time start = new Time(timeZone);
                start.set(event.start);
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
            final int width = Math.max((rowWidth - textLeft) / hourEvents.size(), 0);
            for (int i = 0; i < hourEvents.size(); i++) {
                final CalendarEvent event = hourEvents.get(i);
                final CalendarEventView view = newEventView(design.titleFont);
                final String title = event.title == null ? null
                        : formatTime(timeZone, is24Hour, event.start) + " " + event.title;
                view.setTextWithColor(event.eventColor, title);
                hourRows[hour].addView(view, new AbsoluteLayout.LayoutParams(width, hourHeight,
                        textLeft + i * width, 0));
            }
        }
    }

    public final CalendarEventView newEventView(ThemeLoader.LabelDesign font) {
        final CalendarEventView view = new CalendarEventView(getActivity());
        view.setTextSize(font.fontSizeUnit, font.fontSize);
        view.setTypeface(font.typeface, font.typeStyle);
        return view;
    }

    /** The hour cell under the touch, or null. */
    public final DayCellView findCell(MotionEvent e) {
        final int[] location = new int[2];
        for (int hour = 0; hour < 24; hour++) {
            final View row = hourRows[hour];
            row.getLocationOnScreen(location);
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
        for (DayCellView cell : hourCells) {
            cell.setSelected(false);
        }
        selectedCell = from;
        if (from == null || to == null) {
            if (listener != null) {
                listener.onRangeSelected(0, 0);
            }
            return;
        }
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
            selectRange(selectedCell != null ? selectedCell : cell, cell);
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        final DayCellView cell = findCell(e);
        if (cell == null) {
            return false;
        }
        if (!cell.isSelected()) {
            selectRange(cell, cell);
        }
        if (getActivity() instanceof CalendarBaseActivity) {
            ((CalendarBaseActivity) getActivity()).openEditor();
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
