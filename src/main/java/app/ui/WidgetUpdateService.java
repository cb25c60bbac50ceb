/*
 * Keeps the app's home-screen widgets refreshed in six sizes. Refreshes are triggered by start
 * commands, by screen and clock broadcasts, by calendar content changes debounced through
 * UpdateHandler, and by an exact alarm at the top of each hour. Each size's updateWidget method
 * builds one intent per placed widget and hands it to queueUpdate, which starts the target
 * services one at a time, two seconds apart, through DelayedStartTask and the shared
 * pendingIntents queue. The content observer and screen receiver are registered only while widgets
 * exist and permissions are granted, and the service stops itself once no widget remains.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Timer;

import androidx.core.app.AlarmManagerCompat;
import app.support.PermissionChecker;
import compat.ReceiverCompat;
import jp.co.gartalin.refills.CalendarWidgetService;
import jp.co.gartalin.refills.CalendarWidgetService3;
import jp.co.gartalin.refills.CalendarWidgetService4;
import jp.co.gartalin.refills.RefillsBroadcastReceiver;
import jp.co.gartalin.refills.RefillsWidget4x1Service;
import jp.co.gartalin.refills.RefillsWidgetService;
import jp.co.gartalin.refills.RefillsWidgetService2;

public final class WidgetUpdateService extends Service
{
	/**
	 * Created in onCreate, registered by registerObservers, and unregistered in onDestroy or on a
	 * disable command, with observerRegistered recording which state it is in.
	 */
	public ContentObserver contentObserver = null;
	public ScreenAndTimeReceiver screenReceiver = null;
	public IntentFilter screenFilter = null;
	public boolean observerRegistered = false;
	/**
	 * Both flags keep registration and unregistration from running twice; the framework throws
	 * when a receiver that is not registered is unregistered.
	 */
	public boolean receiverRegistered = false;
	/**
	 * The id of the latest start request, passed to stopSelf so the stop is skipped if a newer
	 * request has arrived.
	 */
	public int startId;
	public UpdateHandler updateHandler;
	/**
	 * Null when no update chain is running; otherwise it holds the intents waiting behind the one
	 * currently scheduled. It is written both here and by DelayedStartTask on its timer thread.
	 */
	public LinkedList<Intent> pendingIntents = null;

	public void registerObservers()
	{
		// If no widget of any size is placed, there is nothing to keep fresh, so nothing is
		// registered.
		if (getWidget2x1Ids().length == 0 && getWidget2x2Ids().length == 0 && getWidget4x1Ids().length == 0 && getWidget4x4Ids().length == 0 && getWidget6x6Ids().length == 0 && getWidget4x2Ids().length == 0)
		{
			return;
		}
		// Without the required permissions the observer and receiver stay unregistered until a
		// later call here finds them granted.
		if (!PermissionChecker.hasRequiredPermissions(getApplicationContext()))
		{
			return;
		}
		if (!observerRegistered)
		{
			// notifyForDescendants is true, so changes to any URI under the events path also reach
			// the observer.
			Uri uri = Uri.parse("content://com.android.calendar/events");
			getApplicationContext().getContentResolver().registerContentObserver(uri, true, contentObserver);
			observerRegistered = true;
		}
		if (!receiverRegistered)
		{
			// From API 26, registration goes through ReceiverCompat; older releases use the plain
			// Context call.
			if (Build.VERSION.SDK_INT >= 26)
			{
				ReceiverCompat.registerReceiver(getApplicationContext().getApplicationContext(), screenReceiver, screenFilter);
			}
			else
			{
				getApplicationContext().getApplicationContext().registerReceiver(screenReceiver, screenFilter);
			}
			receiverRegistered = true;
		}
	}

	public void onCreate()
	{
		super.onCreate();

		// The handler must exist before the content observer, which posts to it; created without a
		// Looper, it binds to the thread running onCreate.
		this.updateHandler = new UpdateHandler(this);

		// calendar changes are collected and applied one minute later
		this.contentObserver = new ContentObserver(this.updateHandler)
		{
			public void onChange(boolean selfChange)
			{
				Handler handler = WidgetUpdateService.this.updateHandler;

				if (handler != null)
				{
					// Removing any pending message first makes this a debounce: a burst of
					// calendar changes refreshes the widgets once, one minute after the last
					// change.
					handler.removeMessages(1234);
					handler.sendEmptyMessageDelayed(1234, DateUtils.MINUTE_IN_MILLIS);
				}
			}
		};
		this.screenReceiver = new ScreenAndTimeReceiver();
		this.screenFilter = new IntentFilter();
		this.screenFilter.addAction("android.intent.action.SCREEN_ON");
		this.screenFilter.addAction("android.intent.action.SCREEN_OFF");
		this.screenFilter.addAction("android.intent.action.CONFIGURATION_CHANGED");
		this.screenFilter.addAction("android.intent.action.TIME_SET");
		this.screenFilter.addAction("android.intent.action.TIMEZONE_CHANGED");

		// Arms the hourly alarm as soon as the service is created, even before any command
		// arrives.
		scheduleHourlyUpdate();
	}

	public void onDestroy()
	{
		if (this.observerRegistered)
		{
			getApplicationContext().getContentResolver().unregisterContentObserver(this.contentObserver);
			this.observerRegistered = false;
		}
		if (this.receiverRegistered)
		{
			getApplicationContext().getApplicationContext().unregisterReceiver(this.screenReceiver);
			this.receiverRegistered = false;
		}
		super.onDestroy();
	}

	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Returns the ids of all placed widgets handled by Widget2x1Receiver, with an empty array
	 * meaning none. The other five getters differ only in the receiver class, and the 6x6 ids come
	 * from Widget4x4AltReceiver.
	 */
	public int[] getWidget2x1Ids()
	{
		ComponentName widgetName = new ComponentName(getApplicationContext(), Widget2x1Receiver.class);
		return AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(widgetName);
	}

	public int[] getWidget2x2Ids()
	{
		ComponentName widgetName = new ComponentName(getApplicationContext(), Widget2x2Receiver.class);
		return AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(widgetName);
	}

	public int[] getWidget4x1Ids()
	{
		ComponentName widgetName = new ComponentName(getApplicationContext(), Widget4x1Receiver.class);
		return AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(widgetName);
	}

	public int[] getWidget4x2Ids()
	{
		ComponentName widgetName = new ComponentName(getApplicationContext(), Widget4x2Receiver.class);
		return AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(widgetName);
	}

	public int[] getWidget4x4Ids()
	{
		ComponentName widgetName = new ComponentName(getApplicationContext(), Widget4x4Receiver.class);
		return AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(widgetName);
	}

	public int[] getWidget6x6Ids()
	{
		ComponentName widgetName = new ComponentName(getApplicationContext(), Widget4x4AltReceiver.class);
		return AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(widgetName);
	}

	public void updateWidget2x1()
	{
		int[] appWidgetIds = getWidget2x1Ids();
		if (appWidgetIds.length == 0)
			return;
		for (int appWidgetId : appWidgetIds)
		{
			Intent updateIntent = new Intent(getApplicationContext(), RefillsWidgetService.class);
			updateIntent.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET2x1_UPDATE");
			updateIntent.putExtra("appWidgetId", appWidgetId);
			updateIntent.setData(Uri.withAppendedPath(Uri.parse("refills_widget://widget/id/"), String.valueOf(appWidgetId)));
			queueUpdate(updateIntent);
		}
	}

	public void updateWidget2x2()
	{
		int[] appWidgetIds = getWidget2x2Ids();
		if (appWidgetIds.length == 0)
			return;
		for (int appWidgetId : appWidgetIds)
		{
			Intent updateIntent = new Intent(getApplicationContext(), CalendarWidgetService3.class);
			updateIntent.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET2x2_UPDATE");
			updateIntent.putExtra("appWidgetId", appWidgetId);
			updateIntent.setData(Uri.withAppendedPath(Uri.parse("refills_widget://widget/id/"), String.valueOf(appWidgetId)));
			queueUpdate(updateIntent);
		}
	}

	public void updateWidget4x1()
	{
		int[] appWidgetIds = getWidget4x1Ids();
		if (appWidgetIds.length == 0)
			return;
		for (int appWidgetId : appWidgetIds)
		{
			Intent updateIntent = new Intent(getApplicationContext(), RefillsWidget4x1Service.class);
			updateIntent.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET4x1_UPDATE");
			updateIntent.putExtra("appWidgetId", appWidgetId);
			updateIntent.setData(Uri.withAppendedPath(Uri.parse("refills_widget://widget/id/"), String.valueOf(appWidgetId)));
			queueUpdate(updateIntent);
		}
	}

	public void updateWidget4x2()
	{
		int[] appWidgetIds = getWidget4x2Ids();
		if (appWidgetIds.length == 0)
			return;
		for (int appWidgetId : appWidgetIds)
		{
			Intent updateIntent = new Intent(getApplicationContext(), CalendarWidgetService4.class);
			updateIntent.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET4x2_UPDATE");
			updateIntent.putExtra("appWidgetId", appWidgetId);
			updateIntent.setData(Uri.withAppendedPath(Uri.parse("refills_widget://widget/id/"), String.valueOf(appWidgetId)));
			queueUpdate(updateIntent);
		}
	}

	public void updateWidget4x4()
	{
		int[] appWidgetIds = getWidget4x4Ids();
		if (appWidgetIds.length == 0)
			return;
		for (int appWidgetId : appWidgetIds)
		{
			Intent updateIntent = new Intent(getApplicationContext(), RefillsWidgetService2.class);
			updateIntent.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET4x4_UPDATE");
			updateIntent.putExtra("appWidgetId", appWidgetId);
			updateIntent.setData(Uri.withAppendedPath(Uri.parse("refills_widget://widget/id/"), String.valueOf(appWidgetId)));
			queueUpdate(updateIntent);
		}
	}

	public void updateWidget6x6()
	{
		int[] appWidgetIds = getWidget6x6Ids();
		if (appWidgetIds.length == 0)
			return;
		for (int appWidgetId : appWidgetIds)
		{
			Intent updateIntent = new Intent(getApplicationContext(), CalendarWidgetService.class);
			updateIntent.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET6x6_UPDATE");
			updateIntent.putExtra("appWidgetId", appWidgetId);
			updateIntent.setData(Uri.withAppendedPath(Uri.parse("refills_widget://widget/id/"), String.valueOf(appWidgetId)));
			queueUpdate(updateIntent);
		}
	}

	public void updateAllWidgets()
	{
		// Queues every size in the same order as UpdateHandler, then re-arms the alarm for the
		// next top of the hour.
		updateWidget2x1();
		updateWidget2x2();
		updateWidget4x1();
		updateWidget4x4();
		updateWidget6x6();
		updateWidget4x2();

		scheduleHourlyUpdate();
	}

	public void scheduleHourlyUpdate()
	{
		// Computes the next top of the hour in local time. At 14:37 the target is 15:00 the same
		// day; at 23:20 the hour becomes 24, which normalize turns into 00:00 of the next day.
		long currentTimeMillis = System.currentTimeMillis();

		Time startTime = new Time();

		startTime.set(currentTimeMillis);
		startTime.normalize(true);

		int year = startTime.year;
		int month = startTime.month;
		int day = startTime.monthDay;
		int hour = startTime.hour;

		startTime = new Time();

		// set(day, month, year) yields midnight of today, so only the hour needs setting below.
		startTime.set(day, month, year);
		startTime.normalize(true);

		// start of the next hour
		startTime.set(0, 0, hour + 1, startTime.monthDay, startTime.month, startTime.year);
		startTime.normalize(true);

		AlarmManager alarmManager = (AlarmManager) getSystemService("alarm");
		Intent alarmIntent = new Intent(getApplicationContext(), RefillsBroadcastReceiver.class);

		alarmIntent.setAction("jp.co.gartalin.refills.WidgetUpdateService.action.UpdateAllWidget");

		// Request code 0 and the fixed action make this the same PendingIntent on every call, so
		// cancel removes any earlier alarm and at most one hourly alarm is pending.
		PendingIntent operation = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

		alarmManager.cancel(operation);

		// RTC, unlike RTC_WAKEUP, does not wake a sleeping device; the alarm is delivered when the
		// device next wakes.
		AlarmManagerCompat.setExact(alarmManager, AlarmManager.RTC, startTime.toMillis(true), operation);
	}

	/**
	 * Handles the debounced calendar-change message posted by the content observer. It holds the
	 * service only weakly, so a queued message does not keep a destroyed service alive, and it
	 * drops the message once the service is gone.
	 */
	public static final class UpdateHandler extends Handler
	{
		public final WeakReference<WidgetUpdateService> serviceRef;

		public UpdateHandler(WidgetUpdateService service)
		{
			this.serviceRef = new WeakReference<>(service);
		}

		public void handleMessage(Message msg)
		{
			WidgetUpdateService service = this.serviceRef.get();
			if (service == null)
				return;
			// Only message 1234, as posted by the content observer, is handled. It queues all six
			// sizes but, unlike updateAllWidgets, does not re-arm the hourly alarm.
			switch (msg.what)
			{
			case 1234:
				service.updateWidget2x1();
				service.updateWidget2x2();
				service.updateWidget4x1();
				service.updateWidget4x4();
				service.updateWidget6x6();
				service.updateWidget4x2();
				break;
			}
		}
	}

	public final class ScreenAndTimeReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			// Screen-on re-runs registerObservers. It then refreshes everything only when the date
			// stored under preferences_widget_last_update_ymd_key differs from today's date as
			// formatted by RefTime.formatSlashDate; a missing key reads as the default.
			if (intent.getAction().equals("android.intent.action.SCREEN_ON"))
			{
				WidgetUpdateService.this.registerObservers();
				if (!PreferenceManager.getDefaultSharedPreferences(WidgetUpdateService.this.getApplicationContext()).getString("preferences_widget_last_update_ymd_key", "").equals(new RefTime(System.currentTimeMillis()).formatSlashDate()))
				{
					WidgetUpdateService.this.updateAllWidgets();
				}
			}
			else
				if (!intent.getAction().equals("android.intent.action.SCREEN_OFF"))
				{
					// A configuration change queues every size except 2x1 and leaves the hourly
					// alarm as it is.
					if (intent.getAction().equals("android.intent.action.CONFIGURATION_CHANGED"))
					{
						WidgetUpdateService.this.updateWidget2x2();
						WidgetUpdateService.this.updateWidget4x1();
						WidgetUpdateService.this.updateWidget4x4();
						WidgetUpdateService.this.updateWidget6x6();
						WidgetUpdateService.this.updateWidget4x2();
					}
					else
						if ((intent.getAction().equals("android.intent.action.TIME_SET")) || (intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED")))
							if (!PreferenceManager.getDefaultSharedPreferences(WidgetUpdateService.this.getApplicationContext()).getString("preferences_widget_last_update_ymd_key", "").equals(new RefTime(System.currentTimeMillis()).formatSlashDate()))
								WidgetUpdateService.this.updateAllWidgets();
				}
		}
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		this.startId = startId;
		// A sticky restart delivers a null intent, and then this only returns.
		if (intent != null)
		{
			if (intent.getAction().equals("jp.co.gartalin.refills.action.REFILLS_ALL_WIDGET_UPDATE"))
			{
				updateAllWidgets();
			}
			else
				if (intent.getAction().equals("jp.co.gartalin.refills.action.REFILLS_WIDGET_UPDATE_ENABLED"))
				{
					// The enable command only registers the observer and receiver; it refreshes no
					// widget.
					registerObservers();
				}
				else
					if (intent.getAction().equals("jp.co.gartalin.refills.action.REFILLS_WIDGET_UPDATE_DISABLED"))
					{
						int[] appWidgetIds2x1 = getWidget2x1Ids();
						int[] appWidgetIds2x2 = getWidget2x2Ids();
						int[] appWidgetIds4x1 = getWidget4x1Ids();
						int[] appWidgetIds4x4 = getWidget4x4Ids();
						int[] appWidgetIds6x6 = getWidget6x6Ids();
						int[] appWidgetIds4x2 = getWidget4x2Ids();
						// The observer and receiver are unregistered only once the last widget of
						// every size is gone; removing one of several widgets changes nothing.
						if ((appWidgetIds2x1.length == 0) && (appWidgetIds2x2.length == 0) && (appWidgetIds4x1.length == 0) && (appWidgetIds4x4.length == 0) && (appWidgetIds6x6.length == 0) && (appWidgetIds4x2.length == 0))
						{
							if (this.observerRegistered)
							{
								getApplicationContext().getContentResolver().unregisterContentObserver(this.contentObserver);
								this.observerRegistered = false;
							}
							if (this.receiverRegistered)
							{
								getApplicationContext().getApplicationContext().unregisterReceiver(this.screenReceiver);
								this.receiverRegistered = false;
							}
						}
					}
					else
					{
						// A per-size update action is forwarded to that size's widget service with
						// the same action, extras and data, including the widget id; any other
						// action is dropped.
						Intent service = null;
						if (intent.getAction().equals("jp.co.gartalin.refills.action.REFILLS_WIDGET2x1_UPDATE"))
							service = new Intent(getApplicationContext(), RefillsWidgetService.class);
						else
							if (intent.getAction().equals("jp.co.gartalin.refills.action.REFILLS_WIDGET2x2_UPDATE"))
								service = new Intent(getApplicationContext(), CalendarWidgetService3.class);
							else
								if (intent.getAction().equals("jp.co.gartalin.refills.action.REFILLS_WIDGET4x1_UPDATE"))
									service = new Intent(getApplicationContext(), RefillsWidget4x1Service.class);
								else
									if (intent.getAction().equals("jp.co.gartalin.refills.action.REFILLS_WIDGET4x4_UPDATE"))
										service = new Intent(getApplicationContext(), RefillsWidgetService2.class);
									else
										if (intent.getAction().equals("jp.co.gartalin.refills.action.REFILLS_WIDGET6x6_UPDATE"))
											service = new Intent(getApplicationContext(), CalendarWidgetService.class);
										else
											if (intent.getAction().equals("jp.co.gartalin.refills.action.REFILLS_WIDGET4x2_UPDATE"))
												service = new Intent(getApplicationContext(), CalendarWidgetService4.class);
						if (service != null)
						{
							service.setAction(intent.getAction());
							service.putExtras(intent);
							service.setData(intent.getData());

							queueUpdate(service);
						}
					}
			// Checked after every non-null command, so the service stops itself whenever no widget
			// of any size remains.
			if (getWidget2x1Ids().length + getWidget2x2Ids().length + getWidget4x1Ids().length + getWidget4x4Ids().length + getWidget6x6Ids().length + getWidget4x2Ids().length == 0)
			{
				stopSelf(this.startId);
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, delivering the
		// null intent handled above.
		return START_STICKY;
	}

	// update services are started one after another, 2 seconds apart
	public void queueUpdate(Intent updateIntent)
	{
		// With no chain running, this intent is queued, taken straight back out and scheduled two
		// seconds from now. The queue stays allocated but empty, so calls made before that task
		// runs take the else branch and wait behind it.
		if (this.pendingIntents == null)
		{
			this.pendingIntents = new LinkedList<Intent>();
			this.pendingIntents.offer(updateIntent);
			Intent intent = this.pendingIntents.poll();

			if (intent != null)
			{
				DelayedStartTask task = new DelayedStartTask(this, intent);
				task.timer = new Timer();
				task.timer.schedule(task, 2000L);
			}
			else
			{
				this.pendingIntents = null;
			}
		}
		else
		{
			// A chain is running, so the intent waits at the tail. It is started by the
			// DelayedStartTask that polls it, two seconds after the previous start.
			this.pendingIntents.offer(updateIntent);
		}
	}
}
