/*
 * Builds a six-week month calendar app widget in two stages. On the 6x6 update action,
 * onStartCommand loads settings and a theme, draws the header, the weekday names and a 6×7 grid of
 * dates into remoteViews, then starts LoadEventsTask; on the deleted action it only records the
 * widget id. The task queries calendar events for 42 days on a worker thread, assigns each event a
 * slot per Julian day in dayEvents, and lays the slots out as weighted cells in cellGrid. Its
 * onPostExecute adds event bars and overflow counts to the week rows and pushes remoteViews
 * through AppWidgetManager. The service stops each start id at once while the task keeps running.
 */
package jp.co.gartalin.refills;

import androidx.collection.SparseArrayCompat;
import app.support.ColorTimeUtils;
import app.support.PermissionChecker;
import app.ui.CalendarHelper;
import app.ui.Defaults;
import app.ui.Holiday;
import app.ui.RefTime;
import app.ui.WidgetUpdateService;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * 6X6月カレンダーウィジェット
 */
public final class CalendarWidgetService extends CalendarWidgetService2 {

    /**
	 * イベント表示用ViewIDの配列
	 */
    public static final int[] dayLabelViewIds = {R.id.D1, R.id.D2, R.id.D3, R.id.D4, R.id.D5};
    /**
     * Holds the six week rows, added through rowIds; a new one is created on every update.
     */
    public RemoteViews monthView;
    /**
     * One row view id per event slot, taken from dayLabelViewIds so that the last slot always uses
     * D5.
     */
    public int[] slotViewIds;
    /**
     * イベントレイアウトで表示するイベント項目数
     */
    public int eventSlotCount;
    /**
     * One calendar_list_week row per displayed week; LoadEventsTask captures this array when it is
     * created and adds event cells into the same objects.
     */
    public RemoteViews[] weekViews = new RemoteViews[6];
    /**
     * Julian day to FixedRowData, whose eventList maps slot index to event; replaced by
     * doInBackground on the worker thread.
     */
    public SparseArrayCompat<FixedRowData> dayEvents;
    public ArrayList<WidgetEvent> cachedEvents = new ArrayList<WidgetEvent>();

    /**
     * One cell of cellGrid. mLayoutWeight is how many day columns the cell spans; 0 marks a cell
     * covered by a wider cell to its left, which is not drawn. A null mEvent marks an empty
     * spacer.
     */
    public static final class EventCellData {
        public int mLayoutWeight;
        public final WidgetEvent mEvent;
        /**
         * 表示対象(グリッド)のユリウス日
         */
        public final int mJulianDay;
        /**
         * 表示対象(グリッド)の週開始曜日からの列数
         */
        public final int mColumn;

        /**
         * Constructor.
         */
        public EventCellData() {
            // Empty filler cell: no event and weight 0 until the weight pass in doInBackground
            // widens it.
            mLayoutWeight = 0;
            mEvent = null;
            mJulianDay = 0;
            mColumn = 0;
        }

        /**
         * Constructor.
         */
        public EventCellData(final int layoutWeight, final WidgetEvent event, final int julianDay, final int column) {
            // mLayoutWeight is left non-final so the weight pass can widen empty cells after
            // creation.
            super();
            mLayoutWeight = layoutWeight;
            mEvent = event;
            mJulianDay = julianDay;
            mColumn = column;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return "CalendarEventCellData{mLayoutWeight=" + mLayoutWeight
                    + ", mEvent=" + mEvent
                    + ", mJulianDay=" + mJulianDay
                    + ", mColumn=" + mColumn + "}";
        }
    }

    /**
     * Indexed [week 0..5][day column 0..6][slot 0..eventSlotCount-1]; built in doInBackground and
     * read in onPostExecute.
     */
    public EventCellData[][][] cellGrid;

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // バインド可能なサービスではないのでnullを返す
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        // With START_STICKY the system can restart the service with a null intent; with no action
        // there is nothing to draw, so this start id is stopped.
        if (intent == null) {
            stopSelf(startId);
            return START_STICKY;
        }

        application = (RefillsApplication) getApplication();
        // A missing extra yields 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, so
        // onPostExecute then skips pushing views.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        if ("jp.co.gartalin.refills.action.REFILLS_WIDGET6x6_UPDATE".equals(intent.getAction())) {
            // ウィジェットのセットアップ処理

            if (application.isDeletedWidgetId(widgetId)) {
            	// 位置指定ウィジェットが存在しない
                if (bitmap != null) {
                    bitmap = null;
                }
                stopSelf(startId);
                return START_STICKY;
            }

            // A fresh RemoteViews per update. The task keeps a reference to this same object, so
            // later calls in this method still reach what onPostExecute pushes.
            remoteViews = new RemoteViews(getPackageName(), R.layout.calendar_widget6x6);

