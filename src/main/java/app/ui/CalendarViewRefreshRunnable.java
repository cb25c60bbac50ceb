/*
 * Runnable that reloads a given CalendarView; CalendarActivity posts it with a 500 ms delay after
 * focus is gained.
 */
package app.ui;

import jp.co.gartalin.refills.CalendarView;

public final class CalendarViewRefreshRunnable implements Runnable
{

    public final CalendarView view;

    public CalendarViewRefreshRunnable(CalendarView view)
    {
        this.view = view;
    }

    @Override
    public final void run()
    {
        this.view.reload();
    }
}
