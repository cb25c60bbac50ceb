/*
 * Starts NotifyStatusBarService when run, using the context given at construction. It holds no
 * other state, so one instance can be run more than once.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import jp.co.gartalin.refills.notification.NotifyStatusBarService;

public final class StatusBarStarter implements Runnable {
    public final Context context;


    public StatusBarStarter(Context context) {
        this.context = context;
    }


    @Override
    public final void run() {
        Intent statusBarNotificationServiceIntent =
                new Intent(context, NotifyStatusBarService.class);

        // The action string tells the service which request this is; it must match the action the
        // service checks.
        statusBarNotificationServiceIntent.setAction(
                "jp.co.gartalin.refills.notification.NotifyStatusBarService.action.ACTION_NOTIFY_STATUS_BAR_START");

        context.startService(statusBarNotificationServiceIntent);
    }

}