            // ウィジェット設定を読み込む
            settings = AppSettings.getInstance(this);
            // Next, the 0–100 transparency settings become alpha values. A background setting of
            // 20 gives 80 × 0.01 × 255 = 204. A text setting of 50 gives (int)127.5 = 127, so
            // colorMask = 0x7FFFFFFF; ANDing any colour with it keeps the RGB and caps the alpha.
            resources = getResources();

            // ウィジェットの背景画像透過度を算出する
            backgroundAlpha = (int) ((100 - settings.getWidgetBackgroundTransparency()) * 0.01 * 255.0);
            // ウイジェットの表示項目描画色を算出する
            colorMask = (int) ((100 - settings.getWidgetTextTransparency()) * 0.01 * 255.0) << 24
                    | 0x00FFFFFF;

            // 基準日時オブジェクトの取得:インテントに渡された日時
            time = new RefTime();
            // The reference date comes from the intent, and the week start comes from settings so
            // the grid columns begin on the configured day.
            time.setMillis(CalendarHelper.getEventTime(intent));
            time.setWeekStart(settings.getWeekStartDay());

            // A valid preset index selects a built-in catalog XML. Otherwise the stored package
            // name is opened and its "settings" XML resource supplies the designs; if that package
            // is not found, catalog 0 is used.
            final int presetId = settings.getSelectedCatalogId(getApplicationContext());
            final String prefReferenceWidget = settings.getSelectedCatalogPackage(getApplicationContext());
            // デザイン設定を読み込む
            theme = new ThemeLoader();
            if (settings.isValidPresetIndex(presetId)) {
                final AppSettings.PresetCatalog presets = settings.getPresetCatalog(presetId);
                theme.loadDesigns(this, presets.catalogXmlResId);
            } else {
                try {
                    Context packageContext = createPackageContext(prefReferenceWidget, Context.CONTEXT_IGNORE_SECURITY);
                    int id = packageContext.getResources().getIdentifier("settings", "xml", prefReferenceWidget);
                    theme.loadDesigns(packageContext, id);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    final AppSettings.PresetCatalog presets = settings.getPresetCatalog(0);
                    theme.loadDesigns(this, presets.catalogXmlResId);
                }
            }

            // 月表示のデザインを取得する
            monthDesign = theme.monthDesign;

            // イベントレイアウトで表示する週のイベント項目数の取得
            eventSlotCount = resources.getInteger(R.integer.calendarwidget_limit4x4);
            // ウィジェット表示レイアウトに動的追加する有効イベントViewのリソースID配列を作成
            slotViewIds = new int [eventSlotCount];
            // Leading slots take ids in order and the last slot always takes D5; e.g. 3 slots give
            // {D1, D2, D5}. onPostExecute shows the more-events indicator together with the last
            // slot.
            for (int index = 0; index < eventSlotCount - 1; index++) {
                // 先頭からイベント項目数-1までのイベントViewのリソースIDを格納する
                slotViewIds[index] = dayLabelViewIds[index];
            }
            // 最後の項目には最後のイベントViewのリソースIDを格納する
            slotViewIds[eventSlotCount - 1] = dayLabelViewIds[4];

            // 祝日情報を取得する
            holidays = application.getHolidays();

            // ウィジェットの背景画像を取得する
            settings.getCurrentCatalog();
            // Dropping the previous bitmap means only a bitmap loaded in this update reaches
            // setImageViewBitmap; a drawable that is not a BitmapDrawable leaves it null.
            if (bitmap != null) {
                bitmap = null;
            }

            int widgetPresetId = settings.getSelectedCatalogId(this);
            String widgetDesign = settings.getSelectedCatalogPackage(this);
            int widgetIconId = theme.widget4x4;

            boolean isValidCatalogId = settings.isValidPresetIndex(widgetPresetId);
            // Theme id 0 uses the app's default background; a built-in preset passes its resource
            // id directly; an external theme's id must be resolved through that package's
            // resources and sent as a bitmap.
            if (widgetIconId == 0) {
                // 背景画像の設定値が0
                remoteViews.setImageViewResource(R.id.background, R.drawable.widget_calendar_bg_4x4_device);
            } else if (isValidCatalogId) {
                // 内部テーマを選択していた場合
                remoteViews.setImageViewResource(R.id.background, widgetIconId);
            } else {
                Drawable drawable;
                // 外部テーマを選択していた場合
                try {
                    // The id belongs to the external package, so it is looked up through that
                    // package's Resources, not this app's.
                    drawable = createPackageContext(widgetDesign, Context.CONTEXT_IGNORE_SECURITY).getResources().getDrawable(widgetIconId);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    drawable = getResources().getDrawable(R.drawable.widget_calendar_bg_4x4_device);
                }
                if (drawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                }
                remoteViews.setImageViewBitmap(R.id.background, bitmap);
            }

            // ウィジェットの背景画像の透過度を設定する
            remoteViews.setInt(R.id.background, "setAlpha", backgroundAlpha);

