/*
 * Builds a page of seven consecutive days starting at julianDay, one themed row per day.
 * addPageViews creates six header labels and seven sets of row views. onThemeLoaded places the
 * rows from the theme's week design, hides rows the theme leaves out and records each row's design
 * in rowDesigns. onLayoutChanged then writes the header text, dates and weekday names for the
 * current julianDay, and bindEvents fills each row's list from the entries loaded between
 * getStartMillis and getEndMillis. Until onThemeLoaded has run every rowDesigns entry is null, so
 * both later steps skip every row.
 */
package jp.co.gartalin.refills.calendar;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import app.support.ColorTimeUtils;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.ThemeLoader;
import jp.co.gartalin.refills.calendar.view.WeekFocusView;
import jp.co.gartalin.refills.view.LabelView;

/**
 * 週表示ページ<br>
 * Seven days from the page's first day, each in the theme's place for its row: the date, the
 * weekday and a scrolling list of the day's entries. A tap picks a day, a double tap opens it in
 * the day view.
 */
public class DayPageFragment extends DayCellPageFragment {

    /**
     * Told of a picked day.
     */
    public interface WeekPickListener {
        /**
         * Months are 0-based, as in Time, since pickDay passes time.month straight through.
         */
        void onDateSelected(int year, int month, int day);
    }

    /**
     * Wraps the shared julian-day arguments; loadArguments reads the first day back from them.
     */
    public static DayPageFragment newInstance(int julianDay, int catalogId, boolean preview) {
        final DayPageFragment fragment = new DayPageFragment();
        fragment.setArguments(julianDayArguments(julianDay, catalogId, preview));
        return fragment;
    }

    /** Julian day of the page's first day. */
    public int julianDay = Time.EPOCH_JULIAN_DAY;

    /**
     * Set in onAttach when the host implements WeekPickListener. While it is set, pickDay hands
     * picked days to it instead of selecting them on the page.
     */
    public WeekPickListener listener = null;

    /**
     * Index i of each of these arrays is row i, the day julianDay + i; addPageViews fills them
     * all.
     */
    public final WeekFocusView[] focusViews = new WeekFocusView[7];
    public final LabelView[] dayLabels = new LabelView[7];
    public final LabelView[] weekdayLabels = new LabelView[7];
    public final LabelView[] holidayLabels = new LabelView[7];
    public final ScrollView[] eventScrolls = new ScrollView[7];
    public final LinearLayout[] eventLayouts = new LinearLayout[7];

