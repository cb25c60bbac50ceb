/*
 * Shows one day of the calendar: loadDayEvents gathers the day's calendar instances, tasks, photos
 * and birthdays, adds empty time-slot rows and overlap gauges, and caches the resulting day map in
 * the DayActivity under a lock on the activity, which neighbor-day prefetches on a worker share.
 * reloadEvents or loadCachedEvents stores the map in eventsByDay, and layoutEvents, run after
 * resetViews has cleared the page, turns the day's list into linked row views. Touches and keys
 * set selectedView, updateSelection copies it into the activity's edit range, and taps or the
 * center key open a screen chosen by eventType. Photo thumbnails queued during layout are loaded
 * by a background thread.
 */
package jp.co.gartalin.refills;

import app.birthday.BirthdayLoader;
import logging.Logger;
import app.ui.CalendarActivity;
import app.ui.CalendarHelper;
import app.ui.GoogleTaskStore;
import app.ui.RefTime;
import app.ui.RefillsTaskStore;
import app.ui.ScrollBottomClickListener;
import app.ui.ScrollTopClickListener;
import app.ui.Task2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.gartalin.refills.lifelog.ShowPhotosActivity;

/**
 * Much of the state used here, such as activity, settings, designs, resources, calendarActivity,
 * gestureDetector, tempTime and touchX/touchY, is not declared in this class and comes from
 * CalendarView. The eventType codes used in this class are 1 calendar instance, 2 task, 3 photo, 4
 * birthday, 11 hour slot, 12 end-of-event slot, and 0 for a row that layoutEvents skips.
 */
public final class DayView extends CalendarView
{

    /**
     * 選択されているイベントを保持する。
     */
    public EventBlockView selectedView = null;

    /**
     * 選択が無い場合にフォーカスを受けるビュー。
     */
    public EventBlockView anchorView = null;

    /**
     * 時刻のテキスト表示の大きさを測るためのテキストビュー。
     */
    public TextView timeMeasureView = null;

    /**
     * タイトル表示用のダミーのテキストビュー。
     */
    public TextView dummyMeasureView = null;

    /**
     * Shown by the scroll listener once the list is scrolled more than 10 px from the top;
     * clicking it hands this view to ScrollTopClickListener. Its real size and position are set in
     * layoutEvents.
     */
    public Button moreUpButton = null;

    /**
     * Counterpart at the bottom edge of the event area; layoutEvents shows it when the rows are
     * taller than that area, and the scroll listener hides it within 10 px of the end.
     */
    public Button moreDownButton = null;

    /**
     * 当日のイベントを表示するレイアウトビュー。
     */
    public final AbsoluteLayout eventLayer;

    /**
     * Header text for the day of month; resetViews sets its text and picks its color from the
     * weekday setting and the holiday type.
     */
    public final TextView dayNumberView;

    public final TextView weekdayView;

    public final TextView monthLabelView;

    /**
     * Scrolls eventLayer; applyStyle places it in the theme's event rectangle, and its touch
     * listener drives both the gestures and the more buttons.
     */
    public final ScrollView scrollView;

    /**
     * サムネイルビューをロードする際に利用するキュー。
     */
    public LinkedList thumbnailQueue = null;

    /**
     * True once a scroll or fling has begun; the tap handlers return early while it is set, and
     * any touch on an EventBlockView clears it.
     */
    public boolean scrolling = false;

    /**
     * Guards thumbnailQueue, which layoutEvents and resetViews change on the UI thread while
     * ThumbnailLoader threads poll it.
     */
    public final Object queueLock;

    /**
     * The selection at touch-down. onDoubleTap opens a block only when the selection at the double
     * tap is the same block.
     */
    public EventBlockView pressedView = null;

    /**
     * Day map last produced by reloadEvents or loadCachedEvents. openPhotos and layoutEvents
     * read it without a null check, so one of those must have set it first.
     */
    public Map<Integer,List<DayViewEvent>> eventsByDay = null;

