package app.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

/**
 * Starts the app's screens with a time (and an event id), reads that time back from the intent,
 * and asks the calendar provider's sync adapters for a sync.
 */
public final class CalendarHelper {

    /**
     * The time a screen shows, in milliseconds; EventEditView's view intent uses the same key.
     */
    private static final String EXTRA_TIME = "time";

    /**
     * The event id, read by DetailActivity and NewDetailActivity.
     */
    private static final String EXTRA_ID = "id";

    /**
     * The place name MapsActivity returns.
     */
    private static final String EXTRA_LOCATION_NAME = "INTENT_EXTRA_KEY_LOCATION_NAME";

    /**
     * The time in the intent, or now when the intent has none (the widget services get intents
     * without a time).
     */
    public static long getEventTime(Intent intent) {
        return intent.getLongExtra(EXTRA_TIME, System.currentTimeMillis());
    }

    /**
     * The place name the intent carries, or null.
     */
    public static String parseLocationName(Intent intent) {
        return intent.getStringExtra(EXTRA_LOCATION_NAME);
    }

    /**
     * Opens the screen of the given class at the given time. An existing instance is brought to
     * front and gets the intent in onNewIntent.
     */
    public static void openEvent(Context context, String className, long time) {
        Intent intent = new Intent();
        intent.setClassName(context, className);
        intent.putExtra(EXTRA_TIME, time);
        context.startActivity(withFlags(context, intent));
    }

    /**
     * Opens the event view of the given class for one event instance.
     */
    public static void openEventWithId(Context context, String className, long startTime, long eventId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(context, className);
        intent.putExtra(EXTRA_TIME, startTime);
        intent.putExtra(EXTRA_ID, eventId);
        context.startActivity(withFlags(context, intent));
    }

    /**
     * SINGLE_TOP with REORDER_TO_FRONT brings an existing instance forward instead of stacking a
     * new one. A context that is not an activity (the application) needs a task to start in.
     */
    private static Intent withFlags(Context context, Intent intent) {
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        if (!(context instanceof Activity)) {
            flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        }
        intent.setFlags(flags);
        return intent;
    }

    /**
     * Asks every account's calendar sync adapter for a manual sync.
     */
    public static void requestCalendarSync() {
        requestSync(false);
    }

    /**
     * Asks every account's calendar sync adapter for a manual sync that also uploads local
     * changes.
     */
    public static void requestCalendarSyncWithUpload() {
        requestSync(true);
    }

    /**
     * A null account requests the sync for every account of the calendar authority.
     */
    private static void requestSync(boolean upload) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        if (upload) {
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
        }
        ContentResolver.requestSync(null, "com.android.calendar", extras);
    }

    /**
     * Whether a started service of this app has the given class.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.started
                    && TextUtils.equals(context.getPackageName(), info.service.getPackageName())
                    && TextUtils.equals(serviceClass.getName(), info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the path names an existing TrueType or OpenType file. An empty path (no font chosen)
     * and directories give false.
     */
    public static boolean isFontFile(String path) {
        String name = path.toLowerCase();
        return (name.endsWith(".ttf") || name.endsWith(".otf")) && new File(path).isFile();
    }

    /**
     * The installed version code of this app, or -1 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    private CalendarHelper() {
    }
}