    /** The theme's day design of each row, or null for a row the theme leaves out. */
    public final ThemeLoader.DayCellDesign[] rowDesigns = new ThemeLoader.DayCellDesign[7];

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        // Reset to null when the new host does not implement the interface, so a listener from an
        // earlier host is not kept.
        listener = context instanceof WeekPickListener ? (WeekPickListener) context : null;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        final Bundle args = getArguments();
        if (args != null) {
            // A bundle without the key leaves the page on Time.EPOCH_JULIAN_DAY.
            this.julianDay = args.getInt("fragment_args_julian_day", Time.EPOCH_JULIAN_DAY);
        }
    }

    @Override
    public void addPageViews(FragmentActivity activity) {
        // Every view, focus views included, is a direct child of rootLayout, which is why findDay
        // can compare touch points with focus view bounds directly.
        for (int i = 0; i < 7; i++) {
            focusViews[i] = new WeekFocusView(activity, null);
            rootLayout.addView(focusViews[i]);
        }
        firstLabel = addLabel();
        secondLabel = addLabel();
        thirdLabel = addLabel();
        fourthLabel = addLabel();
        fifthLabel = addLabel();
        sixthLabel = addLabel();
        for (int i = 0; i < 7; i++) {
            dayLabels[i] = addLabel();
            weekdayLabels[i] = addLabel();
            holidayLabels[i] = addLabel();
            // Each row's entries go into a vertical LinearLayout wrapped in a ScrollView, so a row
            // with more entries than fit can scroll; only the ScrollView gets a theme rect.
            eventScrolls[i] = new ScrollView(activity);
            eventLayouts[i] = new LinearLayout(activity);
            eventLayouts[i].setOrientation(LinearLayout.VERTICAL);
            eventScrolls[i].addView(eventLayouts[i]);
            rootLayout.addView(eventScrolls[i]);
        }
    }

    @Override
    public void onThemeLoaded(ThemeLoader themeLoader) {
        // After the base class, the header takes the week design's year and month labels, and
        // labels four to six take the slash, month2 and monthName2 designs used for a second
        // month.
        super.onThemeLoaded(themeLoader);
        final ThemeLoader.WeekDesign design = themeLoader.weekDesign;
        applyHeader(themeLoader, design.background, design.year, design.month, design.monthName);
        applyCellStyle(fourthLabel, design.slash, design.slash.typeface);
        applyCellStyle(fifthLabel, design.month2, design.month2.typeface);
        applyCellStyle(sixthLabel, design.monthName2, design.monthName2.typeface);
        for (int i = 0; i < 7; i++) {
            // Row i takes the place the theme gives the i-th weekday from its own week start.
            final ThemeLoader.DayCellDesign row = design.days[design.weekdayAt[i]];
            rowDesigns[i] = row;
            // A row the theme leaves out is hidden, and its null rowDesigns entry makes
            // onLayoutChanged and bindEvents skip it too.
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
            // The focus view gets its own copy of the theme rect, so a change through one does not
            // reach the other.
            focusViews[i].setFocusRect(new Rect(row.focus));
            applyCellStyle(dayLabels[i], row.day, row.day.typeface);
            applyCellStyle(weekdayLabels[i], row.weekday, row.weekday.typeface);
            applyCellStyle(holidayLabels[i], row.holiday, row.holiday.typeface);
            setLayoutRect(row.scroll, eventScrolls[i]);
        }
    }

    @Override
    public void onLayoutChanged() {
        // Nothing can be shown until a layout has been loaded.
        if (layout == null) {
            return;
        }
        final ThemeLoader.WeekDesign design = layout.weekDesign;
        final Time first = new Time();
        first.setJulianDay(julianDay);
        // Both ends are midnight of their day, used to format the header labels below.
        final long firstMillis = first.toMillis(true);
        final Time last = new Time();
        last.setJulianDay(julianDay + 6);
        final long lastMillis = last.toMillis(true);

        // The year comes from the last day and the months from the first, so a week that crosses
        // into January shows the new year beside December and, as the second month, January.
        firstLabel.setText(formatLabel(design.year.format, lastMillis, String.valueOf(last.year)));
        secondLabel.setText(formatLabel(design.month.format, firstMillis, String.valueOf(first.month + 1)));
        thirdLabel.setText(nameAt(design.monthNameStrings, first.month,
                formatLabel(design.monthName.format, firstMillis, "")));
        // The second month shows only when the week runs into the next month.
        final int secondMonth = first.month != last.month ? View.VISIBLE : View.GONE;
        fourthLabel.setVisibility(secondMonth);
        fifthLabel.setVisibility(secondMonth);
        sixthLabel.setVisibility(secondMonth);
        // The slash is set on every pass but shows only together with the second month.
        fourthLabel.setText("/");
        fifthLabel.setText(formatLabel(design.month2.format, lastMillis, String.valueOf(last.month + 1)));
        sixthLabel.setText(nameAt(design.monthNameStrings, last.month,
                formatLabel(design.monthName2.format, lastMillis, "")));

        // Today is worked out from the current time in the first day's UTC offset. It is
        // recomputed only when onLayoutChanged runs, so the today mark does not move on its own at
        // midnight.
        todayJulianDay = Time.getJulianDay(System.currentTimeMillis(), first.gmtoff);
        // One Time is reused for all rows; setJulianDay resets its fields on each pass.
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
            // Sunday and Saturday take the theme's weekend colours for the date and the weekday;
            // other days use the row's own colours. The focus view gets the same date colour.
            final int color = weekdayColor(day.weekDay, design.sunColor, design.satColor, row.day.color);
            focus.setDateColor(color);
            dayLabels[i].setText(formatLabel(row.day.format, millis, String.valueOf(day.monthDay)));
            dayLabels[i].setTextColor(color);
            // Time.weekDay counts Sunday as 0, while DateUtils.getDayOfWeekString takes Calendar's
            // 1-based Sunday, hence the + 1. The theme's weekday names take precedence when given.
            weekdayLabels[i].setText(nameAt(design.weekdayStrings, day.weekDay,
                    DateUtils.getDayOfWeekString(day.weekDay + 1, DateUtils.LENGTH_SHORT)));
            weekdayLabels[i].setTextColor(weekdayColor(day.weekDay, design.sunColor, design.satColor,
                    row.weekday.color));
        }
        // Rerun so the marks follow the new julianDay and todayJulianDay.
        updateSelection();
    }

    @Override
    public long getStartMillis() {
        return julianDayMillis(julianDay);
    }

    @Override
    public long getEndMillis() {
        // Midnight after the seventh day, so no entry that starts on the day after the page is
        // loaded.
        return julianDayMillis(julianDay + 7);
    }

    @Override
    public float offsetTextSize(float size) {
        return repository.getWeekTextSize(size);
    }

    /** Puts each day's entries into its list, all-day entries first, with their start times. */
    @Override
    public final void bindEvents() {
        // Emptied first so that a reload replaces the lists rather than adding to them.
        for (int i = 0; i < 7; i++) {
            eventLayouts[i].removeAllViews();
        }
        // The 24-hour setting and the time zone are read once per bind, not once per entry.
        final boolean is24Hour = DateFormat.is24HourFormat(getActivity());
        final String timeZone = ColorTimeUtils.getTimeZoneId(getActivity(), false);
        for (CalendarEvent event : events) {
            // Clamped to rows 0 to 6. With julianDay 100, an entry from day 98 to 102 fills rows 0
            // to 2. One ending on day 99 gives to = -1 and one starting on day 108 gives from = 8,
            // so for neither does the loop run.
            final int from = Math.max(event.startDay - julianDay, 0);
            final int to = Math.min(event.endDay - julianDay, 6);
            for (int i = from; i <= to; i++) {
                final ThemeLoader.DayCellDesign row = rowDesigns[i];
                if (row == null) {
                    continue;
                }
                // Only the entry's own start day gets the time prefix, and only when it is not all
                // day and its eventType is 1. Later days of a span, and all other entries, show
                // the bare title; timedTitle gives null for an entry without a title.
                final String text = !event.allDay && event.eventType == 1 && event.startDay == julianDay + i
                        ? timedTitle(event, timeZone, is24Hour) : event.title;
                eventLayouts[i].addView(newEventView(row.fontSizeUnit, row.fontSize, row.typeface, row.typeStyle,
                        event, text));
            }
        }
    }

    /** Shows the selected day and today by the background of their row. */
    @Override
    public final void updateSelection() {
        // The arrays are empty until addPageViews has run, yet the public selectDate and
        // clearSelection can reach this method at any time.
        if (focusViews[0] == null) {
            return;
        }
        for (int i = 0; i < 7; i++) {
            final int day = julianDay + i;
            // Selection takes precedence over today when both fall on one row; every other row
            // loses any earlier mark.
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
        // Coordinates are truncated and compared with half-open bounds, so a pixel on a shared
        // edge belongs to at most one row. Hidden rows are skipped so their stale bounds cannot
        // take a touch.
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
    @Override
    public final boolean pickDay(MotionEvent e) {
        final int index = findDay(e);
        if (index < 0) {
            return false;
        }
        final Time time = new Time();
        time.setJulianDay(julianDay + index);
        // With a listener, selection is left to it; without one, the page selects the day and
        // updates the marks. A hit returns true either way, which lets onDoubleTap go on to open
        // the day view.
        if (listener != null) {
            listener.onDateSelected(time.year, time.month, time.monthDay);
        } else {
            selectDate(time.year, time.month, time.monthDay);
        }
        return true;
    }
}
