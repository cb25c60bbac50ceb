/*
 * Shows one month as a grid of 42 day cells, starting on the week start day on or before the 1st,
 * with each cell listing the titles of the entries that cover it. onThemeLoaded cuts the theme's
 * event area into cells and styles the header and weekday labels. onLayoutChanged sets
 * firstJulianDay from year, month and the week start setting, then fills the labels and cell
 * dates. The load range, bindEvents, getEventsOn and the touch lookups all read cell i as day
 * firstJulianDay + i, so they match the cells only after onLayoutChanged has run.
 */
package jp.co.gartalin.refills.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import app.ui.TopViewBaseActivity;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.ThemeLoader;
import jp.co.gartalin.refills.calendar.view.MonthDateView;
import jp.co.gartalin.refills.view.LabelView;

/**
 * 月表示ページ<br>
 * Six weeks of day cells laid out in the theme's event area, each with the titles of its entries.
 * A tap picks a day, a double tap opens it in the day view, a long press lists its entries.
 */
public class MonthFragment extends DayCellPageFragment {

    /**
     * Told of a picked day. Returns true when it has taken care of the pick (for example by
     * moving to another month); otherwise the page selects the day itself.
     */
    public interface MonthPickListener {
        /**
         * Months are 0-based, as pickDay passes Time.month.
         */
        boolean onMonthPicked(int year, int month, int day);
    }

    /**
     * month is 0-based, as in Time; loadArguments reads year and month back and falls back to 1970
     * and 0 when a key is missing.
     */
    public static MonthFragment newInstance(boolean preview, int year, int month, int catalogId) {
        final MonthFragment fragment = new MonthFragment();
        final Bundle args = new Bundle();
        args.putBoolean("fragment_args_preview_mode", preview);
        args.putInt("fragment_args_preview_id", catalogId);
        args.putInt("fragment_args_year", year);
        args.putInt("fragment_args_month", month);
        fragment.setArguments(args);
        return fragment;
    }

    public int year = 1970;
    public int month = 0;

    /** Julian day of the first cell (top left). */
    public int firstJulianDay = 0;

    /**
     * Set in onAttach when the host implements MonthPickListener, else null.
     */
    public MonthPickListener listener = null;

