/*
 * Receives system and app broadcasts and turns each into a service start. After boot it may start
 * the status-bar notification service and then tries a task sync. Time and time-zone changes
 * restart the notification service only if it is already running. The app's own sync, status-bar
 * update and widget update actions start the matching service. The two public static helpers hold
 * the checks these paths share, so other code can start the same services under the same guards.
 */
package jp.co.gartalin.refills;

import app.ui.GoogleTaskSyncService;
import app.ui.CalendarHelper;
import app.ui.WidgetUpdateService;

import androidx.core.content.ContextCompat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import app.support.PermissionChecker;

import jp.co.gartalin.refills.notification.NotifyStatusBarService;

import logging.Logger;

public class RefillsBroadcastReceiver extends BroadcastReceiver {

    /**
     * Starts the status-bar service with its start action only when the settings enable status-bar
     * notifications; otherwise it does nothing.
     */
    public static void startStatusBarService(final Context context, final AppSettings settings)
    {
        if(settings.isStatusBarNotificationEnabled())
        {
            Intent startIntent = new Intent(context, NotifyStatusBarService.class);
            startIntent.setAction("jp.co.gartalin.refills.notification.NotifyStatusBarService.action.ACTION_NOTIFY_STATUS_BAR_START");
            // startService can throw IllegalStateException when the platform does not let the app
            // start a background service. The failure is only logged, under the onReceive() tag,
            // and the broadcast still completes.
            try
            {
                context.startService(startIntent);
            }
            catch(IllegalStateException e)
            {
                Logger.info("RefillsBroadcastReceiver", "onReceive() error=\"%s\"", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Starts a task sync only when the required permissions are granted, passing -1 as the mode
     * extra and 0 as the count extra.
     */
    public static void startTaskSync(final Context context)
    {
        if(PermissionChecker.hasRequiredPermissions(context))
        {
            Intent startIntent = new Intent(context, GoogleTaskSyncService.class);
            startIntent.putExtra("GOOGLE_TASK_SYNC_MODE_INTENT_KEY", -1);
            startIntent.putExtra("GOOGLE_TASK_SYNC_COUNT_INTENT_KEY", 0);
            // From API 26 the sync service is started as a foreground service, which must then
            // call startForeground soon after starting or the platform stops it.
            if (Build.VERSION.SDK_INT >= 26)
            {
                ContextCompat.startForegroundService(context, startIntent);
            }
            else
            {
                context.startService(startIntent);
            }
        }
    }

    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        AppSettings settings = AppSettings.getInstance(context);

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            boolean opt;
            // Reads the boolean preference keyed by the option_opt101 string while holding the
            // settings object's lock. A missing key reads as false, so the status-bar service is
            // not started.
            synchronized (settings) {
                Context ctx = settings.context;
                opt = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ctx.getString(R.string.option_opt101), false);
            }
            if(opt)
            {
                startStatusBarService(context, settings);
            }
            // Sync is attempted after boot whether or not that preference is set; startTaskSync
            // still checks permissions.
            startTaskSync(context);
        }
        else if ("android.intent.action.TIMEZONE_CHANGED".equals(intent.getAction()))
        {
            // The service is restarted only if it is running, so a stopped service stays stopped.
            // Restarting sends the start action again.
            boolean isServiceRunning = CalendarHelper.isServiceRunning(context, NotifyStatusBarService.class);
            if(isServiceRunning)
            {
                startStatusBarService(context, settings);
            }
        }
        else if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()))
        {
            boolean isServiceRunning = CalendarHelper.isServiceRunning(context, NotifyStatusBarService.class);
            if(isServiceRunning)
            {
                startStatusBarService(context, settings);
            }
        }
        else if("jp.co.gartalin.refills.GoogleTaskAsyncService.ACTION_START_SYNCHRONIZATION".equals(intent.getAction()))
        {
            startTaskSync(context);
        }
        else if("jp.co.gartalin.refills.notification.NotifyStatusBarService.action.ACTION_NOTIFY_STATUS_BAR_UPDATE".equals(intent.getAction()))
        {
            startStatusBarService(context, settings);
        }
        else if("jp.co.gartalin.refills.NotifyStatusBar.action.UpdateStatusBar".equals(intent.getAction()))
        {
            startStatusBarService(context, settings);
        }
        else if("jp.co.gartalin.refills.WidgetUpdateService.action.UpdateAllWidget".equals(intent.getAction()))
        {
            Intent startIntent = new Intent(context, WidgetUpdateService.class);
            startIntent.setAction("jp.co.gartalin.refills.action.REFILLS_ALL_WIDGET_UPDATE");
            // Without the required permissions this broadcast does nothing.
            if(PermissionChecker.hasRequiredPermissions(context))
            {
                try
                {
                    context.startService(startIntent);
                }
                catch(IllegalStateException e)
                {
                    Logger.info("RefillsBroadcastReceiver", "onReceive() error=\"%s\"", e.getLocalizedMessage());
                }
            }
        }
    }
}
