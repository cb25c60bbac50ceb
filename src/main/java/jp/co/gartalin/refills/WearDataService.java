/*
 * Keeps a connected wearable up to date with today's calendar events and open tasks, and applies
 * task completions sent back from the watch. onCreate connects a GoogleApiClient, and onConnected
 * registers this service for messages and data changes. A "/dataUpdate" message makes
 * pushDataUpdate build one DataMap holding date labels, a date color and a sorted list of events
 * and tasks, then put it as an urgent data item. A "/taskUpdate" data change marks a Google or
 * Refills task finished or unfinished, refreshes widgets and pushes again. The volatile
 * pendingSync flag passes a push request from onMessageReceived to onConnected when the client is
 * not yet connected.
 */
package jp.co.gartalin.refills;

import app.calendar.CalendarInfo;
import app.calendar.CalendarInstance;
import app.refills.provider.RefillsTask;
import app.support.ColorTimeUtils;
import app.ui.GoogleTaskStore;
import app.ui.Holiday;
import app.ui.RefillsTaskStore;
import app.ui.Task2;

import store.TaskRepository;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.TreeMap;

import jp.co.gartalin.refills.provider.ExtendedDateProperties;

/**
 * Service for interacting with WearOS. It handles connecting to Google's wearable API for
 * Android Wear and synchronizing Refills event data to connected wearables.
 */

