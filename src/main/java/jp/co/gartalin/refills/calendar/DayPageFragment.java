package jp.co.gartalin.refills.calendar;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import app.ui.TopViewBaseActivity;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.ThemeLoader;
import jp.co.gartalin.refills.calendar.view.CalendarEventView;
import jp.co.gartalin.refills.calendar.view.CalendarLayout;
import jp.co.gartalin.refills.calendar.view.WeekFocusView;
import jp.co.gartalin.refills.view.LabelView;

/**
 * 週表示ページ<br>
 * Seven days from the page's first day, each in the theme's place for its row: the date, the
 * weekday and a scrolling list of the day's entries. A tap picks a day, a double tap opens it in
 * the day view.
 */
public class DayPageFragment extends CalendarFragment {

    /**
     * Told of a picked day.
     */
    public interface WeekPickListener {
        void onDateSelected(int year, int month, int day);
    }

    public static DayPageFragment newInstance(int julianDay, int catalogId, boolean preview) {
        final DayPageFragment fragment = new DayPageFragment();
        final Bundle args = new Bundle();
        args.putInt("fragment_args_julian_day", julianDay);
        args.putInt("fragment_args_preview_id", catalogId);
        args.putBoolean("fragment_args_preview_mode", preview);
        fragment.setArguments(args);
        return fragment;
    }

    /** Julian day of the page's first day. */
    public int julianDay = 2440588;

    /** 0 means no day selected. */
    public int selectedJulianDay = 0;

    public int todayJulianDay = 0;

    public WeekPickListener listener = null;

    public CalendarLayout rootLayout = null;
    public final WeekFocusView[] focusViews = new WeekFocusView[7];
    public final LabelView[] dayLabels = new LabelView[7];
    public final LabelView[] weekdayLabels = new LabelView[7];
    public final LabelView[] holidayLabels = new LabelView[7];
    public final ScrollView[] eventScrolls = new ScrollView[7];
    public final LinearLayout[] eventLayouts = new LinearLayout[7];

    /** The theme's day design of each row, or null for a row the theme leaves out. */
    public final ThemeLoader.DayCellDesign[] rowDesigns = new ThemeLoader.DayCellDesign[7];

    public ArrayList<CalendarEvent> events = new ArrayList<>();
    public PageLoadTask loadTask = null;

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        listener = context instanceof WeekPickListener ? (WeekPickListener) context : null;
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

