/*
 * Holds the constants the upcoming-event notifier reads, plus an entry point that starts that
 * notifier. The icon table has 32 entries: position 0 is the generic app icon, and positions 1 to
 * 31 are the per-day icons. A day of the month can therefore index it with no offset, so day 5
 * selects ic_stat_day_05.
 */
package app.ui;

import android.provider.CalendarContract.Instances;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsPreferenceActivity;

public final class NotificationUtil {

    /**
     * Columns requested from the instances query. The notifier looks each one up by name with
     * getColumnIndexOrThrow, so order does not matter, but removing TITLE, ALL_DAY, BEGIN or
     * CALENDAR_ID makes that lookup throw.
     */
    public static final String[] eventProjection = new String[] {
        Instances.TITLE, Instances.EVENT_LOCATION, Instances.BEGIN,
        Instances.END, Instances.ALL_DAY, Instances.CALENDAR_ID,
    };
    
    // Status bar icons, indexed by the day of the month
    public static final int[] iconResIds = new int[] {
        R.drawable.ic_stat_notify_refills,
        R.drawable.ic_stat_day_01,
        R.drawable.ic_stat_day_02,
        R.drawable.ic_stat_day_03,
        R.drawable.ic_stat_day_04,
        R.drawable.ic_stat_day_05,
        R.drawable.ic_stat_day_06,
        R.drawable.ic_stat_day_07,
        R.drawable.ic_stat_day_08,
        R.drawable.ic_stat_day_09,
        R.drawable.ic_stat_day_10,
        R.drawable.ic_stat_day_11,
        R.drawable.ic_stat_day_12,
        R.drawable.ic_stat_day_13,
        R.drawable.ic_stat_day_14,
        R.drawable.ic_stat_day_15,
        R.drawable.ic_stat_day_16,
        R.drawable.ic_stat_day_17,
        R.drawable.ic_stat_day_18,
        R.drawable.ic_stat_day_19,
        R.drawable.ic_stat_day_20,
        R.drawable.ic_stat_day_21,
        R.drawable.ic_stat_day_22,
        R.drawable.ic_stat_day_23,
        R.drawable.ic_stat_day_24,
        R.drawable.ic_stat_day_25,
        R.drawable.ic_stat_day_26,
        R.drawable.ic_stat_day_27,
        R.drawable.ic_stat_day_28,
        R.drawable.ic_stat_day_29,
        R.drawable.ic_stat_day_30,
        R.drawable.ic_stat_day_31,
    };

    /**
     * The lock covers only creating and starting the thread. The notifier's work runs afterwards
     * on its own thread, outside the lock.
     */
    public static synchronized void
    startUpdate(RefillsPreferenceActivity activity) {
        new UpcomingEventNotifier(activity).start();
    }
}