            // ヘッダー部の西暦年・月を表示する
            remoteViews.setTextViewText(R.id.month_year, time.getMonthString());
            // 西暦年・月の表示色を設定する
            remoteViews.setTextColor(R.id.month_year, monthDesign.month.color & colorMask);
            // ヘッダー部の月名を設定する
            remoteViews.setTextViewText(R.id.month_name, monthDesign.monthNameStrings[time.time.month]);
            // 月名表示色を設定する
            remoteViews.setTextColor(R.id.month_name, monthDesign.monthName.color & colorMask);
            // ヘッダー部の西暦年を表示する
            remoteViews.setTextViewText(R.id.year_number, time.formatPattern(monthDesign.year.format));
            // 西暦年表示色を設定する
            remoteViews.setTextColor(R.id.year_number, monthDesign.year.color & colorMask);

            // Column weekDay shows weekday (weekStartDay + weekDay) % 7. E.g. week start 1 puts
            // weekday 0 in column 6, so the Sunday colour lands at the right edge.
            final int weekStartDay = settings.getWeekStartDay();
            // 曜日を表示する
            for (int weekDay = 0; weekDay < 7; weekDay++) {
                final int finalWeekDay = (weekStartDay + weekDay) % 7;
                remoteViews.setTextViewText(cellIds[weekDay], monthDesign.weekdayStrings[finalWeekDay]);
                int replColor;
                switch (finalWeekDay) {
                case 0:
                    replColor = monthDesign.sunColor;
                    break;
                case 6:
                    replColor = monthDesign.satColor;
                    break;
                default:
                    // 平日の曜日様式
                    replColor = monthDesign.weekdays[weekDay].color;
                }
                replColor &= colorMask;
                remoteViews.setTextColor(cellIds[weekDay], replColor);
            }

            // 基準日を保存し、日付カーソルを表示週の週初日に移動する
            today.copyFrom(time);
            // Because today was copied first, it keeps the reference date for the month check and
            // the highlight. time moves to the first column's date and advances one day per cell
            // below, 42 days in all.
            time.moveToWeekStart();

            // 週表示コンテナをクリアする
            remoteViews.removeAllViews(R.id.week_container);

            // The row objects below are rebuilt for each update.
            monthView = new RemoteViews(getPackageName(), R.layout.calendar_list_month);

            // New arrays each update, so the task created below captures this update's rows and an
            // earlier task keeps its own.
            weekViews = new RemoteViews[6];
            cachedEvents = new ArrayList<WidgetEvent>();

            // 月表示を追加する
            remoteViews.addView(R.id.week_container, monthView);

            final RefillsApplication application = (RefillsApplication) getApplication();