public class WearDataService extends WearableListenerService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Built in onCreate and passed to every Wearable call here; pushDataUpdate and
     * onMessageReceived assume onCreate has already run, so it is not null.
     */
    public GoogleApiClient apiClient;
    /**
     * pushDataUpdate reads the instance cursor by position, so the column order here must match
     * the getLong and getInt indexes used there: 0 calendar id, 3 begin, 9 all-day flag, 12
     * description, 13 self attendee status.
     */
    public static final String[] EVENT_PROJECTION =
            new String[] {
                CalendarContract.Instances.CALENDAR_ID,          // 0
                CalendarContract.Instances.EVENT_ID,             // 1
                CalendarContract.Instances.TITLE,                // 2
                CalendarContract.Instances.BEGIN,                // 3
                CalendarContract.Instances.START_DAY,            // 4
                CalendarContract.Instances.START_MINUTE,         // 5
                CalendarContract.Instances.END,                  // 6
                CalendarContract.Instances.END_DAY,              // 7
                CalendarContract.Instances.END_MINUTE,           // 8
                CalendarContract.Instances.ALL_DAY,              // 9
                CalendarContract.Instances.EVENT_LOCATION,       // 10
                CalendarContract.Instances.EVENT_COLOR,          // 11
                CalendarContract.Instances.DESCRIPTION, // 12
                CalendarContract.Instances.SELF_ATTENDEE_STATUS //13
            };

    /**
     * Only indexes 0 and 1 are read; each calendar's color comes from
     * RefillsApplication.getCalendarColor instead.
     */
    public static final String[] CALENDAR_PROJECTION =
            new String[]{
                    CalendarContract.Calendars._ID, /*0*/
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, /*1*/
                    CalendarContract.Calendars.CALENDAR_COLOR, /*2*/
            };

    /**
     * Maps a calendar display name to its color as a decimal string. It is rebuilt on every push
     * and read back by name for each event, so when two calendars share a name, the one read later
     * sets the color.
     */
    public HashMap<String,String> calendarColors;
    /**
     * Written on the message thread and read in onConnected, so it is volatile; true means a push
     * is owed once the client connects.
     */
    public volatile boolean pendingSync = false;

    @Override
    public final void onCreate() {
        super.onCreate();
        // The service registers itself for both callbacks, so onConnected and onConnectionFailed
        // below receive the outcome of connect().
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        // connect() returns before the connection is made; the listeners are registered only
        // later, in onConnected.
        apiClient.connect();
    }

    @Override
    public final void onDestroy() {
        // The listeners are removed only while connected. The client is disconnected even while
        // it is still connecting.
        if (null != apiClient && apiClient.isConnected()) {
            Wearable.MessageApi.removeListener(apiClient, this);
            Wearable.DataApi.removeListener(apiClient, this);
        }
        if (null != apiClient) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        // Registering here, not in onCreate, keeps add and remove paired with a live connection,
        // matching the isConnected check in onDestroy.
        Wearable.MessageApi.addListener(apiClient, this);
        Wearable.DataApi.addListener(apiClient, this);
        if(pendingSync){
            // The flag is cleared before the push, so a later reconnect does not send the data a
            // second time unless a new request arrives.
            pendingSync = false;
            pushDataUpdate();
        }
    }

    /**
     * Nothing is done on suspension, and pendingSync is left as it is.
     */
    @Override
    public final void onConnectionSuspended(final int i) {
    }

    @Override
    public final void onConnectionFailed(final ConnectionResult connectionResult) {
        // The failure is only logged. pendingSync stays set, so a later successful connection
        // still runs the owed push.
        Log.w("WearDataService", "Wearable API connection failed: " + connectionResult.getErrorMessage());
    }

    @Override
    public final void onMessageReceived(final MessageEvent event) {
        // Only messages on the "/dataUpdate" path start a push; messages on any other path are
        // ignored.
        if (TextUtils.equals(event.getPath(), "/dataUpdate")) {
            if(apiClient.isConnected()) {
                pushDataUpdate();
            } else {
                // The flag is set before connect() so that onConnected always sees it.
                pendingSync = true;
                apiClient.connect();
            }
        }
    }

    /*
    * This event is called when data has changed locally on the watch.  Particularly, tasks that
    * have been checked off.
    * */
    @Override
    public final void onDataChanged(DataEventBuffer dataEvents) {
        // Only TYPE_CHANGED items whose URI contains "/taskUpdate" are acted on; deletions and
        // other paths fall through untouched.
        for(DataEvent event : dataEvents){
            Uri uri = event.getDataItem().getUri();
            String path = uri.toString();
            if(event.getType() == DataEvent.TYPE_CHANGED){
                // The keys read here (isFinished, isGoogleTask, googleTaskId, taskId) mirror what
                // pushDataUpdate writes for each task, except isFinished, which the watch
                // supplies.
                DataMap dataMap =  DataMap.fromByteArray(event.getDataItem().getData());
                if(path.contains("/taskUpdate")){
                    boolean setFinished = dataMap.getBoolean("isFinished");
                    boolean isGoogleTask = dataMap.getBoolean("isGoogleTask");
                    Task2 task = null;
                    if(isGoogleTask){
                        String googleTaskId = dataMap.getString("googleTaskId");
                        GoogleTaskStore store = new GoogleTaskStore(getApplicationContext());
                        Time taskTime = new Time();
                        long currentTime = System.currentTimeMillis();
                        taskTime.set(currentTime);
                        // The Julian day is taken with the local GMT offset, and setJulianDay
                        // returns the millisecond value of local midnight on that day.
                        int julianDay = Time.getJulianDay(currentTime, taskTime.gmtoff);
                        long referenceStartOfDay = taskTime.setJulianDay(julianDay);

                        // The search window runs from the start of yesterday to the last
                        // millisecond of tomorrow, the same window pushDataUpdate uses. With local
                        // midnight M, that is M minus 86,400,000 through M plus 172,799,999,
                        // clamped to 0 and to ColorTimeUtils.endOfDayMillis.
                        long start = referenceStartOfDay - DateUtils.DAY_IN_MILLIS;
                        if (0 > start)
                            start = 0;
                        long end = referenceStartOfDay + DateUtils.DAY_IN_MILLIS * 2 - 1;
                        if (end > ColorTimeUtils.endOfDayMillis) {
                            end = ColorTimeUtils.endOfDayMillis;
                        }
                        GoogleTaskStore googleStore = new GoogleTaskStore(getApplicationContext());
                        // The Google task is found by a linear scan of the tasks due in the
                        // window, and the first one with a matching googleTaskId wins. A task due
                        // outside the window is not found, so its change is dropped.
                        for(Task2 gTask : (ArrayList<Task2>) googleStore.getTasksDueBetween(start, end)){
                            if(TextUtils.equals(gTask.googleTaskId, googleTaskId)){
                                task = gTask;
                                break;
                            }
                        }
                        // When no task matched, nothing is saved, but the widget refresh and the
                        // push below still run.
                        if(null!=task){
                            task.completed = setFinished;
                            store.saveTask(task);
                        }
                    } else {
                        long taskId = dataMap.getLong("taskId");
                        final WeakReference<Context> contextReference =
                                new WeakReference<Context>(getApplicationContext());
                        Context context = contextReference.get();
                        Cursor c = null;
                        Uri queryUri = null;
                        if (context != null) {
                            // A Refills task is addressed by appending its numeric id to TASK_URI.
                            queryUri = ContentUris.withAppendedId(RefillsTask.TASK_URI, taskId);
                            c = context.getContentResolver().query(queryUri, RefillsTask.TASK_COLUMNS, null, null, null);
                        }
                        if (c != null) {
                            // Each row read overwrites task, so with several rows the last one is
                            // used.
                            while (c.moveToNext()) {
                                task = RefillsTaskStore.readTask(c);
                            }
                            c.close();
                        }
                        if(null!=task) {
                            task.completed = setFinished;
                            context = contextReference.get();
                            if (context != null) {
                                // The update targets the id read back from the provider, and the
                                // row is written with the values built by taskValues.
                                queryUri = ContentUris.withAppendedId(RefillsTask.TASK_URI,
                                        task.taskId);
                                context.getContentResolver().update(queryUri,
                                        RefillsTaskStore.taskValues(1, task),
                                        null, null);
                            }
                        }
                    }
                    // The refresh and push run after every task update, found or not, so the watch
                    // gets the stored state back.
                    RefillsApplication.refreshWidgets(getApplicationContext());
                    pushDataUpdate();
                }
            }
        }
    }

    /*
  * Loads events and tasks for today and syncs this info to any connected android wear device.
  **/
    public final synchronized void pushDataUpdate() {

        // The method is synchronized, so pushes started from onConnected, onMessageReceived and
        // onDataChanged run one at a time. The old item at the path is deleted before the new one
        // is put.
        Wearable.DataApi.deleteDataItems(apiClient, Uri.parse("wear:/dataUpdate"));
        final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/dataUpdate");
        final DataMap config = putDataMapRequest.getDataMap();
        // The list sent to the watch holds eventMapToday at index 0, followed by the sorted events
        // and tasks added at the end of the method.
        ArrayList<DataMap> event_data = new ArrayList<DataMap>();

        long currentTime = System.currentTimeMillis();
        Time currentTimeInst = new Time();
        currentTimeInst.set(currentTime);
        int currentJulianDay = Time.getJulianDay(currentTime, currentTimeInst.gmtoff);
        // startTimeOffset is local midnight today; it anchors the event and task window built
        // further down.
        long startTimeOffset = currentTimeInst.setJulianDay(currentJulianDay);

        DataMap eventMapToday = new DataMap();

        Context appCtx = getApplicationContext();
        String useTimezonePref = appCtx.getResources().getString(R.string.settings_use_timezone);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
        // The preference defaults to true when it has not been set.
        boolean useTimezone = prefs.getBoolean(useTimezonePref, true);
        String todayLabel, todayTimeLabel;
        // When the preference is true, the label shows weekday, date and time, and timezoneSet is
        // false. When it is false, the label omits the time and timezoneSet is true. Every label
        // is formatted in the time zone named by AppSettings.
        if (useTimezone) {
          int date_range_flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;
          todayLabel = DateUtils.formatDateRange(appCtx, new Formatter(), currentTime, currentTime, date_range_flags, AppSettings.getInstance(appCtx.getApplicationContext()).getTimeZoneName(appCtx.getApplicationContext()) ).toString();
          config.putBoolean("timezoneSet", false);
        } else {
          todayLabel = DateUtils.formatDateRange(appCtx, new Formatter(), currentTime, currentTime, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL, AppSettings.getInstance(appCtx.getApplicationContext()).getTimeZoneName(appCtx.getApplicationContext())).toString();
          config.putBoolean("timezoneSet", true);
        }
        // The time-only label is built whatever the preference, so today_time is always present.
        todayTimeLabel = DateUtils.formatDateRange(appCtx, new Formatter(), currentTime, currentTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME, AppSettings.getInstance(appCtx.getApplicationContext()).getTimeZoneName(appCtx.getApplicationContext())).toString();
        config.putString("today", todayLabel);
        config.putString("today_time", todayTimeLabel);

        Context widgetCtx = getApplicationContext();

        AppSettings mSettings = AppSettings.getInstance(widgetCtx);

        Time calculationTime = new Time();
        final long timeUntil = System.currentTimeMillis();
        final Time tempTime = new Time();
        tempTime.set(timeUntil);
        final int todayJulianDay = Time.getJulianDay(timeUntil, tempTime.gmtoff);
        // Setting the Julian day fills in calculationTime.weekDay, which selects the default date
        // color below.
        calculationTime.setJulianDay(todayJulianDay);
        ThemeLoader mThemeLoader = ThemeLoader.getInstance(widgetCtx);
        ThemeLoader.DayDesign themeDesign = mThemeLoader.dayDesign;

        int defaultDateColor = 0;
        // The map is keyed by Time.weekDay, 0 for Sunday through 6 for Saturday. The value is
        // unboxed into an int, so the map must hold the current weekday.
        final HashMap<Integer, Integer> weekStartDays = mSettings.getWidgetSettings();
        final int dayID = weekStartDays.get(calculationTime.weekDay);
        // A dayID of 1 takes the Saturday color and 2 takes the Sunday color; any other value
        // takes the weekday color.
        switch (dayID) {
          case 1:
            //SAT
            defaultDateColor = themeDesign.satColor;
            break;
          case 2:
            //SUN
            defaultDateColor = themeDesign.sunColor;
            break;
          default:
            //MON - FRI
            defaultDateColor = themeDesign.day.color;
        } // end switch


        // Holidays take the holiday color
        Holiday holiday = ((RefillsApplication)getApplication()).
                getHolidays().get(todayJulianDay, null);
        // Only a holiday whose busy field is 0 replaces the weekday color.
        if(null != holiday && holiday.busy == 0){
            defaultDateColor = themeDesign.holiday.color;
        } // end if

        int weekdayColor = themeDesign.day.color;
        int saturdayColor = themeDesign.satColor;
        int sundayColor = themeDesign.sunColor;
        // day colors stored in the extended date properties
        TreeMap<Integer, Integer> tmpJulianDateList = new TreeMap<Integer, Integer>();

        ContentResolver cr = getContentResolver();
        {
          Uri queryIconsUri = Uri.EMPTY;
          // Start and end of the range are both today's Julian day, so only rows for today are
          // returned.
          final Uri.Builder uriBuilder = ExtendedDateProperties.RANGE_URI.buildUpon();
          ContentUris.appendId(uriBuilder, todayJulianDay);
          ContentUris.appendId(uriBuilder, todayJulianDay);
          String selectionStr = "name = ? ";
          String[] selectedValues =
                  new String[]{String.valueOf(ExtendedDateProperties.Names.COLOR_TYPE.name())};
          queryIconsUri = uriBuilder.build();
          Cursor cur = cr.query(queryIconsUri,
          ExtendedDateProperties.PROJECTION,
          selectionStr,
          selectedValues, null);
          if (cur != null) {
            while (cur.moveToNext()) {
              // Column 1 holds the Julian day and column 3 the property value, here the color
              // type.
              final int dayValue = cur.getInt(1);
              final int iconType = cur.getInt(3);
              final Integer dayKey = dayValue;
              // Color types 1, 2 and 3 reuse the theme's weekday, Saturday and Sunday colors; type
              // 4 reads a separate COLOR property for that day; any other value adds nothing.
              switch (iconType) {
                case 1:
                  tmpJulianDateList.put(dayKey, weekdayColor);
                  break;
                case 2:
                  tmpJulianDateList.put(dayKey, saturdayColor);
                  break;
                case 3:
                  tmpJulianDateList.put(dayKey, sundayColor);
                  break;
                case 4:
                  // custom colors are stored as a separate COLOR property of the day
                  String colorSelection = "julian_day = ? AND name = ? ";
                  String[] colorSelectedArgs = new String[]{String.valueOf(dayValue), ExtendedDateProperties.Names.COLOR.name()};
                  Uri colorUri = ExtendedDateProperties.CONTENT_URI;
                  Cursor colorCursor = cr.query(colorUri, ExtendedDateProperties.PROJECTION, colorSelection, colorSelectedArgs, null);
                  int colorValue = 0;
                  if (colorCursor != null) {
                    // When several COLOR rows exist, the last one wins; with none, the color stays
                    // 0.
                    while (colorCursor.moveToNext()) {
                      colorValue = colorCursor.getInt(3);
                    }
                    colorCursor.close();
                    colorCursor = null;
                  }
                  tmpJulianDateList.put(dayKey, colorValue);
                  break;
                default:
                  break;
              } // end switch
            }
            cur.close();
            cur = null;
          }
        }
        // A color set in the extended properties overrides the weekday and holiday choice. For
        // example, color type 3 on a Monday sends the theme's Sunday color.
        config.putInt("dateColor", tmpJulianDateList.containsKey(todayJulianDay)?tmpJulianDateList.get(todayJulianDay):defaultDateColor);
        event_data.add(eventMapToday);

        // The same three-day window as in onDataChanged: yesterday, today and tomorrow in local
        // time, clamped to 0 and to ColorTimeUtils.endOfDayMillis.
        long mStart = startTimeOffset - DateUtils.DAY_IN_MILLIS;
        if(0>mStart)
            mStart = 0;
        long mEnd = startTimeOffset + DateUtils.DAY_IN_MILLIS * 2 - 1;
        if(mEnd > ColorTimeUtils.endOfDayMillis){
            mEnd = ColorTimeUtils.endOfDayMillis;
        } // end if

        final ArrayList<DataMap> events = new ArrayList<DataMap>();
        final LongSparseArray<String> calendarNames = new LongSparseArray<>();


        // Colors from the previous push are dropped, so calendars that have since been removed do
        // not linger.
        if (null != calendarColors) {
            calendarColors.clear();
            calendarColors = null;
        }

        RefillsApplication refillsApplication = ((RefillsApplication) getApplication());
        calendarColors = new HashMap<String, String>();
        AppSettings mSettings2 = AppSettings.getInstance(getApplicationContext());
        // The default calendar is skipped in the loop below even when it is selected.
        final long defaultCalendarId = mSettings2.getDefaultCalendarId();
        final long[] selection = mSettings2.getSelectedCalendarIds();
        Cursor c = getContentResolver().query(CalendarInfo.CONTENT_URI, CALENDAR_PROJECTION, null, null, null);
        long rowID;
        int color;
        if(c != null){
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                rowID = c.getLong(0);
                String name = c.getString(1);
                color = refillsApplication.getCalendarColor(rowID);
                calendarColors.put(name, String.valueOf(color));
                // The default calendar is never added to calendarNames, so its instances are not
                // queried.
                if(rowID == defaultCalendarId)
                    continue;
                Boolean selected = Boolean.FALSE;
                // Selection is checked by a linear scan of the selected ids.
                for(int i= 0; i < selection.length; i++){
                    if (rowID == selection[i]) {
                        selected = Boolean.TRUE;
                        break;
                    }
                }
                if(selected)
                    calendarNames.put(rowID, name);
            }
            c.close();
        }

        // With no selected calendar other than the default one, no instances are queried and only
        // tasks are sent.
        int len = calendarNames.size();
        if (len != 0) {

              final Uri.Builder uriBuilder = CalendarInstance.INSTANCES_URI.buildUpon();
              ContentUris.appendId(uriBuilder, mStart);
              ContentUris.appendId(uriBuilder, mEnd);
              Uri query = uriBuilder.build();
              // One placeholder is added per calendar and closed with a literal 0. For two
              // calendars this gives "calendar_id IN (  ?,  ?,  0 )  AND deleted = ? ", whose
              // arguments are the two ids followed by "0".
              String whereRider = "( ";
              for(int i=0; i<calendarNames.size(); i++){
                  whereRider += " ?, ";
              }
              whereRider += " 0 ) ";
              String selection1 = "calendar_id IN " + whereRider + " AND deleted = ? ";
              final ArrayList<String> endSelections  = new ArrayList<String>();
              for(int i=0; i < len; i++){


                endSelections.add(String.valueOf(calendarNames.keyAt(i)));

              }
              // The final argument fills the "deleted = ?" placeholder, so only rows not marked
              // deleted are returned.
              endSelections.add("0");
              final String[] endSelectionsDataPlaceHolder = endSelections.toArray(new String[endSelections.size()]);
              // The provider's sort order is superseded, because the combined list is re-sorted
              // with EventOrderComparator before it is sent.
              c = cr.query(query,
                      EVENT_PROJECTION,
                      selection1,
                      endSelectionsDataPlaceHolder,
                      "allDay DESC, startDay ASC, startMinute ASC, calendar_id ASC ");

              if (c != null) {
                  Context appContext = getApplicationContext();
                  AppSettings.getInstance(appContext).getTimeZoneName(appContext);
                  c.moveToPosition(-1);
                  while (c.moveToNext()) {

                      DataMap taskMap;

                      final long calendarId = c.getLong(0);
                      final long eventId = c.getLong(1);
                      final String eventTitle = c.getString(2);
                      final long utcTimeStartZoneD = c.getLong(3);
                      final int jdnStart = c.getInt(4);
                      final int startMinute = c.getInt(5);
                      final long utcTimeEndZoneD = c.getLong(6);
                      final int jdnEnd = c.getInt(7);
                      final int endMinute = c.getInt(8);
                      final int eventColor = c.getInt(11);
                      final boolean isAllDay = (c.getInt(9) == 1);
                      String calendarName = calendarNames.get(calendarId, null);
                      // Each id in calendarNames was stored together with its name's entry in
                      // calendarColors in the same loop, so the lookup finds a value to parse.
                      final int calendarColor = Integer.parseInt(this.calendarColors.get(calendarName));
                      final String eventLocation = c.getString(10);

                      final int selfAttendeeStatus = c.getInt(13);
                      final boolean isEmptyNote = TextUtils.isEmpty(c.getString(12));

                      // The query covers three days, but only instances whose start and end days
                      // include today are sent. For example, an event running from yesterday into
                      // today is kept, while one only on tomorrow is skipped.
                      if(!(jdnStart <= currentJulianDay && currentJulianDay <= jdnEnd))
                          continue;

                      taskMap =  new DataMap();
                      taskMap.putString("eventTitle", eventTitle);
                      taskMap.putLong("eventId", eventId);
                      taskMap.putString("location", eventLocation);
                      taskMap.putLong("startDate", utcTimeStartZoneD);
                      taskMap.putLong("endDate", utcTimeEndZoneD);
                      // The entry's color is the calendar's color from calendarColors.
                      taskMap.putInt("color", calendarColor);
                      taskMap.putBoolean("allDay", isAllDay);
                      taskMap.putInt("attendeeStatus", selfAttendeeStatus);
                      // The note key is left out when the description is empty.
                      if(!isEmptyNote)
                          taskMap.putString("eventNote", c.getString(12));
                      // The isTask flag separates events from tasks for EventOrderComparator.
                      taskMap.putBoolean("isTask", false);
                      events.add(taskMap);
                  }
                  c.close();
              }
        }

        // Now load tasks and add them to the event list
        final int taskSource = AppSettings.getInstance(getApplicationContext()).getTaskSource();
        boolean googleTaskStore = false;
        TaskRepository taskStore = null;
        final Context appContext = getApplicationContext();
        final ArrayList<DataMap> taskEvents = new ArrayList<DataMap>();

        // Task source 1 selects Google tasks, and every other value selects the Refills task
        // store.
        if (taskSource == 1) {
            // googleTaskStore records the choice, so each task map tells the watch which store to
            // update when it reports a task finished.
            taskStore = new GoogleTaskStore(appContext);
            googleTaskStore = true;
        } else {
            taskStore = new RefillsTaskStore(appContext);
        }

        final ArrayList<Task2> tasks = taskStore.getTasksDueBetween(mStart, mEnd);

        for (Task2 t : tasks) {
            // Completed tasks are left out, so a task finished on the watch disappears after the
            // push that follows its update.
            if (t.completed) {
                continue;
            }

            long dueDate = t.dueDate;
            Time timeDue = new Time(Time.TIMEZONE_UTC);
            // The due day uses the offset of a fresh UTC Time, while currentJulianDay uses the
            // local offset; only tasks whose due day equals today are sent.
            int dayDue = Time.getJulianDay(dueDate, timeDue.gmtoff);
            if (currentJulianDay != dayDue) {
                continue;
            }

            DataMap taskMap =  new DataMap();

            // taskId, isGoogleTask and googleTaskId are the keys onDataChanged reads back to
            // locate the task.
            taskMap.putLong("taskId", t.taskId);
            taskMap.putBoolean("isGoogleTask", googleTaskStore);
            // order decides the position among tasks: a higher value is sorted earlier.
            taskMap.putInt("order", t.order);
            if(googleTaskStore)
              taskMap.putString("googleTaskId", t.googleTaskId);

            taskMap.putString("taskTitle", t.title);

            if (!TextUtils.isEmpty(t.notes)) {
              taskMap.putString("taskNote", t.notes);
            }
            if (t.hasDueDate) {
              taskMap.putLong("duedate", t.dueDate);
            }
            taskMap.putBoolean("isTask", true);
            taskEvents.add(taskMap);
        }
        events.addAll(taskEvents);
        // After sorting, tasks come first, then all-day events, then timed events.
        Collections.sort(events, new EventOrderComparator());
        event_data.addAll(events);

        config.putDataMapArrayList("eventData", event_data);
        final String refillsTimeZone  =
                AppSettings.getInstance(appCtx.getApplicationContext()).getTimeZoneName(appCtx.getApplicationContext());
        config.putString("refillsTimeZone", refillsTimeZone);
        // Marking the request urgent asks the Data Layer to deliver it without batching delay.
        PutDataRequest request = putDataMapRequest.asPutDataRequest();
        request.setUrgent();
        PendingResult<DataApi.DataItemResult> pendingResult =
                Wearable.DataApi.putDataItem(apiClient, request);
        // PutResultCallback receives the put result when it arrives.
        pendingResult.setResultCallback(new PutResultCallback());
    }

    /**
     * A raw Comparator whose arguments must be DataMaps. The total order is tasks by descending
     * order, then all-day events by ascending eventId, then timed events by ascending startDate.
     */
    public final class EventOrderComparator implements Comparator {

        /*
        *  Sorts the events and tasks sent to the watch.
        * */
        @Override
        public final int compare(Object lhs, Object rhs) {
            DataMap first = (DataMap) lhs;
            DataMap second = (DataMap) rhs;

            // A missing isTask key reads as false, so such a map is sorted as an event.
            boolean firstIsTask = first.getBoolean("isTask");
            boolean secondIsTask = second.getBoolean("isTask");

            if (firstIsTask && secondIsTask) {
                int firstOrder = first.getInt("order");
                int secondOrder = second.getInt("order");
                // Among tasks, a higher "order" comes first. Equal orders return 0.
                return Integer.compare(secondOrder, firstOrder);
            } else if (firstIsTask) {
              // A task compared with an event sorts first.
              return -1;
            } else {
                long startTime1 = first.getLong("startDate");
                if (!secondIsTask) {
                    long startTime2 = second.getLong("startDate");
                    if (first.getBoolean("allDay") &&
                        second.getBoolean("allDay")) {
                        long eventId1 = first.getLong("eventId");
                        long eventId2 = second.getLong("eventId");
                        return Long.compare(eventId1, eventId2);
                    }

                    // && binds tighter than ||, so this reads as "first is all-day, or both are
                    // timed and first starts earlier". For example, a 9:00 event against a 10:00
                    // event returns -1, and an all-day first against a timed second also returns
                    // -1.
                    if (first.getBoolean("allDay") ||
                        !second.getBoolean("allDay") &&
                        startTime1 < startTime2) {
                        return -1;
                    }
                    // Two timed events with the same start compare equal.
                    if (!second.getBoolean("allDay") && startTime1 == startTime2) {
                        return 0;
                    }
                }
                // This covers an event compared with a task, an all-day second, and a timed first
                // that starts after the second.
                return 1;
            }

        }
    }

}
