package jp.co.gartalin.refills.calendar;

import android.text.format.Time;
import android.view.MotionEvent;

import app.ui.TopViewBaseActivity;

/**
 * A page of day cells (the week and month pages): it marks a selected day and today, a tap picks
 * the day under it, a double tap picks it and opens it in the day view.
 */
public abstract class DayCellPageFragment extends CalendarPageFragment {

    /** 0 means no day selected. */
    public int selectedJulianDay = 0;

    public int todayJulianDay = 0;

    /** Shows the selected day and today on the cells. */
    public abstract void updateSelection();

    /** Picks the day under the touch; false when there is none. */
    public abstract boolean pickDay(MotionEvent e);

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
}
