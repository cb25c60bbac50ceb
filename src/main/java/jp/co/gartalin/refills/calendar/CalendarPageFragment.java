package jp.co.gartalin.refills.calendar;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.ThemeLoader;
import jp.co.gartalin.refills.calendar.view.CalendarEventView;
import jp.co.gartalin.refills.calendar.view.CalendarLayout;
import jp.co.gartalin.refills.view.LabelView;

/**
 * The part the day, week and month pages share: a root layout that takes the page's gestures, the
 * theme's header labels on it, and the entries of the page's range, loaded in the background with
 * {@link PageLoadTask} and bound by the page.
 */
public abstract class CalendarPageFragment extends CalendarFragment {

    /** The arguments of a page that starts at a julian day. */
    public static Bundle julianDayArguments(int julianDay, int catalogId, boolean preview) {
        final Bundle args = new Bundle();
        args.putInt("fragment_args_julian_day", julianDay);
        args.putInt("fragment_args_preview_id", catalogId);
        args.putBoolean("fragment_args_preview_mode", preview);
        return args;
    }

    public static String formatLabel(String format, long millis, String fallback) {
        return format == null ? fallback : DateFormat.format(format, millis).toString();
    }

    /** The theme's name at the index (a month or weekday), else the fallback. */
    public static String nameAt(String[] names, int index, String fallback) {
        return names != null && index < names.length ? names[index] : fallback;
    }

    /** Sundays and Saturdays take the theme's colours for them, other days the given one. */
    public static int weekdayColor(int weekDay, int sunColor, int satColor, int color) {
        return weekDay == 0 ? sunColor : weekDay == 6 ? satColor : color;
    }

    /** The start of a julian day, in milliseconds. */
    public static long julianDayMillis(int julianDay) {
        final Time time = new Time();
        time.setJulianDay(julianDay);
        return time.toMillis(true);
    }

    /** A timed entry's title behind its start time. */
    public static String timedTitle(CalendarEvent event, String timeZone, boolean is24Hour) {
        return event.title == null ? null : formatTime(timeZone, is24Hour, event.start) + " " + event.title;
    }

    public CalendarLayout rootLayout = null;

    public ArrayList<CalendarEvent> events = new ArrayList<>();
    public PageLoadTask loadTask = null;

    /** Adds the page's own views to {@link #rootLayout}. */
    public abstract void addPageViews(FragmentActivity activity);

    /** The range of the page's entries: start inclusive, end exclusive. */
    public abstract long getStartMillis();

    public abstract long getEndMillis();

    /** Shows the loaded {@link #events}. */
    public abstract void bindEvents();

    /** A theme's text size with the page's text size setting applied (AppSettings' offsets). */
    public abstract float offsetTextSize(float size);

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        final FragmentActivity activity = getActivity();
        rootLayout = new CalendarLayout(activity);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(getResources().getColor(R.color.calendar_page_background));
        addPageViews(activity);
        rootLayout.setGestureDetector(this);
        return rootLayout;
    }

    public final LabelView addLabel() {
        final LabelView label = new LabelView(getActivity());
        rootLayout.addView(label);
        return label;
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

    /** The theme's page background, when it names one, and its year, month and month name labels. */
    public final void applyHeader(ThemeLoader themeLoader, int background, ThemeLoader.LabelDesign year,
            ThemeLoader.LabelDesign month, ThemeLoader.LabelDesign monthName) {
        if (background != 0) {
            rootLayout.setBackgroundDrawable(loadDrawable(themeLoader.catalogId, themeLoader.packageName,
                    background, R.drawable.calendar_page_background));
        }
        applyCellStyle(firstLabel, year, year.typeface);
        applyCellStyle(secondLabel, month, month.typeface);
        applyCellStyle(thirdLabel, monthName, monthName.typeface);
    }

    @Override
    public void reloadEvents() {
        if (getActivity() == null || layout == null) {
            return;
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new PageLoadTask(this, getStartMillis(), getEndMillis()) {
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

    public final CalendarEventView newEventView(ThemeLoader.LabelDesign font, CalendarEvent event, String text) {
        return newEventView(font.fontSizeUnit, font.fontSize, font.typeface, font.typeStyle, event, text);
    }

    /** An entry's text in its colour, in the given font; a completed task is struck through. */
    public final CalendarEventView newEventView(int fontSizeUnit, float fontSize, Typeface typeface, int typeStyle,
            CalendarEvent event, String text) {
        final CalendarEventView view = new CalendarEventView(getActivity());
        view.setTextSize(fontSizeUnit, offsetTextSize(fontSize));
        view.setTypeface(typeface, typeStyle);
        view.setTextWithColor(event.eventColor, text);
        if (event.completedTask) {
            view.applyStrikethrough();
        }
        return view;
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