    public final LabelView[] weekdayLabels = new LabelView[7];
    /**
     * Cell i is row i / 7, column i % 7; dateViews and eventLayouts share that index.
     */
    public final MonthDateView[] dateViews = new MonthDateView[42];
    public final LinearLayout[] eventLayouts = new LinearLayout[42];

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = context instanceof MonthPickListener ? (MonthPickListener) context : null;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        final Bundle args = getArguments();
        if (args != null) {
            this.year = args.getInt("fragment_args_year", 1970);
            this.month = args.getInt("fragment_args_month", 0);
        }
    }

    @Override
    public void addPageViews(FragmentActivity activity) {
        firstLabel = addLabel();
        secondLabel = addLabel();
        thirdLabel = addLabel();
        // These labels are columns, not fixed weekdays: onLayoutChanged picks each column's
        // weekday from the week start.
        for (int i = 0; i < 7; i++) {
            weekdayLabels[i] = addLabel();
        }
        // Each cell's date view and entry list are added as a pair of direct children of
        // rootLayout, so findCell can compare touches with date view bounds.
        for (int i = 0; i < 42; i++) {
            dateViews[i] = new MonthDateView(activity, null);
            rootLayout.addView(dateViews[i]);
            eventLayouts[i] = new LinearLayout(activity);
            eventLayouts[i].setOrientation(LinearLayout.VERTICAL);
            rootLayout.addView(eventLayouts[i]);
        }
    }

    @Override
    public void onThemeLoaded(ThemeLoader themeLoader) {
        super.onThemeLoaded(themeLoader);
        final ThemeLoader.MonthDesign design = themeLoader.monthDesign;
        applyHeader(themeLoader, design.background, design.year, design.month, design.monthName);
        for (int i = 0; i < 7; i++) {
            final ThemeLoader.LabelDesign weekday = design.weekdays[i];
            if (weekday == null) {
                weekdayLabels[i].setVisibility(View.GONE);
            } else {
                weekdayLabels[i].setVisibility(View.VISIBLE);
                applyCellStyle(weekdayLabels[i], weekday, weekday.typeface);
            }
        }
        // The event area is split into 7 columns and 6 rows of cells.
        final Rect area = design.eventRect;
        // Integer division drops the remainder: an area 703 pixels wide gives 100-pixel cells and
        // leaves 3 pixels unused on the right.
        final int cellWidth = area.width() / 7;
        final int cellHeight = area.height() / 6;
        for (int i = 0; i < 42; i++) {
            // Cell 9, for example, is column 2, row 1: left = area.left + 2 * cellWidth and top =
            // area.top + cellHeight.
            final int left = area.left + (i % 7) * cellWidth;
            final int top = area.top + (i / 7) * cellHeight;
            final MonthDateView dateView = dateViews[i];
            setLayoutRect(new Rect(left, top, left + cellWidth, top + cellHeight), dateView);
            dateView.setPadding(design.day.rect.left, design.day.rect.top, 0, 0);
            dateView.applyDateTextSize(design.day.fontSize, design.day.fontSizeUnit);
            dateView.setDateTypeface(design.day.typeface);
            dateView.applyHolidayTextSize(design.holiday.fontSize, design.holiday.fontSizeUnit);
            dateView.setHolidayTypeface(design.holiday.typeface);
            // The entry list starts below the date text, at the theme's top inset plus the text
            // height. That height is measured after the date size and typeface are set above, so
            // those setters must come first.
            final int dateHeight = design.day.rect.top + dateView.getDateTextHeight();
            setLayoutRect(new Rect(left, top + dateHeight, left + cellWidth, top + cellHeight), eventLayouts[i]);
        }
    }

    @Override
    public void onLayoutChanged() {
        if (layout == null) {
            return;
        }
        final ThemeLoader.MonthDesign design = layout.monthDesign;
        final int weekStart = repository.getWeekStartDay();

        final Time first = new Time();
        first.set(1, month, year);
        // normalize fills in weekDay and gmtoff for the 1st, which the next line needs. With the
        // 1st on a Wednesday (3) and weeks from Monday (1), (3 - 1 + 7) % 7 = 2, so the grid opens
        // two days earlier, on Monday. A 1st that falls on the week start gives 0, and the + 7
        // keeps the remainder non-negative when weekDay is below weekStart.
        final long firstMillis = first.normalize(true);
        // Cells start on the week start day on or before the 1st.
        firstJulianDay = Time.getJulianDay(firstMillis, first.gmtoff) - (first.weekDay - weekStart + 7) % 7;

        // The header takes its year and month from the 1st, not from the first cell, which may
        // fall in the previous month.
        firstLabel.setText(formatLabel(design.year.format, firstMillis, String.valueOf(first.year)));
        secondLabel.setText(formatLabel(design.month.format, firstMillis, String.valueOf(first.month + 1)));
        thirdLabel.setText(nameAt(design.monthNameStrings, first.month,
                formatLabel(design.monthName.format, firstMillis, "")));

        for (int i = 0; i < 7; i++) {
            // Column i shows weekday (weekStart + i) % 7: with weekStart 1, columns run from
            // Monday to Sunday and column 6 is 0. The + 1 converts to the 1-based weekday that
            // DateUtils expects.
            final int weekDay = (weekStart + i) % 7;
            weekdayLabels[i].setText(nameAt(design.weekdayStrings, weekDay,
                    DateUtils.getDayOfWeekString(weekDay + 1, DateUtils.LENGTH_SHORT)));
            // Colour is set only for the columns the theme styles; hidden columns keep their
            // current colour.
            if (design.weekdays[i] != null) {
                weekdayLabels[i].setTextColor(weekdayColor(weekDay, design.sunColor, design.satColor,
                        design.weekdays[i].color));
            }
        }

        // Recomputed only here, from the current time in the 1st's UTC offset.
        todayJulianDay = Time.getJulianDay(System.currentTimeMillis(), first.gmtoff);
        final Time day = new Time();
        for (int i = 0; i < 42; i++) {
            final int julianDay = firstJulianDay + i;
            day.setJulianDay(julianDay);
            final MonthDateView dateView = dateViews[i];
            dateView.setJulianDay(julianDay);
            dateView.setYear(day.year);
            dateView.setMonth(day.month);
            dateView.setMonthDay(day.monthDay);
            int color = weekdayColor(day.weekDay, design.sunColor, design.satColor, design.day.color);
            // Cells of the neighbouring months still show their date and still receive entries,
            // but their date is disabled and dimmed.
            final boolean inMonth = day.month == month;
            if (!inMonth) {
                // Days of the neighbouring months are dimmed.
                color &= 0x7fffffff;
            }
            // The mask clears the top bit of the alpha byte, halving it: an opaque 0xFF336699
            // becomes 0x7F336699.
            dateView.setDateColor(color);
            dateView.setDateEnabled(inMonth);
            dateView.invalidate();
        }
        updateSelection();
    }

    @Override
    public long getStartMillis() {
        // The range covers all 42 cells, days of the neighbouring months included, and ends at
        // midnight after the last cell.
        return julianDayMillis(firstJulianDay);
    }

    @Override
    public long getEndMillis() {
        return julianDayMillis(firstJulianDay + 42);
    }

    @Override
    public float offsetTextSize(float size) {
        return repository.getMonthTextSize(size);
    }

    /** Puts the titles of each day's entries into its cell. */
    @Override
    public final void bindEvents() {
        // reloadEvents starts a load only when layout is set; the month design's title font is
        // used for every cell.
        final ThemeLoader.LabelDesign font = layout.monthDesign.title;
        for (int i = 0; i < 42; i++) {
            eventLayouts[i].removeAllViews();
        }
        for (CalendarEvent event : events) {
            // Clamped to cell indexes. With firstJulianDay 200, an entry from day 198 to 201 fills
            // cells 0 and 1; an entry entirely outside the grid gives from > to and adds nothing.
            final int from = Math.max(event.startDay - firstJulianDay, 0);
            final int to = Math.min(event.endDay - firstJulianDay, 41);
            for (int i = from; i <= to; i++) {
                // Titles only, without a start time; newEventView applies the page's text size
                // setting to the font.
                eventLayouts[i].addView(newEventView(font, event, event.title));
            }
        }
    }

    /** The entries on one day. */
    public final ArrayList<CalendarEvent> getEventsOn(int julianDay) {
        // Both ends inclusive and in the order of events, which matches the cells bindEvents
        // fills.
        final ArrayList<CalendarEvent> list = new ArrayList<>();
        for (CalendarEvent event : events) {
            if (event.startDay <= julianDay && julianDay <= event.endDay) {
                list.add(event);
            }
        }
        return list;
    }

    /** Shows the selected day and today by the cell background. */
    @Override
    public final void updateSelection() {
        // Guards against calls that arrive before addPageViews has created the cells.
        if (dateViews[0] == null) {
            return;
        }
        for (int i = 0; i < 42; i++) {
            final MonthDateView dateView = dateViews[i];
            // A cell whose julian day is still 0 is never taken as selected, since 0 also means no
            // selection. Selection takes precedence over today.
            if (dateView.getJulianDay() != 0 && dateView.getJulianDay() == selectedJulianDay) {
                dateView.setBackgroundResource(R.color.calendar_selected_day);
            } else if (dateView.getJulianDay() == todayJulianDay) {
                dateView.setBackgroundResource(R.color.calendar_today);
            } else {
                dateView.setBackgroundDrawable(null);
            }
        }
    }

    /** The index of the cell under the touch, or -1. */
    public final int findCell(MotionEvent e) {
        final int x = (int) e.getX();
        final int y = (int) e.getY();
        for (int i = 0; i < 42; i++) {
            final View cell = dateViews[i];
            // Every cell is tested with half-open bounds, so a pixel on a shared edge belongs to
            // one cell only.
            if (cell.getLeft() <= x && x < cell.getRight() && cell.getTop() <= y && y < cell.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    /** Picks the day of a cell: the listener first, else the page selects it for its host. */
    @Override
    public final boolean pickDay(MotionEvent e) {
        final int cell = findCell(e);
        if (cell < 0) {
            return false;
        }
        final Time time = new Time();
        time.setJulianDay(firstJulianDay + cell);
        // A listener that returns true ends the pick here. Otherwise the page selects the day and,
        // when the host is a TopViewBaseActivity, moves the host's date there too. A hit always
        // returns true.
        if (listener != null && listener.onMonthPicked(time.year, time.month, time.monthDay)) {
            return true;
        }
        selectDate(time.year, time.month, time.monthDay);
        if (getActivity() instanceof TopViewBaseActivity) {
            ((TopViewBaseActivity) getActivity()).setDate(time.year, time.month, time.monthDay);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        final int cell = findCell(e);
        // A long press does nothing in preview mode, off the grid, or on a day with no entries.
        if (cell < 0 || previewMode) {
            return;
        }
        final ArrayList<CalendarEvent> dayEvents = getEventsOn(firstJulianDay + cell);
        if (dayEvents.isEmpty()) {
            return;
        }
        final Time time = new Time();
        time.setJulianDay(firstJulianDay + cell);
        // The list uses the month title font. The adapter's typeface stays null, so the font's own
        // typeface is used, with the font size as the theme gives it.
        final EventListAdapter adapter = new EventListAdapter(getActivity());
        adapter.font = layout.monthDesign.title;
        adapter.setEvents(dayEvents);
        final ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new EventItemClickListener(this));
        // The title is the pressed day's date with its weekday; the close button only dismisses
        // the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(DateUtils.formatDateTime(getActivity(), time.toMillis(true),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY))
                .setView(listView)
                .setNegativeButton(R.string.close, null)
                .show();
    }
}