            // When showDayLabel is set, each cell's title is replaced by
            // application.getDayLabel(julianDay, dayTitle), where dayTitle is the holiday title or
            // its initial value, and the title is made visible.
            final boolean showWeekNum = application.showDayLabel;
            // 6週×7日のセルを作成する
            for (int weekIndex = 0; weekIndex < 6; weekIndex++) {
                // 週日付行を追加する
                weekViews[weekIndex] = new RemoteViews(getPackageName(), R.layout.calendar_list_week);

                final RemoteViews[] days = new RemoteViews[7];
                for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
                    // 曜日日付セルを追加する
                    days[dayIndex] = new RemoteViews(getPackageName(), R.layout.calendar_list_day);
                    // 週日付行に曜日セルを追加する
                    weekViews[weekIndex].addView(R.id.days_row, days[dayIndex]);
                    // 曜日カラム処理を行う
                    final int julianDay = time.getJulianDay();
                    final int weekDay = time.time.weekDay;

                    // デフォルト平日の色
                    int replColor = monthDesign.day.color;
                    switch (weekDay) {
                    case 0:
                        replColor = monthDesign.sunColor;
                        break;
                    case 6:
                        replColor = monthDesign.satColor;
                        break;
                    }

                    // Holidays are looked up by Julian day. busy == 0 switches to the holiday
                    // colour; otherwise only the holiday title is shown and the weekday colour is
                    // kept.
                    final Holiday holiday = (Holiday) holidays.get(julianDay, null);
                    String dayTitle = "";
                    if (holiday != null) {
                        if (holiday.busy == 0) {
                            // 休日の場合休日設定色
                            replColor = monthDesign.holiday.color;
                        }
                        days[dayIndex].setViewVisibility(R.id.day_title, View.VISIBLE);
                        dayTitle = holiday.title;
                        days[dayIndex].setTextViewText(R.id.day_title, dayTitle);
                    } else {
                        days[dayIndex].setTextViewText(R.id.day_title, "");
                        days[dayIndex].setViewVisibility(R.id.day_title, View.INVISIBLE);
                    }

                    if (showWeekNum) {
                        days[dayIndex].setViewVisibility(R.id.day_title, View.VISIBLE);
                        String text = application.getDayLabel(julianDay, dayTitle);
                        days[dayIndex].setTextViewText(R.id.day_title, text);
                    }

                    // グレー処理
                    int saveColor;
                    // Dates outside the reference month have their alpha capped at 0x55. E.g.
                    // colorMask 0xFFFFFFFF gives grey 0x55FFFFFF, while a mask already at
                    // 0x40FFFFFF stays, so these dates never appear stronger than in-month dates.
                    if (time.time.month != today.time.month) {
                        // 基準月以外の日付は透過度を0x55以下に抑える
                        int grey = colorMask;
                        if (0x55 < ((grey >> 24) & 0xFF)) {
                            grey = 0x55FFFFFF;
                        }
                        saveColor = replColor & grey;
                    } else {
                        // その他の場合
                        saveColor = colorMask & replColor;
                    }

                    // 日付を設定する
                    days[dayIndex].setTextViewText(R.id.week_number, time.getDayString());
                    // 日付色を設定する
                    days[dayIndex].setTextColor(R.id.week_number, saveColor);
                    // タイトルの色を設定する
                    days[dayIndex].setTextColor(R.id.day_title, saveColor);

                    // Puts translucent black behind the reference day with alpha min(0x33,
                    // backgroundAlpha). E.g. 204 gives 0x33000000 and 0x20 gives 0x20000000, so
                    // the shade never exceeds the background's own opacity.
                    if (time.isSameDay(today)) {
                        // 基準日のセルに網掛け色を設定する
                        int grey0 = 0x33;
                        int color = 0x00;
                        if (grey0 < backgroundAlpha) {
                            color = 0x33 << 24;
                        } else {
                            // 背景画像指定色の透過度を反映させる
                            color = backgroundAlpha << 24;
                        }
                        weekViews[weekIndex].setInt(columnIds[dayIndex], "setBackgroundColor", color);
                    }
                    // 次の日へ日付カーソルを1日進める
                    time.addDays(1);
                }
                // Week rows fill monthView's row slots in order; event cells are added to these
                // same weekViews later by the task.
                monthView.addView(rowIds[weekIndex], weekViews[weekIndex]);
            }

            // The constructor captures remoteViews, weekViews, widgetId and today now.
            // onPostExecute runs on the main thread after this method returns, so the click intent
            // set below is part of the views it pushes.
            new LoadEventsTask().execute();

            // Tapping the title opens Refills. Request code widgetId gives each widget its own
            // PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of an existing one.
            final Intent clickIntent = new Intent(this, Refills.class);
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // タップ時に起動するPendingIntentを作成する
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, widgetId, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Viewの指定があると、ClickEventを登録することができます。
            remoteViews.setOnClickPendingIntent(R.id.calendar_widget_title, pendingIntent);
        } else if ("jp.co.gartalin.refills.action.REFILLS_WIDGET6x6_DELETED".equals(intent.getAction())) {
            // ウィジェット情報を削除する
            application.addDeletedWidgetId(widgetId);
        }
        // このサービスの終了
        stopSelf(startId);
        // The start id is stopped before the task finishes drawing. START_STICKY lets the system
        // recreate the service, and the null-intent check at the top handles that restart.
        return START_STICKY;
    }

    /**
     * 非同期イベント配置処理
     */
    public final class LoadEventsTask extends AsyncTask<String, Void, Integer> {

        /**
         * Snapshots taken at construction, so a later onStartCommand that replaces these service
         * fields does not redirect this task; settings, eventSlotCount, slotViewIds and colorMask
         * are still read live from the service.
         */
        private final RemoteViews mRemoteViews = remoteViews;
        private final RemoteViews[] mWeekViews = weekViews;
        private final int mWidgetId = widgetId;
        private final RefTime mToday = new RefTime();
        private EventCellData[][][] mCellGrid;
        private SparseArrayCompat<FixedRowData> mDayEvents;
        /**
         * This list shadows the service's cachedEvents, and doInBackground fills this one.
         */
        private ArrayList<WidgetEvent> cachedEvents = new ArrayList<WidgetEvent>();

        /**
         * コンストラクタ
         */
        public LoadEventsTask() {
            super();
            // A copy, not a reference, because the service's today is overwritten by the next
            // update.
            mToday.copyFrom(today);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPreExecute() {
            // タスク実行の前処理
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Integer doInBackground(final String... unused) {
            // カレンダー表示中ウィジェットに表示するイベント情報の呼び出し
            int response;
            final RefTime weekTime = new RefTime();
            final int weekStart = settings.getWeekStartDay();
            // 月日の初期化(カレンダーの年月を示す)
            weekTime.setFromYearMonthInt(mToday.toYearMonthInt());
            // 週の開始曜日を設定して週初日に移動する
            weekTime.setWeekStart(weekStart);
            weekTime.moveToWeekStart();
            // The range starts at the week start of the reference month (setFromYearMonthInt, then
            // moveToWeekStart) and ends 41 days later at 23:59:59, covering 6 × 7 = 42 days.
            final long millisMonthBegin = weekTime.toMillis();

            // イベント日の初期化(計算用)
            final RefTime weekEndTime = new RefTime();
            weekEndTime.copyFrom(weekTime);
            // 23:59:59にイベント日時刻を設定する
            weekEndTime.setTimeOfDay(23, 59, 59);
            weekEndTime.setWeekStart(weekStart);
            // 表示開始日から6週分(42日間)の最終日を表示終了日とする
            weekEndTime.addDays(6 * 7 - 1);
            final long millisMonthEnd = weekEndTime.toMillis();

            // 前後1日分を検索範囲に含める
            long start = millisMonthBegin - DateUtils.DAY_IN_MILLIS;
            // One extra day on each side; the query below then clamps the range to 0 through
            // ColorTimeUtils.endOfDayMillis, so the start is never negative.
            long end = millisMonthEnd + DateUtils.DAY_IN_MILLIS;

            // Without the permissions no query runs; response 2 still lets onPostExecute push the
            // date-only grid.
            if (!PermissionChecker.hasRequiredPermissions(getApplicationContext())) {
                // パーミッション未許可の場合
                response = 2;
            } else {
                // Only the calendars checked in settings are searched.
                final ArrayList<Long> calendars = settings.getCheckedCalendarIds();

                CalendarEventController manager = CalendarEventController.getInstance(CalendarWidgetService.this);
                // 検索範囲を0からColorTimeUtils.endOfDayMillisまでに制限する
                final Iterator<EventContent> iterator = manager.searchEvents(0L <= start ? start : 0L,
                        end <= ColorTimeUtils.endOfDayMillis ? end : ColorTimeUtils.endOfDayMillis, calendars);

                if (cachedEvents == null) {
                    // イベントコレクションの初期化
                    cachedEvents = new ArrayList<WidgetEvent>();
                } else {
                    // Reused between runs of this task, so earlier results are cleared before
                    // refilling.
                    cachedEvents.clear();
                }

                final Context context = getApplicationContext();
                final String timeZone = AppSettings.getInstance(context).getTimeZoneName(context);

                if (iterator != null) {
                    while (iterator.hasNext()) {
                        final EventContent event = iterator.next();

                        // The calendar's colour is used by default; an event with a non-empty
                        // displayName uses its own eventColor, passed through
                        // ColorTimeUtils.limitChannelSum with 300.
                        int color = application.getCalendarColor(event.calendarId);
                        if (!TextUtils.isEmpty(event.displayName)) {
                            color = ColorTimeUtils.limitChannelSum(event.eventColor, 300);
                        }

                        final WidgetEvent widgetEvent = new WidgetEvent(event.eventId, event.title, event.start, event.end, event.allDay, timeZone,
                                event.calendarId, color, event.selfAttendeeStatus);
                        cachedEvents.add(widgetEvent);
                    }

                    final int fixJdStart = weekTime.getJulianDay();
                    final int fixJdEndInclusive = weekEndTime.getJulianDay();

                    final ArrayList<WidgetEvent> events = cachedEvents;
                    final SparseArrayCompat<FixedRowData> dayEvents = new SparseArrayCompat<FixedRowData>(42);

                    // ユリウス日ごとにイベントをスロットへ割り当てる
                    for (WidgetEvent event : events) {
                        // startDate and endDate are compared as Julian days; an event entirely
                        // before or after the 42-day span is skipped.
                        if (event.endDate < fixJdStart || fixJdEndInclusive < event.startDate) {
                            // 表示期間外のイベントはスキップする
                            continue;
                        }

                        // gridIndex is chosen once, on the event's first visible day, as the
                        // lowest slot free that day, then reused on later days so a multi-day
                        // event stays on one row. E.g. A spans days 10–12 in slot 0; B on day 11
                        // finds slot 0 taken and gets slot 1.
                        int gridIndex = -1;
                        for (int eventJD = event.startDate; eventJD <= event.endDate; eventJD++) {
                            // An event that began before the grid is walked from the grid's first
                            // day, which also keeps the loop short.
                            if (eventJD < fixJdStart) {
                                // イベント開始日が開始週開始日より前の場合、
                                // 開始週開始ユリウス日として調整する
                                eventJD = fixJdStart;
                            }
                            if (fixJdEndInclusive < eventJD) {
                                // 表示終了日を過ぎたら終了する
                                break;
                            }

                            // ユリウス日に対応するセルをマップから取り出す
                            FixedRowData store = dayEvents.get(eventJD, null);
                            if (store == null) {
                                // ユリウス日に対応するセルが無ければ新規にセルデータマップデータを作成する
                                store = new FixedRowData(eventJD);
                                dayEvents.put(eventJD, store);
                            }

                            final SparseArrayCompat<WidgetEvent> eventMap = store.eventList;
                            if (gridIndex < 0) {
                                // セルデータリストの空きグリッドを探す
                                gridIndex = 0;
                                while (eventMap.get(gridIndex, null) != null) {
                                    gridIndex += 1;
                                }
                            }
                            eventMap.put(gridIndex, event);
                        }
                    }
                    // The same map is stored on the service and kept in mDayEvents for
                    // onPostExecute; this assignment runs on the worker thread.
                    CalendarWidgetService.this.dayEvents = dayEvents;
                    mDayEvents = dayEvents;
                    // Walks the same 42 Julian days in week-row order, starting at the grid's
                    // first column.
                    int monthFirstJulianDay = weekTime.getJulianDay();
                    final SparseArrayCompat<FixedRowData> eventsMap = CalendarWidgetService.this.dayEvents;
                    {
                        // 月セルグリッドの初期化
                        final EventCellData[][][] cellGrid = mCellGrid = CalendarWidgetService.this.cellGrid = new EventCellData[6][7][eventSlotCount];

                        for (int weekIndex = 0; weekIndex < 6; weekIndex++) {
                            for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
                                // 該当日のイベントを取得する
                                final FixedRowData fixedRowEvent = eventsMap.get(monthFirstJulianDay, null);
                                if ((fixedRowEvent == null) || (fixedRowEvent.eventList.size() <= 0)) {
                                    // 該当イベントが無い場合
                                    for (int iSlot = 0; iSlot < eventSlotCount; iSlot++) {
                                        // Only null cells are filled, because a multi-day event
                                        // laid out from an earlier day has already written its
                                        // cells here.
                                        if (cellGrid[weekIndex][dayIndex][iSlot] == null) {
                                            cellGrid[weekIndex][dayIndex][iSlot] = new EventCellData();
                                        }
                                    }
                                } else {
                                    // イベントが存在する場合該当チェック(イベントレイアウトで表示するイベント数分ループ)
                                    final SparseArrayCompat<WidgetEvent> widgetEvents = fixedRowEvent.eventList;
                                    final int count = widgetEvents.size();
                                    // valueAt(slot) takes the day's events in ascending slot-key
                                    // order, at most eventSlotCount of them; any further events
                                    // are only counted in onPostExecute.
                                    for (int slot = 0; slot < count && slot < eventSlotCount; slot++) {
                                        final WidgetEvent e = widgetEvents.valueAt(slot);
                                        if (e.startDate == e.endDate) {
                                            // A single-day event fills exactly its own column.
                                            cellGrid[weekIndex][dayIndex][slot] = new EventCellData(1, e, monthFirstJulianDay, dayIndex);
                                        } else {
                                            // 複数日イベントは開始日またはグリッド先頭のセルから配置する
                                            if ((e.startDate == monthFirstJulianDay) || ((dayIndex == 0) && (weekIndex == 0))) {
                                                // 残り日数
                                                int daysRemaining = e.endDate - monthFirstJulianDay + 1;
                                                // A multi-day event is laid out only from its start
                                                // day, or from the grid's first cell when it began
                                                // before the grid; its later days find their cells
                                                // already filled.
                                                int weekOffset = weekIndex;
                                                int firstCol = dayIndex;
                                                int iJul = monthFirstJulianDay;

                                                // セルの配列幅に収まる様に複数週に渡って幅を調整する
                                                int mainWeight = 7 - dayIndex;
                                                // E.g. a start in column 4 with 5 days left: the
                                                // first pass writes weight 3 at column 4 and
                                                // weight-0 cells at 5–6, leaving 2. The next week
                                                // writes weight 2 at column 0 and weight 0 at column
                                                // 1. The loop stops when the days run out or after
                                                // week 5.
                                                do {
                                                    if (daysRemaining <= mainWeight) {
                                                        mainWeight = daysRemaining;
                                                    }
                                                    cellGrid[weekOffset][firstCol][slot] = new EventCellData(mainWeight, e, iJul, firstCol);
                                                    // iJul advances per cell, so every cell records its
                                                    // own Julian day, which onPostExecute uses to choose
                                                    // the bar end shapes.
                                                    iJul++;
                                                    for (int weightCol = firstCol + 1; weightCol < firstCol + mainWeight; weightCol++) {
                                                        // 週内セル表示ウェイトを設定する
                                                        cellGrid[weekOffset][weightCol][slot] = new EventCellData(0, e, iJul, weightCol);
                                                        iJul++;
                                                    }
                                                    daysRemaining -= mainWeight;
                                                    weekOffset++;
                                                    // 二回目以降の重みを指定
                                                    firstCol = 0;
                                                    mainWeight = 7;
                                                } while ((daysRemaining > 0) && (weekOffset < 6));
                                            }
                                        }
                                    }

                                    // 未登録のFixedEventを空き表示イベントデータとして初期化
                                    for (int iSlot = 0; iSlot < eventSlotCount; iSlot++) {
                                        if (cellGrid[weekIndex][dayIndex][iSlot] == null) {
                                            cellGrid[weekIndex][dayIndex][iSlot] = new EventCellData();
                                        }
                                    }
                                }
                                // 次の日のセルを処理する
                                monthFirstJulianDay++;
                            }
                        }
                        // ウェイト調整
                        for (int weekIndex = 0; weekIndex < 6; weekIndex++) {
                            // Gives each run of empty cells that is followed by an event a weight
                            // equal to the run length, stored on its first cell, so the spacer
                            // pushes the event into its column. E.g. columns 0–2 empty and an
                            // event at 3 give column 0 weight 3. A run reaching column 6 keeps
                            // weight 0 and is not drawn.
                            for (int slot = 0; slot < eventSlotCount; slot++) {
                                int span = 0;
                                for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
                                    if (cellGrid[weekIndex][dayIndex][slot].mEvent == null) {
                                        span++;
                                    } else {
                                        if (span != 0) {
                                            // 空きセルの幅を設定する
                                            cellGrid[weekIndex][dayIndex - span][slot].mLayoutWeight = span;
                                        }
                                        span = 0;
                                    }
                                }
                            }
                        }
                    }

                    Arrays.toString(cellGrid);
                    // 0 tells onPostExecute that mCellGrid and mDayEvents are ready to draw.
                    response = 0;
                } else {
                    // ウィジェットの更新を再要求する
                    final Intent retryIntent = new Intent(CalendarWidgetService.this, WidgetUpdateService.class);
                    // A null iterator requests a fresh 6x6 update for this widget through
                    // WidgetUpdateService, with the widget id in the extra and in the data URI;
                    // response 2 leaves this pass without event cells.
                    retryIntent.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET6x6_UPDATE");
                    retryIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
                    retryIntent.setData(Uri.withAppendedPath(Uri.parse("refills_widget://widget/id/"), String.valueOf(mWidgetId)));
                    startService(retryIntent);
                    response = 2;
                }
            }
            return response;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPostExecute(final Integer response) {
            // タスク実行後の後処理
            final RefTime weekTime = new RefTime();
            // Recomputes the grid's first Julian day exactly as doInBackground does, so the
            // overflow loop below walks the same 42 days.
            final int weekStart = settings.getWeekStartDay();
            // 月の初期化(カレンダーの年月を示す)
            weekTime.setFromYearMonthInt(mToday.toYearMonthInt());
            weekTime.setWeekStart(weekStart);
            weekTime.moveToWeekStart();

            // Event cells are drawn only for response 0; other responses go straight to the widget
            // update.
            if (response == 0) {

                int monthFirstJulianDay = weekTime.getJulianDay();

                final SparseArrayCompat<FixedRowData> eventsMap = mDayEvents;
                final EventCellData[][][] cellGrid = mCellGrid;
                final RemoteViews[] weekViews = mWeekViews;
                // 構築済みのセルグリッドの割り当て結果を元に表示用Viewを作成して配置する
                for (int weekIndex = 0; weekIndex < 6; weekIndex++) {
                    for (int slot = 0; slot < eventSlotCount; slot++) {
                        for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
                            // Weight-0 cells are covered by a wider cell to their left.
                            if (cellGrid[weekIndex][dayIndex][slot].mLayoutWeight == 0) {
                                // 幅0のセルは対象外
                                continue;
                            }
                            // The layout is chosen by weight, so cellLayoutIds needs one entry for
                            // each weight from 1 to 7.
                            final RemoteViews dayOfCell = new RemoteViews(getPackageName(), cellLayoutIds[cellGrid[weekIndex][dayIndex][slot].mLayoutWeight - 1]);
                            final EventCellData cellData = cellGrid[weekIndex][dayIndex][slot];
                            final WidgetEvent e = cellData.mEvent;
                            if (e != null) {
                                final RemoteViews eventView = new RemoteViews(getPackageName(), R.layout.calendar_widget_event);
                                int color = e.eventColor;
                                // All-day and multi-day events get a bar drawn in the event
                                // colour; the title colour then switches to black or white for
                                // contrast.
                                if (e.allDay || (e.startDate < e.endDate)) {
                                    // 終日イベントまたは複数日に渡るイベントの場合
                                    final int jdCell = cellData.mJulianDay;
                                    final boolean isFirst = jdCell == e.startDate;
                                    // isLast means the event ends within this week row counting
                                    // from this cell. E.g. at column 5 with the end 3 days later,
                                    // 4 days are needed but only 7 − 5 = 2 remain, so the bar
                                    // continues.
                                    final boolean isLast = e.startDate == e.endDate ? true : (e.endDate - jdCell + 1 <= 7 - cellData.mColumn);
                                    int iconId;
                                    if (isFirst) {
                                        if (isLast) {
                                            // 開始日から週内で終わる場合
                                            iconId = R.drawable.widget_calendar_bar_medium_center;;
                                        } else {
                                            // 対象週の範囲を超える場合
                                            iconId = R.drawable.widget_calendar_bar_medium_left;
                                        }
                                    } else {
                                        if (isLast) {
                                            // 前週から続き週内で終わる場合
                                            iconId = R.drawable.widget_calendar_bar_medium_right;
                                        } else {
                                            // 前週から続き次週へまたがる場合
                                            iconId = R.drawable.widget_calendar_bar_medium;
                                        }
                                    }
                                    eventView.setViewVisibility(R.id.appointment_bg, View.VISIBLE);
                                    eventView.setImageViewResource(R.id.appointment_bg, iconId);
                                    eventView.setInt(R.id.appointment_bg, "setColorFilter", color);
                                    eventView.setInt(R.id.appointment_bg, "setAlpha", colorMask >> 24);
                                    // Black text on bars whose R+G+B exceeds 300, white otherwise;
                                    // e.g. 0xFFFFCC00 sums 255 + 204 + 0 = 459, giving black.
                                    int textColor = Color.red(color) + Color.green(color) + Color.blue(color) > 300 ? 0xFF000000 : 0xFFFFFFFF;
                                    color = textColor;
                                }

                                CharSequence title = e.title;
                                // Untitled events show the no_title_label string, and clearing bit
                                // 31 caps their alpha at 0x7F before colorMask is applied.
                                if (TextUtils.isEmpty(title)) {
                                    title = getResources().getString(R.string.no_title_label);
                                    color = color & 0x7FFFFFFF;
                                }
                                eventView.setTextViewText(R.id.title, title);
                                eventView.setTextColor(R.id.title, color & colorMask);
                                dayOfCell.addView(R.id.daybox, eventView);
                            }
                            // The slot's row is made visible as soon as any cell is placed in it;
                            // cells in the last slot also reveal the more-events indicator.
                            weekViews[weekIndex].setViewVisibility(slotViewIds[slot], View.VISIBLE);
                            if (slot == eventSlotCount - 1) {
                                // 最後のスロットでは追加表示エリアを表示する
                                weekViews[weekIndex].setViewVisibility(R.id.more_event_indicator, View.VISIBLE);
                            }
                            // Empty spacers are added too, so their weight takes up width and
                            // keeps later events in their columns.
                            weekViews[weekIndex].addView(slotViewIds[slot], dayOfCell);
                        }
                    }
                }
                // カレンダー表示週のSummaryカラムの表示を構築
                // 週毎に表示カウントを更新
                for (int week = 0; week < 6; week++) {
                    // 「さらに多く」表示の追加
                    for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
                        // A day with more events than slots gets a cell showing the day's total
                        // event count in its column, and that week's more-row is made visible.
                        FixedRowData store = eventsMap.get(monthFirstJulianDay, null);
                        if (store != null) {
                            if (store.eventList.size() > eventSlotCount)  {
                                // イベントレイアウトで表示するイベント項目数を日付け毎で数を調べ
                                // イベントレイアウトで表示するイベント項目数を超える場合、+XXXXイベント表示を実行する
                                final RemoteViews moreView = new RemoteViews(getPackageName(), R.layout.calendar_widget_more_events_cell);
                                final String dayCountTxt = String.valueOf(store.eventList.size());

                                moreView.setTextViewText(R.id.more_events, dayCountTxt);
                                moreView.setTextColor(R.id.more_events, colorMask);
                                moreView.setInt(R.id.more_events_bg, "setAlpha", (colorMask >> 24));
                                // イベント件数の表示を該当曜日のセルに追加する
                                weekViews[week].addView(moreCellIds[dayIndex], moreView);
                                // イベントセルのサマリーレイアウトを表示
                                weekViews[week].setViewVisibility(R.id.calendar_more_row, View.VISIBLE);
                            }
                        }
                        // 次の日のセルを処理する
                        monthFirstJulianDay++;
                    }
                }
            } else if (response == 1) {
                int finalResponse = Defaults.RESPONSE_REFILLS_PERMISSION_ERROR;
            }

            // Runs for every response, so the dates grid built in onStartCommand is shown even
            // when events were not loaded.
            final AppWidgetManager awm = AppWidgetManager.getInstance(CalendarWidgetService.this);
            if (mWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // ウィジェットの再描画を行う
                awm.updateAppWidget(mWidgetId, mRemoteViews);
                // ウィジェットの自動更新を再開するサービスの起動
                final Intent serviceIntent = new Intent(CalendarWidgetService.this, WidgetUpdateService.class);
                // Asks WidgetUpdateService to resume automatic widget updates after this redraw.
                serviceIntent.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET_UPDATE_ENABLED");
                startService(serviceIntent);
                // 最終更新日を保存する
                final String ymd = mToday.formatSlashDate();
                final Context mContext = CalendarWidgetService.this;
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                final SharedPreferences.Editor editor = prefs.edit();
                // 最終更新日の年月日を書き込む
                editor.putString("preferences_widget_last_update_ymd_key", ymd);
                // commit writes synchronously, so the last-update date is stored before this
                // method returns.
                editor.commit();
            }
        }
    }
}