        for (int i = 0; i < 7; i++) {
            focusViews[i] = new WeekFocusView(activity, null);
            rootLayout.addView(focusViews[i]);
        }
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
        for (int i = 0; i < 7; i++) {
            dayLabels[i] = new LabelView(activity);
            weekdayLabels[i] = new LabelView(activity);
            holidayLabels[i] = new LabelView(activity);
            rootLayout.addView(dayLabels[i]);
            rootLayout.addView(weekdayLabels[i]);
            rootLayout.addView(holidayLabels[i]);
            eventScrolls[i] = new ScrollView(activity);
            eventLayouts[i] = new LinearLayout(activity);
            eventLayouts[i].setOrientation(LinearLayout.VERTICAL);
            eventScrolls[i].addView(eventLayouts[i]);
            rootLayout.addView(eventScrolls[i]);
        }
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
        final ThemeLoader.WeekDesign design = themeLoader.weekDesign;
        if (design.background != 0) {
            rootLayout.setBackgroundDrawable(loadDrawable(themeLoader.catalogId, themeLoader.packageName,
                    design.background, R.drawable.calendar_page_background));
        }
        applyCellStyle(firstLabel, design.year, design.year.typeface);
        applyCellStyle(secondLabel, design.month, design.month.typeface);
        applyCellStyle(thirdLabel, design.monthName, design.monthName.typeface);
        applyCellStyle(fourthLabel, design.slash, design.slash.typeface);
        applyCellStyle(fifthLabel, design.month2, design.month2.typeface);
        applyCellStyle(sixthLabel, design.monthName2, design.monthName2.typeface);
        for (int i = 0; i < 7; i++) {
            // Row i takes the place the theme gives the i-th weekday from its own week start.
            final ThemeLoader.DayCellDesign row = design.days[design.weekdayAt[i]];
            rowDesigns[i] = row;
            final int visibility = row == null ? View.GONE : View.VISIBLE;
            focusViews[i].setVisibility(visibility);
            dayLabels[i].setVisibility(visibility);
            weekdayLabels[i].setVisibility(visibility);
            holidayLabels[i].setVisibility(visibility);
            eventScrolls[i].setVisibility(visibility);
            if (row == null) {
                continue;
            }
            setLayoutRect(row.focus, focusViews[i]);
            focusViews[i].setFocusRect(new Rect(row.focus));
            applyCellStyle(dayLabels[i], row.day, row.day.typeface);
            applyCellStyle(weekdayLabels[i], row.weekday, row.weekday.typeface);
            applyCellStyle(holidayLabels[i], row.holiday, row.holiday.typeface);
            setLayoutRect(row.scroll, eventScrolls[i]);
        }
    }

    @Override
    public void onLayoutChanged() {
        if (layout == null) {
            return;
        }
        final ThemeLoader.WeekDesign design = layout.weekDesign;
        final Time first = new Time();
        first.setJulianDay(julianDay);
        final long firstMillis = first.toMillis(true);
        final Time last = new Time();
        last.setJulianDay(julianDay + 6);
        final long lastMillis = last.toMillis(true);

        firstLabel.setText(MonthFragment.formatLabel(design.year.format, lastMillis, String.valueOf(last.year)));
        secondLabel.setText(MonthFragment.formatLabel(design.month.format, firstMillis, String.valueOf(first.month + 1)));
        thirdLabel.setText(monthName(design, first.month, firstMillis, design.monthName.format));
        // The second month shows only when the week runs into the next month.
        final int secondMonth = first.month != last.month ? View.VISIBLE : View.GONE;
        fourthLabel.setVisibility(secondMonth);
        fifthLabel.setVisibility(secondMonth);
        sixthLabel.setVisibility(secondMonth);
        fourthLabel.setText("/");
        fifthLabel.setText(MonthFragment.formatLabel(design.month2.format, lastMillis, String.valueOf(last.month + 1)));
        sixthLabel.setText(monthName(design, last.month, lastMillis, design.monthName2.format));

        todayJulianDay = Time.getJulianDay(System.currentTimeMillis(), first.gmtoff);
        final Time day = new Time();
        for (int i = 0; i < 7; i++) {
            final ThemeLoader.DayCellDesign row = rowDesigns[i];
            if (row == null) {
                continue;
            }
            day.setJulianDay(julianDay + i);
            final long millis = day.toMillis(true);
            final WeekFocusView focus = focusViews[i];
            focus.setJulianDay(julianDay + i);
            focus.setYear(day.year);
            focus.setMonth(day.month);
            focus.setMonthDay(day.monthDay);
            final int color = day.weekDay == 0 ? design.sunColor : day.weekDay == 6 ? design.satColor : row.day.color;
            focus.setDateColor(color);
            dayLabels[i].setText(MonthFragment.formatLabel(row.day.format, millis, String.valueOf(day.monthDay)));
            dayLabels[i].setTextColor(color);
            weekdayLabels[i].setText(design.weekdayStrings != null && day.weekDay < design.weekdayStrings.length
                    ? design.weekdayStrings[day.weekDay]
                    : DateUtils.getDayOfWeekString(day.weekDay + 1, DateUtils.LENGTH_SHORT));
            weekdayLabels[i].setTextColor(day.weekDay == 0 ? design.sunColor
                    : day.weekDay == 6 ? design.satColor : row.weekday.color);
        }
        updateSelection();
    }

    public static String monthName(ThemeLoader.WeekDesign design, int month, long millis, String format) {
        if (design.monthNameStrings != null && month < design.monthNameStrings.length) {
            return design.monthNameStrings[month];
        }
        return MonthFragment.formatLabel(format, millis, "");
    }

    @Override
    public void reloadEvents() {
        if (getActivity() == null || layout == null) {
            return;
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        final Time time = new Time();
        time.setJulianDay(julianDay);
        final long start = time.toMillis(true);
        time.setJulianDay(julianDay + 7);
        final long end = time.toMillis(true);
        loadTask = new PageLoadTask(this, start, end) {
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

    /** Puts each day's entries into its list, all-day entries first, with their start times. */
    public final void bindEvents() {
        for (int i = 0; i < 7; i++) {
            eventLayouts[i].removeAllViews();
        }
        final boolean is24Hour = DateFormat.is24HourFormat(getActivity());
        final String timeZone = Time.getCurrentTimezone();
        for (CalendarEvent event : events) {
            final int from = Math.max(event.startDay - julianDay, 0);
            final int to = Math.min(event.endDay - julianDay, 6);
            for (int i = from; i <= to; i++) {
                final ThemeLoader.DayCellDesign row = rowDesigns[i];
                if (row == null) {
                    continue;
                }
                final CalendarEventView view = new CalendarEventView(getActivity());
                view.setTextSize(row.fontSizeUnit, row.fontSize);
                view.setTypeface(row.typeface, row.typeStyle);
                String text = event.title;
                if (!event.allDay && event.eventType == 1 && event.startDay == julianDay + i && text != null) {
                    text = formatTime(timeZone, is24Hour, event.start) + " " + text;
                }
                view.setTextWithColor(event.eventColor, text);
                if (event.completedTask) {
                    view.applyStrikethrough();
                }
                eventLayouts[i].addView(view);
            }
        }
    }

    public final void selectDate(int year, int month, int day) {
        final Time time = new Time();
        time.set(day, month, year);
        final long millis = time.normalize(true);
        selectedJulianDay = Time.getJulianDay(millis, time.gmtoff);
        updateSelection();
    }

    public final void clearSelection() {
        selectedJulianDay = 0;
        updateSelection();
    }

    /** Shows the selected day and today by the background of their row. */
    public final void updateSelection() {
        if (focusViews[0] == null) {
            return;
        }
        for (int i = 0; i < 7; i++) {
            final int day = julianDay + i;
            if (day == selectedJulianDay) {
                focusViews[i].setBackgroundResource(R.color.calendar_selected_day);
            } else if (day == todayJulianDay) {
                focusViews[i].setBackgroundResource(R.color.calendar_today);
            } else {
                focusViews[i].setBackgroundDrawable(null);
            }
        }
    }

    /** The row under the touch, or -1. */
    public final int findDay(MotionEvent e) {
        final int x = (int) e.getX();
        final int y = (int) e.getY();
        for (int i = 0; i < 7; i++) {
            final View focus = focusViews[i];
            if (focus.getVisibility() == View.VISIBLE && focus.getLeft() <= x && x < focus.getRight()
                    && focus.getTop() <= y && y < focus.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    /** Picks the day of a row: the listener takes it, else the page selects it itself. */
    public final boolean pickDay(MotionEvent e) {
        final int index = findDay(e);
        if (index < 0) {
            return false;
        }
        final Time time = new Time();
        time.setJulianDay(julianDay + index);
        if (listener != null) {
            listener.onDateSelected(time.year, time.month, time.monthDay);
        } else {
            selectDate(time.year, time.month, time.monthDay);
        }
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return pickDay(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (pickDay(e) && getActivity() instanceof TopViewBaseActivity) {
            ((TopViewBaseActivity) getActivity()).openDayView();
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
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
