package jp.co.gartalin.refills.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.ui.UpcomingEventNotifier;
import jp.co.gartalin.refills.RefillsBroadcastReceiver;

/**
 * Keeps the status-bar notification of the next event. START (and any other request) posts it
 * anew, which also sets the alarm for the next hourly update; STOP removes it and that alarm.
 */
public class NotifyStatusBarService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if ("jp.co.gartalin.refills.notification.NotifyStatusBarService.action.ACTION_NOTIFY_STATUS_BAR_STOP".equals(action)) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
			Intent update = new Intent(getApplicationContext(), RefillsBroadcastReceiver.class);
			update.setAction("jp.co.gartalin.refills.NotifyStatusBar.action.UpdateStatusBar");
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(
					PendingIntent.getBroadcast(this, 0, update, PendingIntent.FLAG_IMMUTABLE));
			stopSelf();
			return START_NOT_STICKY;
		}
		new UpcomingEventNotifier(this).start();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
