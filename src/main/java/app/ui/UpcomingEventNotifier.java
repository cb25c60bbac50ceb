/*
 * Runs on its own thread and rebuilds the app's ongoing status-bar notification, then schedules
 * the next rebuild. It first collects the non-default calendars that a boolean preference keyed by
 * the calendar id switches on. If any exist, it queries their instances over 31 days from today's
 * midnight. While scanning, it counts events starting today and writes the first event starting
 * after now into the text. Notification id 0 is then posted, with the no-event text if nothing
 * qualified. Finally an exact alarm is set for the top of the next hour, which broadcasts to the
 * app's receiver.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.Refills;
import jp.co.gartalin.refills.RefillsBroadcastReceiver;
import jp.co.gartalin.refills.AppSettings;
import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class UpcomingEventNotifier extends Thread {

    /**
     * Used for resources, the content resolver and system services for the whole run, so it must
     * outlive the thread.
     */
    public final Context context;

    public UpcomingEventNotifier(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {

        final AppSettings settings = AppSettings.getInstance(context);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A single snapshot of the current time, shared by the event comparisons, the icon choice
        // and the alarm time.
        final RefTime now = new RefTime(System.currentTimeMillis());
        final Time nowTime = now.time;
        
        // Defaults that are posted unchanged when no calendar is enabled, the query returns null,
        // or no event starts after now.
        String title = context.getResources().getString(R.string.app_name);
        String content = context.getResources().getString(R.string.notification_no_upcoming_event);

        // イベントを読み出す

        Uri calendars = Uri.parse("content://com.android.calendar/calendars");
        Uri instances = Uri.parse("content://com.android.calendar/instances/when");
        ContentResolver cr = context.getContentResolver();
        
        // カレンダーごとの表示する/しない設定の取得
        Map<Long, String> validCalendarIds = new HashMap<>();
        // The default calendar is skipped even if its preference is on.
        long defaultCalendarId = settings.getDefaultCalendarId();
        Cursor cursor = cr.query(calendars,
                new String[] {Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long calendarId = cursor.getLong(cursor.getColumnIndex(Calendars._ID));
                String calendarName = cursor.getString(cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME));

                // A calendar missing from preferences reads as false, so it stays hidden until
                // switched on. Example: id 3 with preference "3" set to true is kept with its
                // display name.
                if (calendarId != defaultCalendarId) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean display = prefs.getBoolean(String.valueOf(calendarId), false);
                    if (display) {
                        validCalendarIds.put(calendarId, calendarName);
                    }
                }
            }
            cursor.close();
        }

        // With no enabled calendar the event query is skipped entirely.
        if (validCalendarIds.size() > 0) {

            // 直近 1 ヶ月以内のイベントを読み出す
            final String timezone = settings.getTimeZoneName(context);
            // Produces midnight today in the settings timezone: the three-argument set takes now's
            // date, and the six-argument set fixes 00:00:00 on it. Example: 14:30 on 5 March
            // becomes 00:00:00 on 5 March.
            final Time startTime = new Time();
            startTime.timezone = timezone;
            startTime.normalize(true);
            startTime.set(nowTime.monthDay, nowTime.month, nowTime.year);
            startTime.normalize(true);
            startTime.set(0, 0, 0, startTime.monthDay, startTime.month, startTime.year);
            startTime.normalize(true);
            
            long startMillis = startTime.toMillis(true);
            // The 1000L makes the product long. As int arithmetic, 2,678,400,000 would exceed
            // 2,147,483,647 and overflow.
            long defDurationMillis = 1000L * 60 * 60 * 24 * 31; // 31 日

            Uri.Builder builder = instances.buildUpon();
            // The instances/when URI takes the range start and end in milliseconds as two path
            // segments.
            ContentUris.appendId(builder, startMillis);
            ContentUris.appendId(builder, startMillis + defDurationMillis);
            StringBuffer where_sb = new StringBuffer();
            // With enabled ids 3 and 7 this yields "calendar_id IN (3,7,0 )  AND  deleted <> 1 ";
            // the trailing 0 follows the last comma so the list stays well formed.
            where_sb.append("calendar_id IN (");
            for (Long id: validCalendarIds.keySet()) {
                where_sb.append(id).append(",");
            }
            where_sb.append("0")
                    .append(" )");
            where_sb.append("  AND  ").append(Events.DELETED).append(" <> 1 ");

            // Rows come ordered by start day and minute, all-day before timed at the same minute,
            // so the first row after now is the earliest one.
            cursor = cr.query(builder.build(), NotificationUtil.eventProjection,
                    where_sb.toString(), null,
                    Instances.START_DAY + " ASC, " +
                    Instances.START_MINUTE + " ASC, " +
                    Instances.ALL_DAY + " DESC, " +
                    Instances.CALENDAR_ID + " ASC");
            if (cursor != null) {

                boolean    is_upcomming_event_found = false;
                int today_ev_count = 0;

                while (cursor.moveToNext()) {
                    String event_title = cursor.getString(
                            cursor.getColumnIndexOrThrow(Instances.TITLE));
                    boolean allDay = cursor.getString(
                            cursor.getColumnIndexOrThrow(Instances.ALL_DAY)).equals("1");
                    long event_begin = cursor.getLong(
                            cursor.getColumnIndexOrThrow(Instances.BEGIN));
                    long custom_calendar_id = cursor.getLong(
                            cursor.getColumnIndexOrThrow(Instances.CALENDAR_ID));

                    // All-day begin times are read in UTC so their calendar date does not shift;
                    // timed events use the settings timezone.
                    RefTime   b_time = new RefTime();
                    if (allDay) {
                        b_time.setTimezone("UTC");
                    } else {
                        b_time.setTimezone(timezone);
                    }
                    b_time.setMillis(event_begin);

                    // Every instance dated today counts, including ones that started before now.
                    if (now.toDateInt() == b_time.toDateInt()) {
                        today_ev_count ++;
                    }

                    // 現在時刻より後のイベントは 1 個だけ表示する
                    if (now.toDateInt() * 10000L + now.toTimeInt()
                            < b_time.toDateInt() * 10000L + b_time.toTimeInt()
                            && !is_upcomming_event_found) {
                        // All-day events show an abbreviated date only, timed events today show
                        // only the time, and later timed events show an abbreviated date and time.
                        int flag_str = 0;
                        if (allDay) {
                            flag_str = DateUtils.FORMAT_SHOW_DATE
                                         | DateUtils.FORMAT_ABBREV_ALL;
                        } else {
                            if (now.toDateInt() == b_time.toDateInt()) {
                                flag_str = DateUtils.FORMAT_SHOW_TIME;
                            } else {
                                flag_str = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                                            | DateUtils.FORMAT_ABBREV_ALL;
                            } 
                        }
                        // Equal start and end format a single moment, rendered in the settings
                        // timezone.
                        String tmp_time = DateUtils.formatDateRange(
                                context,
                                new Formatter(),
                                event_begin,
                                event_begin,
                                flag_str,
                                timezone).toString();
                        String calendarName = validCalendarIds.get(custom_calendar_id);

                        content = context.getResources().getString(R.string.notification_next_event) + "\n";
                        content += tmp_time + " "
                                     + event_title
                                     + " (" + calendarName + ")";
                        is_upcomming_event_found = true;
                    }
                }

                cursor.close();

                // The count is added to the title only when at least one event falls today.
                if (today_ev_count > 0) {
                    title += " - " + String.format(context.getResources().getString(
                                R.string.notification_today_count), today_ev_count);
                }
            }
        }

        Intent i = new Intent(context, Refills.class);
        // Tapping the notification opens the main activity; UPDATE_CURRENT refreshes an existing
        // pending intent for it.
        PendingIntent pi = PendingIntent.getActivity(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Channels exist only from Android 8 on; creating one again with the same id on each run
        // is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelId = context.getResources().getString(R.string.notification_channel_id);
            NotificationChannelCompat notificationChannel = new NotificationChannelCompat.Builder(channelId,
                    NotificationManagerCompat.IMPORTANCE_LOW).setName(channelId).build();
            NotificationManagerCompat.from(context).createNotificationChannel(notificationChannel);
        }
        //Builderを利用して、通知を構築
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, (String) null);
        // now's day of month, 1 to 31, indexes the per-day icons directly.
        builder.setSmallIcon(NotificationUtil.iconResIds[nowTime.monthDay]);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setWhen(System.currentTimeMillis());

        // An ongoing notification cannot be swiped away by the user.
        builder.setOngoing(true);

        builder.setContentIntent(pi);

        builder.setChannelId("Refills_notification_channel");
        ArrayList<Notification> notifications = new ArrayList<> ();

        Notification n = builder.build();
        notifications.add(n);

        // The fixed id 0 makes each run replace the previous notification rather than add another.
        nm.notify(0, n);

        int year = nowTime.year;
        int month = nowTime.month;
        int day = nowTime.monthDay;
        int hour = nowTime.hour;
        Time callTime = new Time();
        // Targets the top of the next hour. Example: 14:30 gives 15:00:00; at 23:xx the hour
        // becomes 24 and normalize rolls it to 00:00 the next day.
        callTime.set(day, month, year);
        callTime.normalize(true);
        callTime.set(0, 0, hour + 1, callTime.monthDay, callTime.month, callTime.year);
        callTime.normalize(true);

        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(context.getApplicationContext(), RefillsBroadcastReceiver.class);
        // The receiver must recognise this exact action string.
        intent.setAction("jp.co.gartalin.refills.NotifyStatusBar.action.UpdateStatusBar");
        final PendingIntent pending = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Cancelling a matching pending intent first leaves only one scheduled refresh. RTC does
        // not wake a sleeping device, so the alarm is delivered when the device next wakes.
        am.cancel(pending);
        AlarmManagerCompat.setExact(am, AlarmManager.RTC, callTime.toMillis(true), pending);
    }
}
