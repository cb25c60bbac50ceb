/*
 * Runnable that requests a calendar sync and, when startSync is set, also starts the task sync
 * service with a mode of -1 and a count of 0 as intent extras.
 */
package app.ui;

import android.content.Intent;

import jp.co.gartalin.refills.Refills;

public final class GoogleTaskSyncRunnable implements Runnable
{

    public final Refills refills;
    public final boolean startSync;

    public GoogleTaskSyncRunnable(Refills refills, boolean startSync)
    {
        this.refills = refills;
        this.startSync = startSync;
    }

    @Override
    public final void run()
    {
        CalendarHelper.requestCalendarSync();

        // The calendar sync above runs regardless of this flag.
        if (this.startSync)
        {
            Intent intent = new Intent(this.refills, GoogleTaskSyncService.class);

            intent.putExtra("GOOGLE_TASK_SYNC_MODE_INTENT_KEY", -1);
            intent.putExtra("GOOGLE_TASK_SYNC_COUNT_INTENT_KEY", 0);

            this.refills.startService(intent);
        }
    }
}