    /**
     * Builds the day page. The measuring views and the anchor are attached 1x1 to the drag layer
     * so they take part in layout. applyStyle runs last because it styles the views looked up
     * above.
     */
    public DayView(Activity activity)
    {
        super(activity, 0);
        this.activity = activity;

        queueLock = new Object();
        thumbnailQueue = new LinkedList();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View calendarView = inflater.inflate(R.layout.day, null);
        addView(calendarView);
        // The header views live in the inflated day layout, so they can be looked up only after
        // addView has attached it.
        super.initHeaderViews();

        // 「日を表すView」
        dayNumberView = (TextView) findViewById(R.id.day);
        weekdayView = (TextView) findViewById(R.id.weekday);
        monthLabelView = (TextView) findViewById(R.id.month_label);

        // スクロールビュー
        scrollView = (ScrollView) findViewById(R.id.eventscroll);
        // イベントを表すView
        eventLayer = (AbsoluteLayout) findViewById(R.id.event_layer);

        // Both measuring views stay invisible. applyStyle sets their text, and layoutEvents reads
        // the time view's width and height as the size of the time column.
        timeMeasureView = new TextView(activity);
        dummyMeasureView = new TextView(activity);
        // Helper views go on the drag layer rather than on eventLayer, because layoutEvents and
        // resetViews call removeAllViews on eventLayer and would discard them.
        final AbsoluteLayout dragToCreateLayer = (AbsoluteLayout)findViewById(R.id.drag_create_layer);
        anchorView = new EventBlockView(activity);
        // The anchor takes focus whenever nothing is selected, in updateSelection, onScroll and
        // resetViews.
        dragToCreateLayer.addView(anchorView, new AbsoluteLayout.LayoutParams(0, 0, 1, 1));
        dragToCreateLayer.addView(timeMeasureView, new AbsoluteLayout.LayoutParams(0, 0, 1, 1));

        dragToCreateLayer.addView(dummyMeasureView, new AbsoluteLayout.LayoutParams(0,0,1,1));

        // The button text size is 12 density-independent units converted to pixels: on a screen
        // with density 2.0 it is 24 px.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        moreUpButton = new Button(activity);
        moreUpButton.setText("more");
        moreUpButton.setTextColor(0xffffffff);
        moreUpButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                 12f * displayMetrics.density);
        moreUpButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_upmore_white, 0, 0, 0);
        moreUpButton.setBackgroundResource(R.drawable.event_more_up_selectable);
        moreUpButton.setPadding(0, 0, 0, 0);
        moreUpButton.setGravity(Gravity.CENTER);
        // Placed at 1x1 for now; layoutEvents replaces these params with the button dimensions at
        // the right edge of the event rectangle.
        dragToCreateLayer.addView(moreUpButton, new AbsoluteLayout.LayoutParams(
                1, 1, 0, 0));

        moreDownButton = new Button(activity);
        moreDownButton.setText("more");
        moreDownButton.setTextColor(0xffffffff);
        moreDownButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                12f * displayMetrics.density);
        moreDownButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_downmore_white, 0, 0, 0);
        moreDownButton.setBackgroundResource(R.drawable.event_more_up_selectable);
        moreDownButton.setPadding(0, 0, 0, 0);
        moreDownButton.setGravity(Gravity.CENTER);
        dragToCreateLayer.addView(moreDownButton, new AbsoluteLayout.LayoutParams(
                1, 1, 0, 0));

        scrollView.setFocusable(false);
        scrollView.setFocusableInTouchMode(false);
        // Touches on the scroll view reach the gesture detector through this listener, which also
        // toggles the more buttons by scroll position.
        scrollView.setOnTouchListener(new ScrollButtonsListener());
        moreUpButton.setOnClickListener( new ScrollTopClickListener(this));
        moreDownButton.setOnClickListener(new ScrollBottomClickListener(this));

        applyStyle(designs);
    }

    /**
     * イベントリストを日付ごとにマップに格納する。
     * @param yyyymmddMap マップ
     * @param dayViewEvents イベントリスト
     */
    public static void groupEventsByDay(TreeMap yyyymmddMap,
                                 ArrayList dayViewEvents) {
        // Lists fill in the order of dayViewEvents, so a sorted input gives sorted lists for every
        // day touched.
        for(Iterator it = dayViewEvents.iterator(); it.hasNext();) {
            DayViewEvent e = (DayViewEvent) it.next();
            List eventList;
            if(yyyymmddMap.containsKey(e.startDate)) {
                eventList = (List) yyyymmddMap.get(e.startDate);
            }
            else {
                eventList = new ArrayList();
                yyyymmddMap.put(e.startDate, eventList);
            }
            eventList.add(e);

            // 期間イベントの場合は、期間中の全日のリストに入れる
            int yyyymmddForEnd = e.endDate;
            int yyyymmdd = e.startDate;

            // A multi-day event is also added to every later day up to its endDate: an event
            // running from the 30th of one month to the 1st of the next lands in three lists,
            // RefTime carrying the date across the month. An endDate not after startDate adds
            // nothing more.
            if(yyyymmdd < yyyymmddForEnd) {
                final RefTime tempTime = new RefTime();
                tempTime.setFromDateInt(yyyymmdd);

                // １日毎に加算して終了日まで繰返し処理
                do {
                    tempTime.addDays(1);

                    yyyymmdd = tempTime.toDateInt();

                    List middleList;
                    if(yyyymmddMap.containsKey(yyyymmdd)) {
                        middleList = (List) yyyymmddMap.get(yyyymmdd);
                    }
                    else {
                        middleList = new ArrayList();
                        yyyymmddMap.put(yyyymmdd, middleList);
                    }
                    middleList.add(e);
                } while(!(tempTime.toDateInt() == yyyymmddForEnd));
            }
        }

    }

    /**
     * Returns the day map for yyyymmdd, keyed by yyyymmdd ints. Keys can also include earlier and
     * later days spanned by multi-day events, but only the requested day's list receives slots,
     * markers and gauges. A cached map is returned as is while its SoftReference still holds it;
     * otherwise the map is rebuilt and cached, so repeated calls for one day share the same map
     * instance.
     */
    public final Map<Integer,List<DayViewEvent>> loadDayEvents(final int yyyymmdd) {
        TreeMap yyyymmddMap = null;

        // Locking on the activity serializes this with loadCachedEvents and with the neighbor-day
        // loads that prefetchNeighborDays posts to a worker, all of which read or write
        // eventCache.
        synchronized(activity) {
            // DayActivityのイベントキャッシュがあれば取得
            if(activity instanceof DayActivity) {
                final DayActivity dayActivity = (DayActivity) activity;

                if(dayActivity.eventCache != null) {
                    SoftReference reference = (SoftReference) dayActivity.eventCache.get(yyyymmdd);
                    if(reference != null) {
                        Map cachedMap = (Map) reference.get();
                        if(cachedMap != null) {
                            return cachedMap;
                        }
                    }
                }
            }

            yyyymmddMap = new TreeMap();

            // 日時型に変換（from／to）
            final RefTime tempTime = new RefTime();
            long fromMillis;
            long toMillis;

            // The query window runs from local midnight of yyyymmdd to midnight of the following
            // day, in epoch milliseconds; tasks and photos use the same window.
            tempTime.setFromDateInt(yyyymmdd);
            tempTime.setTimeOfDay(0, 0, 0);
            fromMillis = tempTime.toMillis();
            tempTime.addDays(1);
            toMillis = tempTime.toMillis();

            // DayViewEventオブジェクトを格納するリスト
            final ArrayList dayViewEvents = new ArrayList();
            Cursor cursor;

            // カレンダーデータベースに対して問合せの準備
            final String[] projection = { "event_id", "title", "eventLocation", "begin", "end", "allDay", "calendar_id", "description", "hasAlarm", "rrule", "selfAttendeeStatus" };
            // The search is limited to the calendars checked in settings; a null cursor just
            // leaves the calendar part of the list empty.
            cursor = queryInstances(fromMillis, toMillis, settings.getCheckedCalendarIds(), projection);

            if(cursor != null) {
                // カレンダーデータベースから、当日のイベントを取得
                RefillsApplication app = (RefillsApplication)activity.getApplication();

                // Column indexes are resolved once, before the loop, from the projection above.
                int eventIdIndex = cursor.getColumnIndex("event_id");
                int titleIndex = cursor.getColumnIndex("title");
                int locationIndex = cursor.getColumnIndex("eventLocation");
                int startIndex = cursor.getColumnIndex("begin");
                int endIndex = cursor.getColumnIndex("end");
                int allDayIndex = cursor.getColumnIndex("allDay");
                int calendarIdIndex = cursor.getColumnIndex("calendar_id");
                int descriptionIndex = cursor.getColumnIndex("description");
                int hasAlarmIndex = cursor.getColumnIndex("hasAlarm");
                int rruleIndex = cursor.getColumnIndex("rrule");
                int selfAttendeeStatusIndex = cursor.getColumnIndex("selfAttendeeStatus");

                while(cursor.moveToNext()) {
                    String title = cursor.getString(titleIndex);
                    String location = cursor.getString(locationIndex);
                    StringBuffer titleBuffer = new StringBuffer();

                    // A missing location leaves the title alone; otherwise the location is
                    // appended in parentheses, so title Lunch with location Cafe gives Lunch
                    // (Cafe), and an empty title with location Cafe gives a leading space before
                    // (Cafe).
                    if(TextUtils.isEmpty(title)) {
                        title = "";
                    }
                    titleBuffer.append(title);

                    if(!TextUtils.isEmpty(location)) {
                        titleBuffer.append(" ");
                        titleBuffer.append("(");
                        titleBuffer.append(location);
                        titleBuffer.append(")");
                    }

                    // The notes and repeat icons depend only on whether description and rrule are
                    // non-empty.
                    String description = cursor.getString(descriptionIndex);
                    boolean hasNotes = !TextUtils.isEmpty(description);
                    String rrule = cursor.getString(rruleIndex);
                    boolean hasRrule = !TextUtils.isEmpty(rrule);
                    long calendarId = cursor.getLong(calendarIdIndex);
                    // The row color is the application's color for this calendar, looked up by
                    // calendar_id.
                    int eventColor = app.getCalendarColor(calendarId);

                    // Type 1 marks a calendar instance; allDay and hasAlarm are true only when the
                    // stored int is exactly 1, and orientation is 0 because it matters only for
                    // photos.
                    dayViewEvents.add(new DayViewEvent( //
                                          1, cursor.getLong(eventIdIndex), //
                                          titleBuffer.toString(), cursor.getLong(startIndex), //
                                          cursor.getLong(endIndex), cursor.getInt(allDayIndex) == 1, //
                                          calendarId, eventColor, //
								          cursor.getInt(selfAttendeeStatusIndex), false,  // 完了状態は偽に固定
                                          hasNotes, cursor.getInt(hasAlarmIndex) == 1, //
                                          hasRrule, 0));
                }

                cursor.close();
            }	// end of if (cursor)

            // タスクを取得
            if(settings.isShowDayTasks()) {
                ArrayList taskList;
                // Task source 1 reads from GoogleTaskStore; any other value reads
                // RefillsTaskStore. Both are asked for tasks due inside the day window.
                if(settings.getTaskSource() == 1) {
                    GoogleTaskStore googleTaskStore = new GoogleTaskStore(activity);

                    taskList = googleTaskStore.getTasksDueBetween(fromMillis, toMillis);
                }
                else {
                    RefillsTaskStore taskStore = new RefillsTaskStore(activity);

                    taskList = taskStore.getTasksDueBetween(fromMillis, toMillis);
                }

                // Tasks carry no calendar, so they all share one color resource and calendarId -1.
                int color = getResources().getColor(R.color.app_bg_alpha5);

                Task2 task = null;

                for(Iterator iterator = taskList.iterator(); iterator.hasNext();) {
                    task = (Task2) iterator.next();

                    boolean hasNotes = !TextUtils.isEmpty(task.notes);
                    // Tasks become all-day rows of type 2 at their due time with end -1, and keep
                    // their completed flag for the checkbox drawn in layoutEvents.
                    dayViewEvents.add(new DayViewEvent(2, task.taskId,
											  task.title, task.dueDate, -1L,
											  true, -1L,
											  color, -1, task.completed,
											  hasNotes, false, // 属性「通知」を偽固定
											  false, 0));
                }
            }

            // フォトイベントの検索
            if(settings.isShowPhotos()) //
            {
                // Photos are added only when settings.isShowPhotos() is true.
                Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver contentResolver = activity.getContentResolver();
                String projection2[] =
                {MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION};
                StringBuffer selection = new StringBuffer();
                ArrayList whereArgs = new ArrayList();
                // Both bounds are inclusive, so a photo taken exactly at the following midnight
                // matches too.
                selection.append(" ? <= datetaken AND datetaken <= ? AND mime_type = ? ");
                whereArgs.add(String.valueOf(fromMillis));
                whereArgs.add(String.valueOf(toMillis));
                whereArgs.add("image/jpeg");

                List<String> targetFolders = settings.getImageTargetFolders();
                // Each configured folder adds a prefix match on the file path, joined with OR:
                // folders A and B add AND ( _data LIKE ? OR _data LIKE ? ) with arguments A/% and
                // B/%. With no folders set, photos from any folder qualify.
                if(targetFolders != null && targetFolders.size() > 0) {
                    selection.append(" AND ( ");
                    for(int i = 0; i < targetFolders.size(); i++) {
                        String folder = targetFolders.get(i);
                        if(i > 0) {
                            selection.append(" OR ");
                        }
                        selection.append(" _data LIKE ? ");
                        whereArgs.add(folder + "/%");
                    }
                    selection.append(" ) ");
                }

                // The cursor variable is reused for the media query; the calendar cursor has
                // already been closed.
                cursor = contentResolver.query(baseUri, projection2, selection.toString(), (String[]) whereArgs.toArray(new String[] {}), null);

                if(cursor != null) {
                    while(cursor.moveToNext()) {
                        long photoId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                        long dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
                        int orientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));

                        // Photos become type 3 rows at their capture time, colored black, carrying
                        // the stored orientation in degrees for rotating the thumbnail.
                        dayViewEvents.add(new DayViewEvent(3, photoId, title, dateTaken, -1L, false, -1L, Color.BLACK, -1, false, false, false, false, orientation));
                    }
                    cursor.close();
                }
            }

            // 誕生日による表示追加
            if(settings.isShowBirthdays(getContext())) {
                // Birthdays are added only when settings.isShowBirthdays returns true.
                int tagColor = settings.getBirthdayColor(getContext());

                // 当日の時間すべて０で取得
                final Time tempYearTime = new Time();
                // The birthday time is built as a UTC midnight: day, month (made zero-based) and
                // year are split from yyyymmdd, normalized, then set again with every time field
                // at zero.
                tempYearTime.timezone = Time.TIMEZONE_UTC;
                tempYearTime.normalize(true);
                tempYearTime.set(yyyymmdd % 100, (yyyymmdd / 100) % 100 - 1, yyyymmdd / 100 / 100);
                tempYearTime.normalize(true);
                tempYearTime.set(0, 0, 0, tempYearTime.monthDay, tempYearTime.month, tempYearTime.year);
                tempYearTime.normalize(true);
                // month_day is the month-and-day key for the lookup: month 12, day 5 gives 1205.
                int month_day = ((tempYearTime.month + 1) * 100) + tempYearTime.monthDay;

                // Birthdays have no stored id, so ids count up from 1 within the day.
                long id = 0;
                for(Iterator iterator = BirthdayLoader.getBirthdaysOn(getContext(), month_day).iterator(); iterator.hasNext();) {
                    String name = (String) iterator.next();
                    id++; // ユニークIDが必要のため仮の設定にする
                    // Birthday rows are all-day type 4 rows titled with the birthday string
                    // resource formatted with the name, in the color from settings.
                    dayViewEvents.add(new DayViewEvent(4, id, getResources().getString(R.string.birthday, name), tempYearTime.toMillis(true), -1L, true, -1L, tagColor, -1, false, false, false, false, 0));
                }
            }

            // Sorting before grouping keeps each day list in EventOrderComparator order, which the
            // slot and gauge steps below build on.
            Collections.sort(dayViewEvents, new EventOrderComparator());

            // イベント毎にグループ化
            groupEventsByDay(yyyymmddMap, dayViewEvents);

            // hourList collects the time of every slot computed by addHourSlots, including slots
            // dropped for clashing with an event; assignOverlapColumns uses it to tell whether a
            // zero-length event sits on a slot time.
            ArrayList hourList = new ArrayList();

            //  時刻空き欄にアイテムを追加
            addHourSlots(yyyymmdd, yyyymmddMap, hourList);

            // 時刻空き欄に追加済みを表すアイテムを追加
            addNextSlotMarker(yyyymmdd, yyyymmddMap);

            // グループ間で時刻重複時に表示制御用ヒントの追加
            assignOverlapColumns(yyyymmdd, yyyymmddMap, hourList);

            // イベントをキャッシュへ格納
            if(activity instanceof DayActivity) {
                DayActivity dayActivity = (DayActivity)activity;
                if(dayActivity.eventCache == null) {
                    dayActivity.eventCache = new TreeMap();
                }
                // Only the requested day's key is cached, but the stored value is the whole map,
                // so it also holds the other days it touched.
                SoftReference reference = new SoftReference(yyyymmddMap);
                dayActivity.eventCache.put(yyyymmdd,reference);
            }
        }	// end of synchronized
        return yyyymmddMap;
    }	// end of loadDayEvents

    /**
     * マップのイベントに対して、イベントが重複しているかチェックを行う。
     * @param yyyymmdd 当日
     * @param yyyymmddMap マップ
     * @param hourList 時刻空き欄の時刻一覧
     */
    public final void assignOverlapColumns(int yyyymmdd, TreeMap yyyymmddMap, ArrayList hourList)
    {
        List eventList;

        if(yyyymmddMap.containsKey(yyyymmdd))
        {
            eventList = (List) yyyymmddMap.get(yyyymmdd);
        }
        else
        {
            eventList = new ArrayList();
            yyyymmddMap.put(yyyymmdd, eventList);
        }

        // Each timed row except the last starts a walk: it claims the lowest column free in its
        // own gauge map and puts a gauge in that column on itself and on each following row, up to
        // the row just before the first row that starts at its end. Example: rows 10:00 event A
        // ending 12:00, 11:00 slot, 12:00 marker; A gets normal_start in column 0 and the 11:00
        // slot gets superposition_end in column 0, so a later event overlapping 11:00 takes column
        // 1.
        for(int startIndex = 0; startIndex < eventList.size() - 1; startIndex++)
        {
            int column = 0;

            DayViewEvent dayViewEvent = (DayViewEvent) eventList.get(startIndex);

            // All-day rows get neither a focus range nor gauges.
            if(dayViewEvent.allDay)
            {
                continue;
            }

            DayViewEvent nextDayViewEvent = (DayViewEvent) eventList.get(startIndex + 1);
            long start = dayViewEvent.start; // Start of event

            // The focus range of a row runs from its own start to the next row's start: a slot at
            // 9:00 followed by a row at 10:00 gets 9:00 to 10:00, the span a new appointment gets
            // when created from that row.
            dayViewEvent.focusTimeStart = start;
            dayViewEvent.focusTimeEnd = nextDayViewEvent.start;

            // 時刻空き欄にはサイドラインを付けない
            if(dayViewEvent.eventType == 11 || dayViewEvent.eventType == 12)
            {
                // Slots keep the focus range set above but never start a gauge walk; they only
                // receive gauges from events overlapping them.
                continue;
            }

            // 空き列を選択する
            while(dayViewEvent.getGauges().containsKey(column))
            {
                // The row's map may already hold columns from earlier walks passing through it, so
                // the first gap is used: with columns 0 and 1 taken the walk uses 2.
                column++;
            }

            int sideIndex = startIndex;

            do
            {
                long end = dayViewEvent.end;

                // Running off the list ends the walk; this happens when no later row starts at the
                // event's end, as for an event ending on a later day.
                if(sideIndex >= eventList.size())
                {
                    break;
                }

                DayViewEvent sideViewEvent = (DayViewEvent) eventList.get(sideIndex);
                int nextIndex = sideIndex + 1;
                long nextStart;

                // When the walked row is the last one, nextStart is -1 and the shape is chosen
                // against that.
                if(nextIndex == eventList.size())
                {
                    nextStart = -1;
                }
                else
                {
                    DayViewEvent nextSideViewEvent = (DayViewEvent) eventList.get(nextIndex);
                    nextStart = nextSideViewEvent.start;
                }

                // Gauges go into the map of the row being walked, in the color of the event that
                // started the walk.
                Map gauges = sideViewEvent.getGauges();
                Gauge gauge;
                boolean last;
                int color = dayViewEvent.eventColor;

                // The first row's shape depends on the event: zero_start_end for zero length,
                // normal_continue or normal_end when it began on an earlier day, normal_start or
                // normal_start_end otherwise; the end variants are chosen when the next row
                // already starts at the event's end, which also stops the walk.
                if(startIndex == sideIndex)
                {	// 重複の最初のイベントの場合
                    if(start == end)
                    {	// ０時間イベントの場合
                        gauge = new Gauge(R.drawable.gauge_zero_start_end, color);
                        last = true;
                    }
                    else if(dayViewEvent.startDate < yyyymmdd)
                    {	// 期間イベントの場合
                        if(end != nextStart)
                        {
                            gauge = new Gauge(R.drawable.gauge_normal_continue, color);
                            last = false;
                        }
                        else
                        {
                            gauge = new Gauge(R.drawable.gauge_normal_end, color);
                            last = true;
                        }
                    }
                    else
                    {
                        if(end != nextStart)
                        {
                            gauge = new Gauge(R.drawable.gauge_normal_start, color);
                            last = false;
                        }
                        else
                        {
                            gauge = new Gauge(R.drawable.gauge_normal_start_end, color);
                            last = true;
                        }
                    }
                }
                else
                {	// 重複の２番目以降の場合
                    // Rows after the first get superposition_continue, or superposition_end on the
                    // row just before the one starting at the event's end.
                    if(end != nextStart)
                    {
                        gauge = new Gauge(R.drawable.gauge_superposition_continue, color);
                        last = false;
                    }
                    else
                    {
                        gauge = new Gauge(R.drawable.gauge_superposition_end, color);
                        last = true;
                    }
                }

                gauges.put(column, gauge);

                // サイドラインの空き部分にダミーのピクチャを追加
                for(int index = 0; index < column; index++)
                {
                    // Lower columns still empty on this row get a Gauge with resource -1, a
                    // placeholder that layoutEvents does not draw but still reserves width for, so
                    // the event's gauge lines up in the same column on every row.
                    if(!gauges.containsKey(index))
                    {
                        Gauge emptyGauge = new Gauge(-1, color);
                        gauges.put(index, emptyGauge);
                    }
                }

                if(last)
                {
                    break;
                }

                sideIndex = nextIndex;
            }
            while(true);

            // Zero-length events then get their focus start adjusted; a start that falls on a slot
            // time keeps its own value.
            if(start == dayViewEvent.end)
            { 	// ０時間イベントのフォーカスタイム設定
                // For the first row, a start not found among the slot times is rounded down to its
                // hour in local time: 9:40 becomes 9:00.
                if(startIndex == 0)
                {
                    boolean breaked = false;

                    for(int index = 0; index < hourList.size(); index++)
                    {
                        long hourTime = ((Long) hourList.get(index)).longValue();

                        if(hourTime == start)
                        {
                            breaked = true;
                            break;
                        }
                    }
                    if(breaked)
                    {
                        continue;
                    }
                    else
                    {
                        Time time = new Time();
                        time.set(start);
                        time.normalize(true);

                        int year = time.year;
                        int month = time.month;
                        int day = time.monthDay;
                        int hour = time.hour;

                        // Setting day, month and year first and then the hour with zero minutes
                        // and seconds drops the minutes while keeping the date.
                        time.set(day, month, year);
                        time.normalize(true);
                        time.set(0, 0, hour, time.monthDay, time.month, time.year);
                        time.normalize(true);

                        dayViewEvent.focusTimeStart = time.toMillis(true);
                    }
                }
                else
                {
                    // For later rows a start that matches a slot time needs no change here;
                    // otherwise the result depends on the previous row.
                    DayViewEvent preDayViewEvent = (DayViewEvent) eventList.get(startIndex - 1);

                    boolean breaked = false;

                    for(int index = 0; index < hourList.size(); index++)
                    {
                        long hourTime = ((Long) hourList.get(index)).longValue();

                        if(hourTime == start)
                        {
                            breaked = true;
                            break;
                        }
                    }

                    if(!breaked)
                    {
                        // After an all-day row the start is rounded down to the hour as for the
                        // first row.
                        if(preDayViewEvent.allDay)
                        {
                            Time time = new Time();
                            time.set(start);
                            time.normalize(true);

                            int year = time.year;
                            int month = time.month;
                            int day = time.monthDay;
                            int hour = time.hour;

                            time.set(day, month, year);
                            time.normalize(true);
                            time.set(0, 0, hour, time.monthDay, time.month, time.year);
                            time.normalize(true);
                            dayViewEvent.focusTimeStart = time.toMillis(true);
                        }
                        else
                        {
                            // Otherwise the previous row's gauges are read in ascending column
                            // order and the first recognized shape decides: a gauge that starts or
                            // continues there (zero_start_end, normal_continue, normal_start)
                            // clears this row's focus range, while one that ends there
                            // (normal_start_end, normal_end, superposition_end) leaves it
                            // unchanged.
                            Map previousGauges = preDayViewEvent.getGauges();

                            Iterator previousGaugesIterator = previousGauges.keySet().iterator();

                            boolean allExit = false;

                            while(previousGaugesIterator.hasNext())
                            {
                                Integer key = (Integer) previousGaugesIterator.next();
                                Gauge gauge = (Gauge) previousGauges.get(key);
                                int gaugeID = gauge.drawableResId;

                                if(gaugeID == R.drawable.gauge_zero_start_end || gaugeID == R.drawable.gauge_normal_continue || gaugeID == R.drawable.gauge_normal_start)
                                {
                                    dayViewEvent.focusTimeStart = -1;
                                    dayViewEvent.focusTimeEnd = -1;
                                    allExit = true;
                                    break;
                                }
                                else if(gaugeID == R.drawable.gauge_normal_start_end || gaugeID == R.drawable.gauge_normal_end || gaugeID == R.drawable.gauge_superposition_end)
                                {
                                    allExit = true;
                                    break;
                                }
                            }

                            // If no gauge decided, for example when the previous row has no gauges
                            // or only placeholders and superposition_continue, this row takes over
                            // the previous row's focus range and the previous row becomes type 0,
                            // which layoutEvents skips.
                            if(!allExit)
                            {
                                dayViewEvent.focusTimeStart = preDayViewEvent.focusTimeStart;
                                dayViewEvent.focusTimeEnd = preDayViewEvent.focusTimeEnd;

                                preDayViewEvent.eventType = 0;
                                preDayViewEvent.focusTimeStart = -1;
                                preDayViewEvent.focusTimeEnd = -1;
                            }
                        }
                    }

                    // Finally any earlier row sharing this row's focus start clears this row's
                    // focus range, so one focus time is not shown twice; this check also runs when
                    // the start matched a slot time.
                    for(int index = 0; index < startIndex; index++)
                    {
                        DayViewEvent beforeDayViewEvent = (DayViewEvent) eventList.get(index);

                        if(dayViewEvent.focusTimeStart == beforeDayViewEvent.focusTimeStart)
                        {
                            dayViewEvent.focusTimeStart = -1;
                            dayViewEvent.focusTimeEnd = -1;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 選択色を再描画します。
     */
    public final void updateSelection() {
        // Every block in the event layer loses its highlight first, so afterwards at most the
        // selected block is highlighted.
        final ViewGroup eventLayer = (AbsoluteLayout)findViewById(R.id.event_layer);
        for(int index = 0; index < eventLayer.getChildCount(); index++)
        {
            View v = eventLayer.getChildAt(index);

            if(v instanceof EventBlockView)
            {
                v.setBackgroundDrawable(null); // Unselect
            }
        }

        // Edit state is written only when the page sits in a DayActivity.
        DayActivity dayActivity = null;

        if(activity instanceof DayActivity)
        {
            dayActivity = (DayActivity) activity;
        }

        if(selectedView == null)
        {
            if(dayActivity != null)
            {
                dayActivity.isEditing = false;
                dayActivity.editStartTime = -1;
                dayActivity.editEndTime = -1;
            }
            anchorView.requestFocus();
        }
        else
        {
            if(dayActivity != null)
            {
                // The edit range uses the block's focus range, each missing end falling back to
                // the start time: a block with focusStart -1 and focusEnd -1 gives a zero-length
                // range at startTime.
                long startTime = selectedView.focusStart == -1 ? selectedView.startTime : selectedView.focusStart;
                long endTime = selectedView.focusEnd == -1 ? selectedView.startTime : selectedView.focusEnd;

                // All-day blocks can be selected but do not put the activity into editing.
                if(selectedView.allDay)
                {
                    dayActivity.isEditing = false;
                    dayActivity.editStartTime = -1;
                    dayActivity.editEndTime = -1;
                }
                else
                {
                    dayActivity.isEditing = true;
                    dayActivity.editStartTime = startTime;
                    dayActivity.editEndTime = endTime;
                }
            }
            selectedView.setBackgroundResource(R.drawable.blue_bar_selection);
            selectedView.requestFocus();
        }
    }

    /**
     * 写真アプリを呼び出す。
     * @param photoId 写真ID
     */
    public final void openPhotos(long photoId)
    {
        final Time today = new Time();

        today.set(getTime().time.monthDay, getTime().time.month, getTime().time.year);
        today.normalize(true);
        today.set(0, 0, 0, today.monthDay, today.month, today.year);
        today.normalize(true);

        // The key is year * 10000 + (month + 1) * 100 + day, the same form as the map keys; Time
        // counts months from zero, hence the + 1.
        final int yyyymmdd = (today.year * 10000) + ((today.month + 1) * 100) + today.monthDay;

        List<DayViewEvent> dayViewEvents;

        // A day missing from the map gives an empty list, so the viewer receives an empty array.
        if(eventsByDay.containsKey(yyyymmdd))
        {
            dayViewEvents = eventsByDay.get(yyyymmdd);
        }
        else
        {
            dayViewEvents = new ArrayList<DayViewEvent>();
        }

        // Photo ids are collected in row order, which is the order the viewer pages through.
        final List<Long> photoIds = new ArrayList<Long>();

        for(DayViewEvent eventList2 : dayViewEvents)
        {
            if(eventList2.eventType == 3)
            {
                photoIds.add(eventList2.eventId);
            }
        }

        int index = 0;
        final long[] photoIdArray = new long[photoIds.size()];

        for(int i = 0; i < photoIds.size(); i++)
        {
            photoIdArray[i] = photoIds.get(i);
        }

        // The initial position is the index of photoId in that array; if it is absent the viewer
        // starts at 0.
        for(int i = 0; i < photoIdArray.length; i++)
        {
            if(photoId == photoIdArray[i])
            {
                index = i;
                break;
            }
        }

        final Intent intent = new Intent(activity, ShowPhotosActivity.class);
        intent.putExtra("INTENT_EXTRA_PHOTO_ID_ARRAY", photoIdArray);
        intent.putExtra("INTENT_EXTRA_KEY_PHOTO_INITIAL_POSITION", index);

        // Request code 2 is the same one used for the external photo viewer in onDoubleTap.
        activity.startActivityForResult(intent, 2);
    }

    /**
     * キーイベントの処理
     * @param event キーイベント
     * @return 処理した場合はtrue
     */
    @Override
    public final boolean handleKeyEvent(KeyEvent event) {
        // Navigation keys are consumed on ACTION_DOWN without acting and perform their action on
        // ACTION_UP; any other key or action returns false.
        boolean handled = false;

        switch(event.getAction()) {
        case KeyEvent.ACTION_DOWN:
            switch(event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SEARCH:
                handled = true;
                break;

            default:
                break;
            }
            break;

        case KeyEvent.ACTION_UP:
            switch(event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: {
                // Arrow keys walk the previousView/nextView chain built in layoutEvents. Stepping
                // never leaves the last block selected: UP with nothing selected starts from the
                // block before the last one, and DOWN onto the last block clears the selection.
                if(selectedView == null) {
                    final ViewGroup eventLayer = (AbsoluteLayout)findViewById(R.id.event_layer);
                    for(int index = 0; index < eventLayer.getChildCount(); index++)
                    {
                        View v = eventLayer.getChildAt(index);

                        if(v instanceof EventBlockView && ((EventBlockView)v).nextView == null) {
                            selectedView = ((EventBlockView)v).previousView;
                            break;
                        }
                    }
                }
                else {
                    // The first block's previousView is null, so UP from the top clears the
                    // selection.
                    selectedView = selectedView.previousView;
                }
                updateSelection();
                handled = true;
                break;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if(selectedView == null) {
                    final ViewGroup eventLayer = (AbsoluteLayout)findViewById(R.id.event_layer);
                    for(int index = 0; index < eventLayer.getChildCount(); index++)
                    {
                        View v = eventLayer.getChildAt(index);

                        if(v instanceof EventBlockView && ((EventBlockView)v).previousView == null)
                        {
                            selectedView = (EventBlockView)v;
                            break;
                        }
                    }
                }
                else
                {
                    selectedView = selectedView.nextView;
                    if(selectedView != null && selectedView.nextView == null)
                    {
                        selectedView = null;
                    }
                }
                updateSelection();
                handled = true;
                break;
            }

            case KeyEvent.KEYCODE_DPAD_LEFT: {
                // LEFT and RIGHT move one day while the result stays within 1970 to 2036 and a
                // CalendarActivity is attached; the boolean tells transitionTo whether the move is
                // forward, as in onScroll.
                tempTime.copyFrom(getTime());
                tempTime.subtractDays(1);
                if (tempTime.time.year >= 1970 && calendarActivity != null) {
                    calendarActivity
                            .transitionTo(tempTime, false, false);
                }
                handled = true;
                break;
            }

            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                tempTime.copyFrom(getTime());
                tempTime.addDays(1);
                if (tempTime.time.year <= 2036 && calendarActivity != null) {
                    calendarActivity
                            .transitionTo(tempTime, true, false);
                }
                handled = true;
                break;
            }

            // CENTER opens calendar, photo and task rows as a confirmed single tap does; any other
            // type, such as a slot, starts a new appointment over its focus range, each missing
            // end replaced by the start time.
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                if(selectedView == null) {
                    break;
                }

                int eventType = selectedView.eventType;
                long eventId = selectedView.eventId;
                long startTime = selectedView.startTime;

                if(eventType == 1) {
                    // Event detail
                    CalendarHelper.openEventWithId(activity, DetailActivity.class.getName(), startTime, eventId);
                }
                else if(eventType == 3) {
                    openPhotos(eventId);
                }
                else if(eventType == 2) {
                    final Intent intent = new Intent(activity, TaskActivity.class);
                    intent.putExtra("_id", eventId);
                    activity.startActivityForResult(intent, 1);
                }
                else {
                    long focusStart = selectedView.focusStart == -1 ? startTime : selectedView.focusStart;
                    long focusEnd = selectedView.focusEnd == -1 ? startTime : selectedView.focusEnd;

                    EditorActivity.launchAppointment(activity, focusStart, focusEnd);
                }
                handled = true;
                break;
            }

            case KeyEvent.KEYCODE_SEARCH: {
                // SEARCH opens the activity at index 6 of activityClassNames for the page's time.
                CalendarHelper.openEvent(activity, RefillsApplication.activityClassNames[6], getTime().toMillis());
                handled = true;
                break;
            }
            }
            break;
        }
        return handled;
    }


    /**
     * Launch the editor on the pressed row.
     */
    @Override
    public final boolean onDoubleTap()
    {
        // Long press stays off for the rest of this gesture; onDown turns it on again at the next
        // touch.
        gestureDetector.setIsLongpressEnabled(false);

        if(scrolling)
        {
            return true;
        }

        // updateSelection runs before the checks so the touched block is highlighted even when
        // nothing opens.
        updateSelection();

        if(selectedView == null || selectedView != pressedView)
        {
            return true;
        }

        int eventType = selectedView.eventType;
        long eventId = selectedView.eventId;
        long startTime = selectedView.startTime;
        long calendarId = selectedView.calendarId;
        long focusStart = selectedView.focusStart;
        long focusEnd = selectedView.focusEnd;

        switch(eventType)
        {
            case 1:
                // Calendars with an access level below 500 open the detail screen; others open the
                // editor at this instance.
                if(settings.getCalendarAccessLevel(calendarId) < 500)
                {
                    // Event Detail
                    CalendarHelper.openEventWithId(activity, DetailActivity.class.getName(), startTime, eventId);
                }
                else
                {
                    // 以外の場合、編集する
                    EditorActivity.launchEditEventAt(activity, eventId, startTime);
                }
                break;
            case 3:
                // Photos open in whatever app handles ACTION_VIEW for the media content URI of
                // that id; if none is installed an alert is shown instead.
                Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(eventId));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try
                {
                    activity.startActivityForResult(intent, 2);
                }
                catch(ActivityNotFoundException e)
                {
                    // Show error dialog
                    new AlertDialog.Builder(activity).setTitle(R.string.app_name_refills).setMessage(R.string.can_not_open_photo)
					    .setPositiveButton(R.string.btn_ok, null).setCancelable(false).show();
                }
                break;
            case 2:
                EditorActivity.launchEditTask(activity, eventId);
                break;
            // Slot rows start a new appointment over the focus range set by assignOverlapColumns;
            // birthday rows have no case and do nothing.
            case 11:
            case 12: // 時刻空き欄の場合、その時間枠で予定を作成する
                EditorActivity.launchAppointment(activity, focusStart, focusEnd);
                break;
        }
        return true;
    }

    /**
     * Handle the press.
     * @param event タッチイベント
     * @return 消費の場合はtrue
     */
    @Override
    public final boolean onDown(MotionEvent event)
    {
        // Each new touch re-enables long press, which the tap and scroll handlers switch off.
        gestureDetector.setIsLongpressEnabled(true);

        if(scrolling)
        {
            return true;
        }

        // Remembers the selection for onDoubleTap and the touch point for onScroll.
        pressedView = selectedView;
        touchX = (int) event.getX();
        touchY = (int) event.getY();
        return false;
    }

    @Override
    public final void onFlingCancel()
    {
        // Without a CalendarActivity the call is ignored; otherwise the page counts as scrolling,
        // so the following tap callbacks return early.
        if(calendarActivity == null)
        {
            return;
        }
        scrolling = true;
    }

    /**
     * 横方向のスクロールで前日／翌日へ移動する。
     * @param event タッチイベント
     * @return 日を移動した場合はtrue
     */
    @Override
    public final boolean onScroll(MotionEvent event)
    {
        CalendarActivity calendarActivity = this.calendarActivity;
        if(calendarActivity == null)
        {
            return false;
        }

        // swipeState tracks the current gesture: 0 undecided, -1 locked to vertical, 1 after
        // moving forward a day, 2 after moving back. onTouchEvent resets it to 0 on ACTION_UP.
        scrolling = true;
        anchorView.requestFocus();
        gestureDetector.setIsLongpressEnabled(false);

        // 縦スクロール中
        if(calendarActivity.swipeState == -1)
        {
            return false;
        }

        // Distances are measured from the reference point set by onDown and moved each time a
        // horizontal step passes the thresholds below.
        int x = (int) event.getX();
        int y = (int) event.getY();
        int distanceX = Math.abs(x - touchX);
        int distanceY = Math.abs(y - touchY);

        // A mostly vertical move is decided only while the gesture is undecided: once it exceeds
        // titleHeight vertically the gesture locks to vertical until the finger lifts.
        if(distanceX < distanceY && calendarActivity.swipeState == 0)
        {
            if(calendarActivity.titleHeight < distanceY)
            { 	// we have a vertical move
                calendarActivity.swipeState = -1;
            }
            return false;
        }

        // A horizontal move shorter than titleHeight does nothing yet. Example: with titleHeight
        // 40, moving 60 px left and 10 px down passes both checks and, in state 0, moves to the
        // next day and sets state 1.
        if(distanceX < calendarActivity.titleHeight)
        {
            return false;
        }

        // From here the reference point follows the finger, so the next step is measured from this
        // position even when the step below is refused.
        int startX = touchX;
        touchX = x;
        touchY = y;

        boolean next = true;
        final RefTime tempTime = this.tempTime;
        tempTime.copyFrom(calendarActivity.currentTime);

        // Dragging right moves back a day and dragging left moves forward. A second step in the
        // same direction is blocked until the gesture ends, because the swipe state set here rules it
        // out.
        if(!(startX < touchX &&
             calendarActivity.swipeState != 2))
        {
            if(!(startX > touchX &&
                 calendarActivity.swipeState != 1))
            {
                return false;
            }
            // next day
            next = true;
            tempTime.addDays(1);
        }
        else
        {	// previous day
            next = false;
            tempTime.subtractDays(1);
        }

        // Years outside 1970 to 2036 are refused and leave the swipe state as it was.
        if(tempTime.time.year < 1970)
        {
            return false;
        }

        if(tempTime.time.year > 2036)
        {
            return false;
        }

        // update swipe state
        calendarActivity.swipeState = next ? 1 : 2;

        calendarActivity.transitionTo(tempTime, next, false);
        return true;
    }

    /**
     * 選択されたイベントを開く。
     * @return 常にtrue
     */
    @Override
    public final boolean onSingleTapConfirmed()
    {
        gestureDetector.setIsLongpressEnabled(false);

        if(scrolling)
        {
            return true;
        }

        // Unlike onDoubleTap, this opens the selected block whatever was selected at touch-down.
        // Slot rows open nothing here.
        updateSelection();

        final EventBlockView selectedView = this.selectedView;
        if(selectedView == null)
        {
            return true;
        }

        int eventType = selectedView.eventType;
        long eventId = selectedView.eventId;
        long startTime = selectedView.startTime;

        // Request code 1 for the task screen matches the one used in handleKeyEvent.
        switch(eventType)
        {
            case 1:
                CalendarHelper.openEventWithId(activity, DetailActivity.class.getName(), startTime, eventId);
                break;
            case 3:
                openPhotos(eventId);
                break;
            case 2:
                Intent intent = new Intent(activity, TaskActivity.class);
                intent.putExtra("_id", eventId);
                activity.startActivityForResult(intent, 1);
                break;
        }
        return true;
    }

    @Override
    public final boolean onSingleTapUp()
    {
        if(scrolling)
        {
            return true;
        }
        updateSelection();
        // Returns false after refreshing the highlight; opening is left to onSingleTapConfirmed or
        // onDoubleTap.
        return false;
    }

    /**
     * Sets eventsByDay from the cache entry for DayActivity.currentTime and returns true only when
     * that entry exists and its map is still held; otherwise eventsByDay becomes null inside a
     * DayActivity (or stays unchanged outside one), and reloadEvents is needed before
     * layoutEvents.
     */
    @Override
    public final boolean loadCachedEvents()
    {
        // キャッシュ済みのイベント一覧を再利用する
        if(activity instanceof DayActivity)
        {
            final DayActivity dayActivity = (DayActivity) activity;
            // The key comes from the activity's currentTime, not from getTime().
            int yyyymmdd = dayActivity.currentTime.toDateInt();
            Map cachedMap = null;
            synchronized(activity)
            {
                if(dayActivity.eventCache != null)
                {
                    SoftReference reference = (SoftReference) dayActivity.eventCache.get(yyyymmdd);
                    if(reference != null)
                    {
                        cachedMap = (Map) reference.get();
                    }
                }
            }
            eventsByDay = cachedMap;
            if(eventsByDay != null)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void applyStyle(ThemeLoader pageDesigns)
    {
        super.applyStyle(pageDesigns);
        ThemeLoader.DayDesign day = pageDesigns.dayDesign;

        // The old background is dropped first; the catalog then supplies either a resource id or
        // an image file path.
        setBackgroundDrawable(null);
        if(settings.getCurrentCatalog().dayImagePath == null)
        {
            setBackgroundDrawable(resources.getDrawable(settings.getCurrentCatalog().backgroundResId));
        }
        else
        {
            final RefillsApplication app = (RefillsApplication)activity.getApplication();
            // File backgrounds are cached in the application by path, so a page built later with
            // the same catalog reuses the decoded drawable instead of reading the file again.
            Drawable backgroundDrawable = app.getCachedDrawable(settings.getCurrentCatalog().dayImagePath);

            if(backgroundDrawable == null)
            {
                // Load an image from file
                backgroundDrawable = Drawable.createFromPath(settings.getCurrentCatalog().dayImagePath);
                app.putCachedDrawable(settings.getCurrentCatalog().dayImagePath,backgroundDrawable);
            }

            setBackgroundDrawable(backgroundDrawable);
        }

        // 月表示
        CalendarView.applyTextStyle(monthView, day.month, primaryTypeface);
        CalendarView.applyTextStyle(monthNameView, day.monthName, primaryTypeface);
        CalendarView.applyTextStyle(yearView, day.year, primaryTypeface);

        // 日表示
        CalendarView.applyTextStyle(dayNumberView, day.day, primaryTypeface);
        CalendarView.applyTextStyle(weekdayView, day.weekday, primaryTypeface);
        CalendarView.applyTextStyle(monthLabelView, day.holiday, primaryTypeface);
        // The scroll view is moved into the theme's event rectangle, which layoutEvents also uses
        // to size rows and place the more buttons.
        CalendarView.placeView(day.eventRect, scrollView);

        moreUpButton.setTypeface(primaryTypeface);
        moreDownButton.setTypeface(primaryTypeface);

        // タイトル用のダミー
        CalendarView.applyTextStyle(dummyMeasureView, day.titleFont, secondaryTypeface);
        // The title size comes from settings, scaled from the theme's font size; layoutEvents
        // gives each row title the same size.
        dummyMeasureView.setTextSize(settings.getDayTextSize(day.titleFont.fontSize));
        dummyMeasureView.setLayoutParams(new AbsoluteLayout.LayoutParams(
		    AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
        dummyMeasureView.setVisibility(View.INVISIBLE);
        dummyMeasureView.setText("dummy");

        // 時刻表示の大きさ計測用
        CalendarView.applyTextStyle(timeMeasureView, day.timeFont, primaryTypeface);
        timeMeasureView.setLayoutParams(new AbsoluteLayout.LayoutParams(
		    AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
        timeMeasureView.setVisibility(View.INVISIBLE);

        ContentResolver resolver = getContext().getContentResolver();
        // The sample text sets the width of the time column, with an extra letter for the am/pm
        // marker when the system uses 12-hour time.
        String current = Settings.System.getString(resolver, Settings.System.TIME_12_24);

        if("12".equals(current))
        {
            timeMeasureView.setText(" 99:99p");
        }
        else
        {
            timeMeasureView.setText(" 99:99");
        }

        if(activity instanceof DayActivity)
        {
            final DayActivity dayActivity = (DayActivity) activity;

            // In a DayActivity the activity's calendar tab button is placed at the theme's
            // add-button rectangle.
            CalendarView.placeView(pageDesigns.rectAddButton, dayActivity.calendarTabButton);
        }
    }

    @Override
    public final int reloadEvents()
    {
        // Loads, or takes from the cache, the map for the page's date; the return value is 0 in
        // every case.
        eventsByDay = loadDayEvents(getTime().toDateInt());
        return 0;
    }

    /**
     * タイムラインのジェスチャー操作を監視する。
     * @param event タッチイベント
     * @return 常にtrue
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        // Lifting the finger ends the gesture: the swipe state returns to undecided and the
        // reference point is reset to -1.
        if(event.getAction() == MotionEvent.ACTION_UP &&
           calendarActivity != null)
        {
            calendarActivity.swipeState = 0;
            touchX = -1;
            touchY = -1;
        }
        // Every touch reaching this method clears the selection before the gesture detector sees
        // it.
        selectedView = null;
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public final void resetViews()
    {
        if(activity instanceof DayActivity)
        {
            DayActivity dayActivity = (DayActivity)activity;
            // The container is shown while the page is rebuilt; layoutEvents hides it again when
            // it finishes.
            dayActivity.containerLayout.setVisibility(View.VISIBLE);
        }

        // Old rows go first; the helper views on the drag layer survive this.
        eventLayer.removeAllViews();
        scrollView.fullScroll(View.FOCUS_UP);

        // 以前のサムネイル要求を破棄する
        synchronized(queueLock)
        {
            // Pending thumbnail requests for the previous day are dropped, so a running loader
            // stops at its next poll.
            thumbnailQueue.clear();
        }

        selectedView = null;
        if(activity instanceof DayActivity)
        {
            DayActivity dayActivity = (DayActivity)activity;

            dayActivity.isEditing = false;
            dayActivity.editStartTime = -1;
            dayActivity.editEndTime = -1;
        }

        // Header texts come from the theme: the month number, the month name from monthNameStrings
        // by zero-based month, and the year through the theme's pattern.
        final ThemeLoader.DayDesign day = designs.dayDesign;

        monthView.setText("" + (getTime().time.month + 1));
        monthNameView.setText(day.monthNameStrings[getTime().time.month]);
        yearView.setText(getTime().formatPattern(day.year.format));

        slashView.setVisibility(View.INVISIBLE);
        month2View.setVisibility(View.INVISIBLE);
        monthName2View.setVisibility(View.INVISIBLE);

        dayNumberView.setText("" + getTime().time.monthDay);
        weekdayView.setText(day.weekdayStrings[getTime().time.weekDay]);

        Time t = new Time();
        t.set(getTime().time.monthDay, getTime().time.month, getTime().time.year);
        t.normalize(true);

        RefillsApplication app = (RefillsApplication)activity.getApplication();

        monthLabelView.setVisibility(View.INVISIBLE);
        // The weekday color comes from the widget settings list indexed by weekday: 1 selects
        // sunColor, 2 satColor, anything else the theme's day color.
        int numWeek = (Integer) settings.getWidgetSettings().get(getTime().time.weekDay);
        if(numWeek == 1)
        {
            dayNumberView.setTextColor(day.sunColor);
            weekdayView.setTextColor(day.sunColor);
            monthLabelView.setTextColor(day.sunColor);
        }
        else if(numWeek == 2)
        {
            dayNumberView.setTextColor(day.satColor);
            weekdayView.setTextColor(day.satColor);
            monthLabelView.setTextColor(day.satColor);
        }
        else
        {
            dayNumberView.setTextColor(day.day.color);
            weekdayView.setTextColor(day.day.color);
            monthLabelView.setTextColor(day.day.color);
        }

        // 祝日／休日の色
        int holidayType = getHolidayType(getTime().toDateInt());

        // A holiday type then overrides it: 1 back to the day color, 2 sunColor, 3 satColor; other
        // values keep the weekday color.
        switch(holidayType)
        {
            case 1:
                dayNumberView.setTextColor(day.day.color);
                weekdayView.setTextColor(day.day.color);
                monthLabelView.setTextColor(day.day.color);
                break;
            case 2:
                dayNumberView.setTextColor(day.sunColor);
                weekdayView.setTextColor(day.sunColor);
                monthLabelView.setTextColor(day.sunColor);
                break;
            case 3:
                dayNumberView.setTextColor(day.satColor);
                weekdayView.setTextColor(day.satColor);
                monthLabelView.setTextColor(day.satColor);
                break;
        }

        anchorView.requestFocus();

        // Both more buttons start hidden; layoutEvents and the scroll listener decide when they
        // appear.
        moreDownButton.setVisibility(View.INVISIBLE);
        moreUpButton.setVisibility(View.INVISIBLE);
    }

    /**
     * イベントレイアウトを行う。
     */
    @Override
    public final void layoutEvents()
    {
        // Rebuilds the rows; it needs eventsByDay set, the measuring views already laid out (their
        // size gives the time column), and uses the event layer's current width.
        eventLayer.removeAllViews(); // Remove all events

        final ThemeLoader.DayDesign day = designs.dayDesign;
        RefillsApplication app = (RefillsApplication)activity.getApplication();
        final int startHour = AppSettings.mapStartHour(settings.getStartHourLimit());

        // Row height divides the event rectangle into startHour + 1 rows, startHour being the
        // mapped start-hour limit: a 600 px rectangle with a mapped value of 11 gives 50 px rows.
        final int itemHeight = designs.dayDesign.eventRect.height() / (startHour + 1);
        final float timeFontSize = settings.getDayTextSize(designs.dayDesign.titleFont.fontSize);

        final Resources res = activity.getResources();
        // The time column is as wide and tall as the invisible measuring view's text.
        final int TITLE_MARGIN_WIDTH = timeMeasureView.getWidth();
        final int TITLE_MARGIN_HEIGHT = timeMeasureView.getHeight();
        final int SIDE_WIDTH = res.getDimensionPixelSize(R.dimen.side_width);
        final int PADDING_SIZE = res.getDimensionPixelSize(R.dimen.side_width_minus);
        final int MARGIN = res.getDimensionPixelSize(R.dimen.side_margin);
        final int IMAGE_MARGIN = res.getDimensionPixelSize(R.dimen.image_margin);
        final int TIME_COLOR = res.getColor(R.color.dayview_time_color);
        final int LINE_HEIGHT = res.getDimensionPixelSize(R.dimen.day_separator_line_height);

        final Time today = new Time();
        today.set(getTime().time.monthDay, getTime().time.month, getTime().time.year);
        today.normalize(true);
        today.set(0, 0, 0, today.monthDay, today.month, today.year);
        today.normalize(true);

        // The key for the page's day is built as in openPhotos.
        final int yyyymmdd = (today.year * 10000) + ((today.month + 1) * 100) + today.monthDay;

        List eventList;

        if(eventsByDay.containsKey(yyyymmdd))
        {
            eventList = (List)eventsByDay.get(yyyymmdd);
        }
        else
        {
            eventList = new ArrayList();
        }

        int top = 0;

        // Layout drops the selection, since the old block views are gone.
        selectedView = null;

        ArrayList viewList = new ArrayList();

        for(Iterator iterator = eventList.iterator(); iterator.hasNext();)
        {
            DayViewEvent e = (DayViewEvent)iterator.next();

            // Rows demoted to type 0 by assignOverlapColumns get no view and take no height.
            if(e.eventType == 0)
            {
                continue;
            }

            int topOffset;
            int left;

            // All-day calendar rows sit at the top-left with no time column; other rows are
            // shifted down half a time-label height so the label, placed at top, is centered on
            // the row's top edge; tasks start at x 0 but share that shift.
            if(e.eventType == 1 && e.allDay)
            { 	// 終日イベント
                topOffset = 0;
                left = 0;
            }
            else if(e.eventType != 2)
            {
                topOffset = TITLE_MARGIN_HEIGHT / 2;
                left = TITLE_MARGIN_WIDTH + MARGIN;
            }
            else
            {	// タスクは時刻欄を持たない
                topOffset = TITLE_MARGIN_HEIGHT / 2;
                left = 0;
            }

            // The block view carries what the tap and key handlers need: type, id, start, all-day
            // flag, calendar and focus range.
            EventBlockView view = new EventBlockView(activity);
            view.eventType = e.eventType;
            view.eventId = e.eventId;
            view.startTime = e.start;
            view.allDay = e.allDay;
            view.calendarId = e.calendarId;
            view.focusStart = e.focusTimeStart;
            view.focusEnd = e.focusTimeEnd;

            // Rows stack at itemHeight intervals, and top grows only for rows that are laid out.
            final int rowTop = top + topOffset;
            eventLayer.addView(view, new AbsoluteLayout.LayoutParams(
			    AbsoluteLayout.LayoutParams.MATCH_PARENT, itemHeight, 0, rowTop));
            viewList.add(view);

            // フォーカスタイムの表示
            if(!e.allDay && e.startDate >= yyyymmdd && e.focusTimeStart >= 0)
            {
                // The focus time label is shown for timed rows that start today or later and have
                // a focus start; it is drawn at top, half a label above the row.
                TextView dayTimeFocus = new TextView(activity);
                CalendarView.applyTextStyle(dayTimeFocus, day.timeFont, primaryTypeface);

                dayTimeFocus.setSingleLine();
                dayTimeFocus.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                RefTime focusTime = new RefTime();
                focusTime.setMillis(e.focusTimeStart);

                dayTimeFocus.setText(focusTime.formatTime(activity));

                eventLayer.addView(dayTimeFocus, new AbsoluteLayout.LayoutParams(
				    TITLE_MARGIN_WIDTH, TITLE_MARGIN_HEIGHT, 0, top));
            }

            // ０時間イベントの開始時刻の表示
            if(0L < e.eventId && e.start == e.end)
            {
                // Zero-length real events (positive id) also show their own start time, with a
                // trailing space, in the time column at the row's own top.
                TextView dayTimeFocusEnd = new TextView(activity);
                CalendarView.applyTextStyle(dayTimeFocusEnd, day.noDurationFont, primaryTypeface);
                dayTimeFocusEnd.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                RefTime focusEndTime = new RefTime();
                focusEndTime.setMillis(e.start);

                dayTimeFocusEnd.setText(focusEndTime.formatTime(activity).concat(" "));

                eventLayer.addView(dayTimeFocusEnd, new AbsoluteLayout.LayoutParams(
				    TITLE_MARGIN_WIDTH, itemHeight, 0, rowTop));
            }

            Map gaugeList = e.getGauges();

            int gaugeCount = 0;

            // 重複時間図柄、色表示
            for(int gaugeMapIndex = 0; gaugeList.containsKey(gaugeMapIndex); gaugeMapIndex++)
            {
                // Gauge columns are read in order from 0 and stop at the first missing key; the
                // placeholders from assignOverlapColumns fill any gap below the highest column.
                View gaugeView = new View(activity);
                Gauge g = (Gauge) gaugeList.get(gaugeMapIndex);

                if(g.drawableResId != -1)
                {
                    AbsoluteLayout.LayoutParams paramsRect = new AbsoluteLayout.LayoutParams(
						    SIDE_WIDTH, itemHeight, left, 0);

                    // The nine-patch is mutated before tinting so the color filter does not reach
                    // other users of the same drawable resource.
                    NinePatchDrawable backgroundDrawable = (NinePatchDrawable) resources.getDrawable(g.drawableResId);
                    backgroundDrawable.mutate().setColorFilter(app.getColorFilter(g.color));
                    gaugeView.setBackgroundDrawable(backgroundDrawable);

                    view.addView(gaugeView, paramsRect);
                }

                // Each column, drawn or placeholder, moves left by SIDE_WIDTH - PADDING_SIZE, so
                // neighboring gauges overlap by PADDING_SIZE, and one padding is added back after
                // the last. With SIDE_WIDTH 10 and PADDING_SIZE 3, two columns move the title 7 +
                // 7 + 3 = 17 px right.
                left = left + SIDE_WIDTH - PADDING_SIZE;

                gaugeCount++;
            }

            if(gaugeCount > 0)
            {
                left = left + PADDING_SIZE;
            }

            LinearLayout eventBlockView = new LinearLayout(activity);
            AbsoluteLayout.LayoutParams paramsBlock;

            switch(e.eventType)
            {
                case 1:
                    if(e.allDay)
                    { 	// 終日イベント
                        // customColor picks the second variant of each all-day drawable when
                        // settings use color mode 1 and this calendar has a custom color set.
                        boolean customColor = settings.getCalendarColorMode() == 1 && app.isCustomColorSet(e.calendarId);

                        int blockWidth;
                        int blockHeight;

                        // The shape follows where the event starts and ends relative to today:
                        // both today gives a closed block inset four margins on each side;
                        // starting today runs off the right edge; ending today is open on the
                        // left; otherwise the block spans the full width.
                        if(e.startDate == yyyymmdd && e.endDate == yyyymmdd)
                        {	// 開始日も終了日も当日
                            int edge = MARGIN * 4;
                            left = left + edge;
                            blockWidth = eventLayer.getWidth() - edge - edge;
                            blockHeight = itemHeight - MARGIN;

                            NinePatchDrawable threeNull;
                            if(customColor)
                            {
                                threeNull = (NinePatchDrawable)resources.getDrawable(R.drawable.allday_event_threenull2);
                            }
                            else
                            {
                                threeNull = (NinePatchDrawable)resources.getDrawable(R.drawable.allday_event_threenull);
                            }
                            threeNull.mutate().setColorFilter(app.getColorFilter(e.eventColor));
                            eventBlockView.setBackgroundDrawable(threeNull);
                            eventBlockView.setPadding(MARGIN * 2, 0, MARGIN, 0);
                        }
                        else if(e.startDate == yyyymmdd && yyyymmdd < e.endDate)
                        { 		// start date
                            int edge = MARGIN * 4;
                            left = left + edge;
                            blockWidth = eventLayer.getWidth() - edge;
                            blockHeight = itemHeight - MARGIN;

                            NinePatchDrawable rightEdge;
                            if(customColor)
                            {
                                rightEdge = (NinePatchDrawable)resources.getDrawable(R.drawable.allday_event_rightedge2);
                            }
                            else
                            {
                                rightEdge = (NinePatchDrawable)resources.getDrawable(R.drawable.allday_event_rightedge);
                            }
                            rightEdge.mutate().setColorFilter(app.getColorFilter(e.eventColor));
                            eventBlockView.setBackgroundDrawable(rightEdge);
                            eventBlockView.setPadding(MARGIN * 2, 0, MARGIN * 5, 0);
                        }
                        else if(e.startDate < yyyymmdd && e.endDate == yyyymmdd)
                        { 		// end date
                            blockWidth = eventLayer.getWidth() - MARGIN * 4;
                            blockHeight = itemHeight - MARGIN;

                            NinePatchDrawable leftEdge;
                            if(customColor)
                            {
                                leftEdge = (NinePatchDrawable)resources.getDrawable(R.drawable.allday_event_leftedge2);
                            }
                            else
                            {
                                leftEdge = (NinePatchDrawable)resources.getDrawable(R.drawable.allday_event_leftedge);
                            }
                            leftEdge.mutate().setColorFilter(app.getColorFilter(e.eventColor));
                            eventBlockView.setBackgroundDrawable(leftEdge);
                            eventBlockView.setPadding(MARGIN * 6, 0, MARGIN, 0);
                        }
                        else
                        {
                            blockWidth = eventLayer.getWidth();
                            blockHeight = itemHeight - MARGIN;

                            NinePatchDrawable whole;
                            if(customColor)
                            {
                                whole = (NinePatchDrawable)resources.getDrawable(R.drawable.allday_event_whole2);
                            }
                            else
                            {
                                whole = (NinePatchDrawable)resources.getDrawable(R.drawable.allday_event_whole);
                            }
                            whole.mutate().setColorFilter(app.getColorFilter(e.eventColor));
                            eventBlockView.setBackgroundDrawable(whole);
                            eventBlockView.setPadding(MARGIN * 6, 0, MARGIN * 5, 0);
                        }
                        // All-day blocks sit one margin below the row top and are one margin
                        // shorter than the row.
                        paramsBlock = new AbsoluteLayout.LayoutParams(blockWidth, blockHeight, left, MARGIN);
                    }
                    else
                    {
                        // Timed calendar rows, like all other types, fill the width to the right
                        // of the gauges.
                        paramsBlock = new AbsoluteLayout.LayoutParams(eventLayer.getWidth() - left, itemHeight, left, 0);
                    }
                    break;
                default:
                    paramsBlock = new AbsoluteLayout.LayoutParams(eventLayer.getWidth() - left, itemHeight, left, 0);
                    break;
            }
            view.addView(eventBlockView, paramsBlock);

            // Task rows get a checkbox as wide as the time column before the title.
            if(e.eventType == 2)
            {
                View checkboxView = new View(activity);

                if(e.completedTask)
                {
                    checkboxView.setBackgroundResource(R.drawable.ic_check_on_holo);
                }
                else
                {
                    checkboxView.setBackgroundResource(R.drawable.ic_check_off_holo);
                }

                LinearLayout.LayoutParams paramsCheckbox = new LinearLayout.LayoutParams(TITLE_MARGIN_WIDTH, itemHeight);
                paramsCheckbox.weight = 0;
                eventBlockView.addView(checkboxView, paramsCheckbox);
            }

            // 文字追加
            TextView eventView = new TextView(activity);
            // Row titles use the same size as the title measuring view from applyStyle.
            CalendarView.applyTextStyle(eventView, day.titleFont, secondaryTypeface);
            eventView.setTextSize(timeFontSize);
            eventView.setSingleLine();
            eventView.setGravity(Gravity.CENTER_VERTICAL);
            eventView.setEllipsize(TextUtils.TruncateAt.END); 	// テキストが横にはみ出る場合、テキスト末尾に「…」が表示される
            eventView.setText(e.title);

            if(e.eventType == 1 && e.allDay)
            {
                eventView.setTextColor(TIME_COLOR);
            }
            else
            {
                eventView.setTextColor(e.eventColor);
            }
            // Only real rows (positive id) get the unset text; slot rows keep their null title.
            if(0L < e.eventId)
            {
                if(TextUtils.isEmpty(eventView.getText()))
                {	// タイトル未設定の表示
                    eventView.setText(R.string.unset);
                    // Masking with 0x7fffffff clears the top bit of the alpha: an opaque color
                    // with alpha 0xff becomes 0x7f, about half transparent.
                    eventView.setTextColor(eventView.getTextColors().getDefaultColor() & 0x7fffffff);
                }
            }
            // A selfAttendeeStatus of 2 draws the whole title struck through, at the same reduced
            // alpha.
            if(e.selfAttendeeStatus == 2)
            {
                Spannable.Factory factory = Spannable.Factory.getInstance();
                StrikethroughSpan span = new StrikethroughSpan();
                String text = eventView.getText().toString();
                Spannable str = factory.newSpannable(text);
                str.setSpan(span, 0, text.length(), str.getSpanFlags(span));
                eventView.setText(str, TextView.BufferType.SPANNABLE);
                eventView.setTextColor(eventView.getTextColors().getDefaultColor() & 0x7fffffff);
            }

            LinearLayout.LayoutParams paramsForChild = new LinearLayout.LayoutParams(
			    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            paramsForChild.weight = 1;

            eventBlockView.addView(eventView, paramsForChild);
            // Status icons share one fixed size, the time label height minus two margins wide and
            // the label height tall, and do not stretch.
            paramsForChild = new LinearLayout.LayoutParams(TITLE_MARGIN_HEIGHT - MARGIN * 2, TITLE_MARGIN_HEIGHT);
            paramsForChild.weight = 0;
            paramsForChild.gravity = Gravity.CENTER;

            // 状態アイコンの設定
            if(e.hasReminder)
            {
                ImageView alartImgView = new ImageView(activity);
                alartImgView.setImageResource(R.drawable.notification_icon);
                alartImgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                eventBlockView.addView(alartImgView, paramsForChild);
            }
            if(e.hasNotes)
            {
                ImageView notesImgView = new ImageView(activity);
                notesImgView.setImageResource(R.drawable.describe_input_icon);
                notesImgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                eventBlockView.addView(notesImgView, paramsForChild);
            }
            if(e.isRepeat)
            {
                ImageView repeatingEventView = new ImageView(activity);
                repeatingEventView.setImageResource(R.drawable.ic_repeat_normal);
                repeatingEventView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                eventBlockView.addView(repeatingEventView, paramsForChild);
            }

            // 写真のサムネイル
            LinearLayout.LayoutParams paramsImageBlock = new LinearLayout.LayoutParams(itemHeight, itemHeight);
            // Thumbnails get a square slot one row high.
            paramsImageBlock.weight = 0;

            if(e.eventType == 3)
            {
                ImageView eventImageView = new ImageView(activity);

                long photoId = e.eventId;
                int orientation = e.orientation;

                eventImageView.setPadding(IMAGE_MARGIN, (int) (IMAGE_MARGIN * 1.5), IMAGE_MARGIN, IMAGE_MARGIN);
                eventBlockView.addView(eventImageView, paramsImageBlock);

                // The image view is added empty; its bitmap comes later from the loader thread
                // started at the end of this method.
                ThumbnailRequest thumb = new ThumbnailRequest();
                thumb.thumbnailView = eventImageView;
                thumb.eventId = photoId;
                thumb.orientation = orientation;

                synchronized(queueLock)
                {
                    thumbnailQueue.offer(thumb);
                }
            }

            // 終日イベント以外は区切り線を表示
            if(!(e.eventType == 1 && e.allDay))
            {
                // The separator spans from the time column to the right edge, at the row's top.
                ImageView lineImageView = new ImageView(activity);
                lineImageView.setImageResource(day.separator);
                lineImageView.setScaleType(ImageView.ScaleType.FIT_XY);

                AbsoluteLayout.LayoutParams paramsImageLine = new AbsoluteLayout.LayoutParams(eventLayer.getWidth() - TITLE_MARGIN_WIDTH - MARGIN, LINE_HEIGHT, TITLE_MARGIN_WIDTH + MARGIN, rowTop);
                eventLayer.addView(lineImageView, paramsImageLine);
            }

            top = top + itemHeight;
        }

        ArrayList eventBlockViewList = viewList;
        int eventBlockViewSize = eventBlockViewList.size();
        int eventBlockViewSizeForFor = eventBlockViewSize - 1;

        // The row views form a doubly linked list in display order for arrow-key navigation; the
        // first has no previousView, the last no nextView, and a single row has neither.
        for(int index = 0; index < eventBlockViewSize; index++)
        {
            final EventBlockView eventBlockView = (EventBlockView) eventBlockViewList.get(index);

            if(index == 0 && index == eventBlockViewSizeForFor)
            {
                eventBlockView.previousView = null;
                eventBlockView.nextView = null;
            }
            else if(index == 0)
            {
                eventBlockView.previousView = null;
                eventBlockView.nextView = (EventBlockView) eventBlockViewList.get(index + 1);
            }
            else if(index == eventBlockViewSizeForFor)
            {
                eventBlockView.previousView = (EventBlockView) eventBlockViewList.get(index - 1);
                eventBlockView.nextView = null;
            }
            else
            {
                eventBlockView.previousView = (EventBlockView) eventBlockViewList.get(index - 1);
                eventBlockView.nextView = (EventBlockView) eventBlockViewList.get(index + 1);
            }
        }	// end of for


        final ViewGroup dragToCreateLayer = (AbsoluteLayout)findViewById(R.id.drag_create_layer);

        // moreボタン
        final int biasPadding = getResources().getDimensionPixelSize(R.dimen.detail_p_margin);
        final int moreUpBtnWidth = getResources().getDimensionPixelSize(R.dimen.button_more_width_up);
        final int moreUpBtnHeight = getResources().getDimensionPixelSize(R.dimen.button_more_height);
        // The more buttons are aligned to the right edge of the theme's event rectangle, the up
        // button at its top and the down button at its bottom.
        AbsoluteLayout.LayoutParams moreUpBtnLayoutParams = new AbsoluteLayout.LayoutParams(moreUpBtnWidth, moreUpBtnHeight, day.eventRect.right - moreUpBtnWidth, day.eventRect.top);
        dragToCreateLayer.updateViewLayout(moreUpButton, moreUpBtnLayoutParams);
        moreUpButton.setCompoundDrawablePadding(0);
        moreUpButton.setPadding(biasPadding, 0, 0, 0);

        final int moreDownBtnWidth = getResources().getDimensionPixelSize(R.dimen.button_more_width_up);
        final int moreDownBtnHeight = getResources().getDimensionPixelSize(R.dimen.button_more_height);
        AbsoluteLayout.LayoutParams moreDownBtnLayoutParams = new AbsoluteLayout.LayoutParams(moreDownBtnWidth, moreDownBtnHeight, day.eventRect.right - moreDownBtnWidth, day.eventRect.bottom - moreDownBtnHeight);
        dragToCreateLayer.updateViewLayout(moreDownButton, moreDownBtnLayoutParams);

        moreUpButton.setCompoundDrawablePadding(0);
        moreDownButton.setPadding(biasPadding, 0, 0, 0);

        // The down button shows only when the rows overflow the rectangle: 12 rows of 50 px in a
        // 500 px rectangle need 600 px and show it.
        int totalDayEventViewHeight = day.eventRect.bottom - day.eventRect.top;
        int totalEventViewHeight = eventBlockViewList.size() * itemHeight;

        if(totalDayEventViewHeight >= totalEventViewHeight)
        {
            moreDownButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            moreDownButton.setVisibility(View.VISIBLE);
        }

        if(activity instanceof DayActivity)
        {
            ((DayActivity)activity).containerLayout.setVisibility(View.GONE);
        }

        // A new loader thread starts on every layout and exits once the queue is empty; concurrent
        // loaders poll the shared queue under queueLock, so each request is taken by one of them.
        final ThumbnailLoader thumbnailLoader = new ThumbnailLoader();
        thumbnailLoader.start();
    }

    /**
     * 前後の1日分キャッシュ。
     */
    @Override
    public final void prefetchNeighborDays()
    {
        if(activity instanceof DayActivity)
        {
            final DayActivity dayActivity = (DayActivity)activity;

            // Neighbor days are computed from the activity's currentTime; these loads only fill
            // eventCache and nothing is shown from them here.
            final RefTime tempTime = new RefTime();

            // 翌日
            tempTime.setFromDateInt( dayActivity.currentTime.toDateInt() );
            tempTime.addDays(1);
            final int nextDay = tempTime.toDateInt();

            Runnable nextDayLoader = new Runnable() {
                @Override
                public final void run() {
                    loadDayEvents(nextDay);
                }
            };

            // 前日
            tempTime.setFromDateInt( dayActivity.currentTime.toDateInt() );
            tempTime.subtractDays(1);
            final int prevDay = tempTime.toDateInt();

            Runnable prevDayLoader = new Runnable() {
                @Override
                public final void run() {
                    loadDayEvents(prevDay);
                }
            };

            // Both run on the activity's worker; loadDayEvents locks on the activity, so they
            // cannot interleave with a UI-thread load.
            dayActivity.postToWorker(nextDayLoader);
            dayActivity.postToWorker(prevDayLoader);
        }
    }

    /**
     * 当日の時刻空き欄を追加する。
     * @param yyyymmdd 当日
     * @param yyyymmddMap 日付ごとのイベント
     * @param hourList 時刻空き欄の時刻を格納するリスト
     */
    public final void addHourSlots(final int yyyymmdd, TreeMap yyyymmddMap, ArrayList hourList) {
        AppSettings settings = this.settings;
        int startHour = settings.getStartHour();
        int rangeMode = settings.getDayTimeRange();

        int timeRange;

        // Range mode 0 gives 30-minute slots, 2 gives 2-hour slots, and any other value 1-hour
        // slots.
        switch(rangeMode) {
        case 0: {
            timeRange = 0;
            break;
        }

        case 2: {
            timeRange = 2;
            break;
        }

        default: {
            timeRange = 1;
            break;
        }
        }

        // startHourLimit + 1 slot times are computed, counted from startHour.
        final int startHourLimit = AppSettings.mapStartHour(settings.getStartHourLimit());

        List eventList;

        if(yyyymmddMap.containsKey(yyyymmdd)) {
            eventList = (List) yyyymmddMap.get(yyyymmdd);
        }
        else {
            eventList = new ArrayList();
            yyyymmddMap.put(yyyymmdd, eventList);
        }

        final RefTime tempTime = new RefTime();
        tempTime.setFromDateInt(yyyymmdd);
        tempTime.setTimeOfDay(startHour, 0, 0);

        long field;

        switch(timeRange) {
        case 0: {
            field = 1000L * 60L * 30L; // 30分
            break;
        }

        case 2: {
            field = 1000L * 60L * 60L * 2L; // 2時間
            break;
        }

        default: {
            field = 1000L * 60L * 60L; // 1時間
            break;
        }
        }	// end of switch

        for(int i = 0; i <= startHourLimit; i++) {
            // Every computed time goes into hourList before any check, including one that is then
            // dropped or ends the loop.
            final long empty = tempTime.toMillis();
            hourList.add(empty);

            final int startDate = tempTime.toDateInt();
            final int hour = tempTime.time.hour;

            // Slots may cross midnight only onto the midnight itself: from startHour 22 in 1-hour
            // steps, 22:00, 23:00 and the next day's 0:00 are made, and 1:00 ends the loop.
            if((yyyymmdd < startDate) && (hour != 0)) {
                break;
            }

            // Slot rows are type 11 with id -1 and zero length, their focus range at the slot
            // time.
            DayViewEvent e = new DayViewEvent(11, //
                                              -1L, null, empty, empty, false, //
                                              -1L, -1, -1, false, false, //
                                              false, false, -1);
            e.focusTimeStart = empty;
            e.focusTimeEnd = empty;

            int j;

            // A slot is skipped when a timed row already starts at exactly that time, so a 9:00
            // meeting takes the place of the 9:00 slot.
            for(j = 0; j < eventList.size(); j++) {
                DayViewEvent existedEvent = (DayViewEvent) eventList.get(j);

                if(!existedEvent.allDay && (empty == existedEvent.start)) {
                    break;
                }
            }

            if(j >= eventList.size()) {
                // 同時刻のイベントが無い場合のみ追加
                eventList.add(e);
            }
            // Each step adds a fixed number of milliseconds to the previous slot time.
            tempTime.setMillis(empty + field);
        }
    }

    /**
     * イベント終了後の次の空き時間を表すアイテムを追加する。
     * @param yyyymmdd 当日
     * @param yyyymmddMap 日付ごとのイベント
     */
    public final void addNextSlotMarker(final int yyyymmdd, TreeMap yyyymmddMap) {
        List eventList;

        if(yyyymmddMap.containsKey(yyyymmdd)) {
            eventList = (List) yyyymmddMap.get(yyyymmdd);
        }
        else {
            eventList = new ArrayList();
            yyyymmddMap.put(yyyymmdd, eventList);
        }

        // The loop also visits markers it appends, but those are zero length and are passed over.
        for(int i = 0; i < eventList.size(); i++) {
            DayViewEvent dayViewEvent = (DayViewEvent) eventList.get(i);

            // Only timed rows with nonzero length get a marker, and only when they end on or
            // before the given day.
            if(!dayViewEvent.allDay &&
               !(dayViewEvent.start == dayViewEvent.end)) {
                if(yyyymmdd < dayViewEvent.endDate) {
                    continue;
                }

                // The marker is a type 12 zero-length row at the event's end.
                DayViewEvent event = new DayViewEvent(12,
                                                      -1L, null, dayViewEvent.end, dayViewEvent.end,
                                                      false, -1L, -1, -1, false, false, false, false, -1);

                event.focusTimeStart = dayViewEvent.end;
                event.focusTimeEnd = dayViewEvent.end;

                int k;

                // As with hour slots, the marker is skipped when a timed row already starts there,
                // which also keeps two events ending together from adding two markers.
                for(k = 0; k < eventList.size(); k++) {
                    DayViewEvent e = (DayViewEvent) eventList.get(k);

                    if(!e.allDay && (event.focusTimeStart == e.start)) {
                        break;
                    }
                }

                if(k >= eventList.size()) {
                    // 同時刻のイベントが無い場合のみ追加
                    eventList.add(event);
                }
            }	// end of if
        }	// end of for

        // Sorting by time puts slots and markers into place before the closing marker is appended
        // and before the gauge pass.
        Collections.sort(eventList, new EventTimeComparator());

        int index = eventList.size() - 1;
        if(index >= 0) {
            DayViewEvent e = (DayViewEvent) eventList.get(index);
            // If the last row is real (id >= 0, not a slot), a closing marker is appended after
            // it. When the event ends today, the marker goes at the next whole hour after its end:
            // 14:20 gives 15:00, and 23:10 gives the next midnight. Otherwise it goes at midnight
            // after the day yyyymmdd.
            if(0L <= e.eventId) {
                final Time firstTime = new Time();
                firstTime.set(e.end);
                firstTime.normalize(true);

                final Time refTime = new Time();

                // The end's local date is compared with the given day to choose between the next
                // whole hour and the next midnight.
                if(yyyymmdd == (firstTime.year * 10000) + ((firstTime.month + 1) * 100) + firstTime.monthDay) {
                    refTime.set(firstTime.monthDay, firstTime.month, firstTime.year);
                    refTime.normalize(true);
                    refTime.set(0, 0, firstTime.hour + 1, refTime.monthDay, refTime.month, refTime.year);
                    refTime.normalize(true);
                }
                else {
                    // Day + 1 is passed as is; normalize carries it into the next month or year
                    // when needed.
                    refTime.set(yyyymmdd % 100 + 1, yyyymmdd / 100 % 100 - 1, yyyymmdd / 10000);
                    refTime.normalize(true);
                    refTime.set(0, 0, 0, refTime.monthDay, refTime.month, refTime.year);
                    refTime.normalize(true);
                }

                DayViewEvent event = new DayViewEvent(12,
                                                      -1L, null, refTime.toMillis(true), refTime.toMillis(true),
                                                      false, -1L, -1, -1, false, false, false, false, -1);

                event.focusTimeStart = refTime.toMillis(true);
                event.focusTimeEnd = refTime.toMillis(true);

                eventList.add(event);
            }
        }
    }

    /**
     * 日表示の1件分のイベント。
     */
    public final class DayViewEvent extends CalendarEvent
    {
        /**
         * Gauges by column, created on first use by getGauges; null means no walk has touched this
         * row.
         */
        public TreeMap gaugeList = null;

        /**
         * Start of the row's focus range in epoch ms, -1 meaning none; assignOverlapColumns and
         * the slot builders set it, and layoutEvents and new appointments read it.
         */
        public long focusTimeStart = 0;

        /**
         * End of the focus range in epoch ms, -1 meaning none.
         */
        public long focusTimeEnd = 0;

        public final boolean hasNotes;

        public final boolean hasReminder;

        /**
         * trueの場合、繰り返しイベントであることを表す。
         */
        public final boolean isRepeat;

        /**
         * Rotation in degrees for photo thumbnails; 0 for calendar, task and birthday rows, -1 for
         * slot rows.
         */
        public final int orientation;

        public DayViewEvent //
		        (
		        int eventType, //
		        long inEventID, //
		        String title, //
		        long startTime, //
		        long endTime, //
		        boolean allDay, //
		        long calendarId, //
		        int eventColor, //
		        int selfAttendeeStatus, //
		        boolean completed, //
		        boolean hasNotes, //
		        boolean hasReminder, //
		        boolean isRepeat, //
                int orientation
                )
        {
            // Fields read elsewhere in this class, such as start, end, startDate and endDate, come
            // from CalendarEvent.
            super(eventType, inEventID, title, startTime, endTime, allDay, calendarId,
				        eventColor, selfAttendeeStatus, completed);

            this.hasNotes = hasNotes;
            this.hasReminder = hasReminder;

            this.isRepeat = isRepeat;
            this.orientation = orientation;
        }

        /**
         * 重複表示用のゲージ一覧を返す。無い場合は作成する。
         * @return ゲージ一覧
         */
        public final Map<Integer,Gauge> getGauges()
        {
            // Because the map is created only on request, gaugeList stays null for untouched rows,
            // and equals treats null as different from an empty map.
            if(gaugeList == null)
            {
                gaugeList = new TreeMap<Integer,Gauge>();
            }
            return gaugeList;
        }

        @Override
        public final boolean equals(Object obj)
        {
            if(this == obj)
            {
                return true;
            }
            if(!super.equals(obj))
            {
                return false;
            }

            if(!(obj instanceof DayViewEvent))
            {
                return false;
            }

            final DayViewEvent other = (DayViewEvent) obj;

            // Rows belonging to different DayView instances are never equal.
            if(!DayView.this.equals(other.outerView()))
            {
                return false;
            }

            if(focusTimeEnd != other.focusTimeEnd)
            {
                return false;
            }

            if(focusTimeStart != other.focusTimeStart)
            {
                return false;
            }

            if(gaugeList == null)
            {
                if(other.gaugeList != null)
                {
                    return false;
                }
            }
            else if(!gaugeList.equals(other.gaugeList))
            {
                return false;
            }

            if(hasNotes != other.hasNotes)
            {
                return false;
            }

            if(hasReminder != other.hasReminder)
            {
                return false;
            }

            if(isRepeat != other.isRepeat)
            {
                return false;
            }

            if(orientation != other.orientation)
            {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode()
        {
            final int prime = 31;
            int result = super.hashCode();
            // The outer view's hash is mixed in, matching the check in equals.
            result = prime * result + DayView.this.hashCode();
            result = prime * result +
			             (int) (focusTimeEnd ^ (focusTimeEnd >>> 32));
            result = prime * result +
			             (int) (focusTimeStart ^ (focusTimeStart >>> 32));
            result = prime * result + ((gaugeList == null) ? 0 : gaugeList.hashCode());
            result = prime * result + (hasNotes ? 1231 : 1237);
            result = prime * result + (hasReminder ? 1231 : 1237);
            result = prime * result + (isRepeat ? 1231 : 1237);
            result = prime * result + orientation;
            return result;
        }

        @Override
        public final String toString()
        {
            return "DayViewEvent [mEventType=" + eventType +
			      ", mEventId=" + eventId + ", mTitle=" +
			      title + ", mStart=" + start +
			      ", mStartDate=" + startDate + ", mStartTime=" + startTime +
			      ", mEnd=" + end + ", mEndDate=" +
			      endDate + ", mEndTime=" + endTime + ", mAllday=" +
			      allDay + ", mCalendarId=" + calendarId + ", mEventColor=" +
			      eventColor + ", mSelfAttendeeStatus=" + selfAttendeeStatus + ", mCompletedTask=" +
			      completedTask + ", mHasNotes=" + hasNotes +
			      ", mHasReminder=" + hasReminder +
			      ", mIsRepeat=" + isRepeat +
			      ", mOrientation=" + orientation +
			      ", mGaugeList=" + gaugeList + ", mFocusTimeStart=" +
			      focusTimeStart + ", mFocusTimeEnd=" + focusTimeEnd + "]";
        }

        /**
         * Gives equals access to another row's enclosing view.
         */
        private DayView outerView()
        {
            return DayView.this;
        }
    }	// end of inner class DayViewEvent

    /**
     * Background worker that drains thumbnailQueue and hands rotated bitmaps to the UI thread.
     */
    public final class ThumbnailLoader extends Thread
    {
        @Override
        public final void run()
        {
            ThumbnailRequest thumb;
            while(true)
            {
                // Polling under queueLock lets layoutEvents and resetViews change the queue
                // meanwhile; an empty queue ends the thread.
                synchronized(queueLock)
                {
                    thumb = (ThumbnailRequest)thumbnailQueue.poll();
                }

                if(thumb == null)
                {
                    break;
                }
                else
                {
                    // The micro thumbnail is fetched for the photo's media id; a null result drops
                    // the request.
                    final Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), thumb.eventId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                    if(bmp != null)
                    {
                        Matrix m = new Matrix();
                        // Rotates by the stored orientation in degrees, with filtering on.
                        m.postRotate(thumb.orientation);
                        final Bitmap rotatethumb = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);

                        ThumbnailBinder binder = new ThumbnailBinder(thumb.thumbnailView, rotatethumb);

                        // post returns false when the message could not be queued; the post is
                        // tried once more after 10 ms and its result is not checked.
                        if(!thumb.thumbnailView.post(binder))
                        {
                            Logger.warn(ThumbnailLoader.class.getName(), "failure added to the message queue retry");

                            try
                            {
                                Thread.sleep(10L);
                            }
                            catch(InterruptedException ie)
                            {
                                ie.printStackTrace();
                            }

                            thumb.thumbnailView.post(binder);
                        }

                        // A 10 ms pause between images spaces out the posts to the UI thread.
                        try
                        {
                            Thread.sleep(10L);
                        }
                        catch(InterruptedException ie)
                        {
                            ie.printStackTrace();
                        }
                    }
                }
            }
        }
    }	// end of ThumbnailLoader

    /**
     * ScrollViewの中の1件分のイベントを表す。
     */
    public final class EventBlockView extends AbsoluteLayout
    {
        /**
         * Copy of DayViewEvent.eventType that tells the tap and key handlers what to open.
         */
        public int eventType = 0;

        /**
         * Calendar event id, task id, photo media id or birthday counter, depending on eventType.
         */
        public long eventId = 0;

        /**
         * Start of the row in epoch ms, used when opening an instance and as the fallback for a
         * missing focus end.
         */
        public long startTime = 0;

        public boolean allDay = false;

        /**
         * Checked against the calendar's access level on double tap.
         */
        public long calendarId = 0;

        // the real start time of the focus time
        public long focusStart = 0;

        // the real end time of the focus time
        public long focusEnd = 0;

        /**
         * Neighbors in display order, linked by layoutEvents.
         */
        public EventBlockView previousView = null;

        public EventBlockView nextView = null;

        public EventBlockView(Context context)
        {
            super(context);
        }

        /**
         * Records this block as the selection and clears scrolling on every touch, then returns
         * false so the touch is not consumed here.
         */
        @Override
        public final boolean onTouchEvent(MotionEvent event)
        {
            // ジェスチャー操作
            scrolling = false;
            selectedView = this;

            // 消費せず、親ビューにイベントを渡す
            return false;
        }
    }

    /**
     * 隐藏/显示滚动按钮的方法
     */
    public final class ScrollButtonsListener implements View.OnTouchListener
    {

        @Override
        public final boolean onTouch(View v, MotionEvent event)
        {
            // Touches are fed to the gesture detector first, so onDown, onScroll and the tap
            // callbacks fire for touches inside the scroll view.
            gestureDetector.onTouchEvent(event);

            int scrollY = scrollView.getScrollY();
            int showHeight = scrollView.getHeight();
            int realHeight = eventLayer.getHeight();
            int maxScrollYValue = realHeight - showHeight;
            // When all rows fit, both buttons are hidden; otherwise each hides within 10 px of its
            // end. Example: 1200 px of rows in a 500 px view allow 700 px of scroll; at scrollY
            // 695 the down button hides and the up button shows.
            if(showHeight >= realHeight)
            {
                moreUpButton.setVisibility(View.INVISIBLE);
                moreDownButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                if(scrollY >= 0 && scrollY <= 10)
                {
                    moreUpButton.setVisibility(View.INVISIBLE);
                }
                else
                {
                    moreUpButton.setVisibility(View.VISIBLE);
                }
                if((maxScrollYValue - 10) <= scrollY && scrollY <= maxScrollYValue)
                {
                    moreDownButton.setVisibility(View.INVISIBLE);
                }
                else
                {
                    moreDownButton.setVisibility(View.VISIBLE);
                }
            }
            // Returning false leaves the scrolling itself to the ScrollView.
            return false;
        }
    }

    /**
     * 当日のイベント一覧の並び替えに利用する。
     */
    public final class EventTimeComparator extends EventBase
    {
    }	// end of EventTimeComparator


    /**
     * 読み込んだイベント一覧の並び替えに利用する。
     */
    public final class EventOrderComparator extends EventSorterBase
    {
    }	// end of EventOrderComparator

    /**
     * サムネイルの読み込み用リクエストパラメータ
     */
    public final class ThumbnailRequest
    {
        /**
         * Target view, photo media id and orientation in degrees for one queued thumbnail.
         */
        public ImageView thumbnailView;
        public long eventId;
        public int orientation;
    }

    /**
     * One column entry of the side line beside a row: a nine-patch resource tinted with color, or
     * -1 for an undrawn placeholder that still takes width.
     */
    public final class Gauge
    {

        public final int drawableResId;

        public final int color;

        public Gauge(int drawableResourceId, int color)
        {
            this.drawableResId = drawableResourceId;
            this.color = color;
        }

        @Override
        public final boolean equals(Object obj)
        {
            if(this == obj)
            {
                return true;
            }
            if(obj == null)
            {
                return false;
            }
            if(!(obj instanceof Gauge))
            {
                return false;
            }
            final Gauge other = (Gauge) obj;
            // Gauges from different DayView instances never compare equal.
            if(!DayView.this.equals(other.outerView()))
            {
                return false;
            }

            if(color != other.color)
            {
                return false;
            }

            if(drawableResId != other.drawableResId)
            {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + DayView.this.hashCode();
            result = prime * result + color;
            result = prime * result +
		     drawableResId;
            return result;
        }

        @Override
        public final String toString()
        {
            return "Gauge [mDrawableResourceId=" + drawableResId +
			      ", mColor=" + color + "]";
        }

        private DayView outerView()
        {
            return DayView.this;
        }
    }	// end of gauge

}
