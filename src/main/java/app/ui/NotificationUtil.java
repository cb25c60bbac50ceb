package app.ui;

import android.provider.CalendarContract.Instances;

import jp.co.gartalin.refills.RefillsPreferenceActivity;

public final class NotificationUtil {

    /**
     * Projection for the instance query. Columns are read by name, so their order here does not
     * matter.
     */
    public static final String[] eventProjection = new String[] {
        Instances.TITLE, Instances.EVENT_LOCATION, Instances.BEGIN,
        Instances.END, Instances.ALL_DAY, Instances.CALENDAR_ID,
    };
    
    // Status bar icons, indexed by the day of the month
    public static final int[] iconResIds = new int[] {
        2131230937,
        2131231077,
        2131231078,
        2131231079,
        2131231080,
        2131231081,
        2131231082,
        2131231083,
        2131231084,
        2131231085,
        2131231086,
        2131231087,
        2131231088,
        2131231089,
        2131231090,
        2131231091,
        2131231092,
        2131231093,
        2131231094,
        2131231095,
        2131231096,
        2131231097,
        2131231098,
        2131231099,
        2131231100,
        2131231101,
        2131231102,
        2131231103,
        2131231104,
        2131231105,
        2131231106,
        2131231107,
    };

    /**
     * synchronized only covers starting the thread. Each call starts a new notifier, and the runs
     * themselves are not serialised.
     */
    public static synchronized void
    startUpdate(RefillsPreferenceActivity activity) {
        new UpcomingEventNotifier(activity).start();
    }
}
