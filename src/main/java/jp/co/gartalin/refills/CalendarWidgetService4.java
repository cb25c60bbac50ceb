/*
 * Builds and refreshes a two-week calendar home-screen widget. On the 4x2 update action,
 * onStartCommand builds the widget's RemoteViews tree (background, month and year header, weekday
 * labels, and two week rows of seven day cells), then starts a WidgetUpdateTask. The task copies
 * the current views, widget id and today when it is constructed. It queries events off the main
 * thread and gives each event one fixed row slot across all its days, laying them into a
 * [2][7][rowMax] cell grid. On the main thread it then adds event bars and overflow counts to the
 * copied week views and pushes them to AppWidgetManager. rowMax, rowIds2 and colorMask are set in
 * onStartCommand before the task is created, and the task reads them; the deleted action records
 * the widget id so that later updates for it are skipped.
 */
package jp.co.gartalin.refills;

import app.ui.CalendarHelper;
import app.ui.Defaults;
import app.ui.Holiday;
import app.ui.RefTime;
import app.ui.WidgetUpdateService;
import app.support.ColorTimeUtils;
import app.support.PermissionChecker;
import androidx.collection.SparseArrayCompat;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
 * 4x2サイズ（2週分）ウィジェット表示サービスクラス
 */
public final class CalendarWidgetService4 extends CalendarWidgetService2 {

  /** 週リスト領域セル内 項目向けIDセット（最後の要素は最終領域向け） */
  public static final int CELL_ID_GROUP[] = {
    R.id.widget_week_date00, R.id.widget_week_date01, R.id.widget_week_date02,
    R.id.widget_week_date03, R.id.widget_week_extra00
  };

  /** 1日毎に識別したイベントリスト */
  public SparseArrayCompat<FixedRowData> eventsByDay;

  /** 週リスト領域View */
  public RemoteViews weekListViews;

  /** 1日の最大看板数 */
  public int rowMax;

  /** 週スケジュール領域内の各項目ID */
  public int[] rowIds2;

  /** 表示イベントセル配列 */
  public EventCellData[][][] cells;

  /** 週リスト領域View配列 */
  public RemoteViews[] weekViews = new RemoteViews[2];

  /** ウィジェット表示イベント集合 */
  public ArrayList<WidgetEvent> events = new ArrayList<WidgetEvent>();


  /**
   * ウィジェット表示データ更新(非同期処理)クラス
   */
  public final class WidgetUpdateTask extends AsyncTask<String, Void, Integer> {
    /** 起動時点の表示対象（後続の更新とは共有しない） */
    private final RemoteViews remoteViews = CalendarWidgetService4.this.remoteViews;
    /**
     * onStartCommand replaces the outer weekViews array on every update, so the task holds on to
     * the array that was filled for the layout it will draw into.
     */
    private final RemoteViews[] weekViews = CalendarWidgetService4.this.weekViews;
    /**
     * Captured at construction, so a later command for another widget cannot redirect this task's
     * final updateAppWidget call.
     */
    private final int widgetId = CalendarWidgetService4.this.widgetId;
    private final RefTime today = new RefTime();
    private ArrayList<WidgetEvent> events = new ArrayList<WidgetEvent>();
    private SparseArrayCompat<FixedRowData> eventsByDay;
    private EventCellData[][][] cells;

    {
      // today is copied, not shared, so that a later onStartCommand moving the outer today cannot
      // shift the date range this task queries and draws.
      today.copyFrom(CalendarWidgetService4.this.today);
    }

    /** 実行処理前の処理 */
    @Override
    public final void onPreExecute() {
    }

    /**
     * 実行処理
     *
     * @param params 処理条件配列
     * @return 実行結果（0：取得済み、2：未取得）
     */
    @Override
    public final Integer doInBackground(String... params) {
      // 0 means cells and eventsByDay were built and onPostExecute draws them; 2 means nothing is
      // drawn and only the widget refresh runs.
      int ret = 0;
      // カレンダー表示開始日、終了日設定
      RefTime dateSt = new RefTime();
      RefTime dateEn = new RefTime();
      // The start is midnight on the first day of the week that contains today, counted from the
      // configured start day.
      int startOfWeek = settings.getWeekStartDay();
      dateSt.copyFrom(today);
      dateSt.setTimeOfDay(0, 0, 0);
      dateSt.setWeekStart(startOfWeek);
      dateSt.moveCopyToWeekStart();
      long millisStart = dateSt.toMillis();

      // The end is the start plus 13 days at 23:59:59, so the range spans 14 days: with a first
      // day J, the last day is J+13.
      dateEn.copyFrom(dateSt);
      dateEn.setTimeOfDay(23, 59, 59);
      dateEn.setWeekStart(startOfWeek);
      dateEn.addDays(13);     // 2週分の最終日
      long millisEnd = dateEn.toMillis();

      // 表示イベントデータ取得処理実施
      if (PermissionChecker.hasRequiredPermissions(getApplicationContext())) {
        // Only calendars checked in the settings are searched.
        ArrayList<Long> selIds = settings.getCheckedCalendarIds();
        // The query reaches one day past each end of the two weeks and is clamped to 0 and
        // endOfDayMillis. Events outside the 14 days are dropped later, when the day lists are
        // built.
        Iterator<EventContent> contentsItr =
            CalendarEventController.getInstance(CalendarWidgetService4.this).searchEvents(
                Math.max(0L, millisStart - DateUtils.DAY_IN_MILLIS),
                Math.min(millisEnd + DateUtils.DAY_IN_MILLIS, ColorTimeUtils.endOfDayMillis), selIds);
        if (events == null) {
          events = new ArrayList<WidgetEvent>();
        } else {
          events.clear(); // 取得済みを削除
        }
        Context ctx = getApplicationContext();
        // The configured time zone is passed to each WidgetEvent, which presumably uses it to
        // derive the startDate and endDate day numbers compared below.
        String tz  = AppSettings.getInstance(ctx).getTimeZoneName(ctx);
        if (contentsItr != null) { // 作成対象イベント取得判定
          // 表示イベントリスト作成、追加
          while (contentsItr.hasNext()) {
            EventContent entry = contentsItr.next();
            // By default a cell takes its calendar's colour.
            int cellColor = application.getCalendarColor(entry.calendarId);
            // An entry with a display name is drawn from its own event colour instead of its
            // calendar's colour.
            if (!TextUtils.isEmpty(entry.displayName)) {
              cellColor = ColorTimeUtils.limitChannelSum(entry.eventColor, 0x12C);
            }
            WidgetEvent lWE = new WidgetEvent(entry.eventId, // イベントID
                entry.title, // タイトル
                entry.start, // 開始日時
                entry.end, // 終了日時
                entry.allDay, // 終日フラグ
                tz,           // タイムゾーン
                entry.calendarId, // CALENDAR ID
                cellColor,  // 表示セルカラー
                entry.selfAttendeeStatus);
            // All fetched events are kept, including those outside the two weeks, because the
            // query range is one day wider on each side.
            events.add(lWE);
          }
          // 構築したイベントリストから１日毎のリストを作成
          int secondsOfDayStart = dateSt.getJulianDay();
          // Both bounds are Julian day numbers, and event.startDate and event.endDate are compared
          // with them as inclusive day numbers.
          int secondsOfDayEnd = dateEn.getJulianDay();
          ArrayList<WidgetEvent> workList = events;         // 作業用イベント集合
          // Keyed by Julian day, with one FixedRowData per day that has at least one event. The
          // initial capacity matches the 14 days shown.
          SparseArrayCompat<FixedRowData> daysList =  new SparseArrayCompat<FixedRowData>(14);
          // An event is skipped when it ends before the first day or starts after the last day; an
          // event touching either boundary day is kept.
          for (WidgetEvent event : workList) {
            // 表示期間外のイベントは対象外
            if ( (secondsOfDayEnd < event.startDate) || (secondsOfDayStart > event.endDate) ) {
              continue;
            }
            // -1 means the event's row slot has not been chosen yet.
            int eventAt = -1;
            // The loop walks every day of the event, jumping forward to the first displayed day.
            // Example: an event on J-3..J+1 starts at target J and stops after J+1.
            for (int target = event.startDate; target <= event.endDate; ++target) {
              if (target < secondsOfDayStart) {
                target = secondsOfDayStart;
              }
              if (secondsOfDayEnd < target) {
                break;
              }
              // 表示用リスト取得
              FixedRowData elementList = daysList.get(target, null);
              if (elementList == null) {
                elementList = new FixedRowData(target);
                daysList.put(target, elementList);
              }
              SparseArrayCompat<WidgetEvent> dayList = elementList.eventList;
              // 最初の日で空いている位置を決め、以降の日も同じ位置にセット
              if (eventAt < 0) {
                // The slot is the lowest free key on the event's first displayed day and is reused
                // on every later day, so a multi-day bar stays on one row. Example: if slots 0 and
                // 1 are taken on day J, the event gets slot 2 on J and on J+1.
                for (eventAt = 0; dayList.get(eventAt, null) != null; ++eventAt){};
              }
              dayList.put(eventAt, event);
            }
          }
          // This assigns the task's own eventsByDay field, which onPostExecute reads for the
          // overflow counts.
          eventsByDay = daysList; // １日毎に識別したイベントリスト保持
          // 表示順等を考慮した週毎、曜日毎のイベント配列作成処理実施
          int date = dateSt.getJulianDay();
          // Indexed as [week row][column][slot]; date walks the 14 days in the same row-major
          // order as r and c.
          EventCellData cells[][][] =  new EventCellData[2][7][rowMax];
          for (int r = 0; r < 2; ++r) {
            for (int c = 0; c < 7; ++c) {
              FixedRowData elementList = eventsByDay.get(date, null);
              if ( (elementList != null) && (elementList.eventList.size() > 0) ) {
                SparseArrayCompat<WidgetEvent> dayList = elementList.eventList;
                // valueAt(j) takes entries in ascending key order, and only the first rowMax are
                // placed; the rest are counted in onPostExecute.
                int eventMax = dayList.size();
                for (int j = 0; j < eventMax && j < rowMax; ++j) {
                  WidgetEvent event = dayList.valueAt(j);
                  // 表示イベントの開始日・終了日が一緒ならlayoutWeightを1(1日)とする
                  if (event.startDate == event.endDate) {
                    // A one-day event fills exactly one cell.
                    cells[r][c][j] = new EventCellData(1, event, date, c);
                  } else if (event.startDate == date || // 表示イベントの開始日に合致もしくは
                      (c == 0 && r == 0)) { // 最初のセルであること（表示開始前から続くイベント）
                    // A multi-day bar is laid out from its first day, or from the very first cell
                    // when it began before the range. weeks is the number of columns left in the
                    // row, and layoutDays is the number of event days left from this date.
                    int weeks = 7 - c;
                    int i = date;
                    int row = r;
                    int wkDayAt = c;
                    int layoutDays = (event.endDate - date) + 1;
                    // Each pass writes one row segment, and the bar wraps to row 1 column 0 when
                    // needed. Example: at row 0 column 5 with the end at date+4, layoutDays is 5:
                    // weight 2 is written at columns 5–6, then weight 3 at row 1 columns 0–2.
                    do {
                      if (layoutDays <= weeks) {
                        weeks = layoutDays;
                      }
                      cells[row][wkDayAt][j] = new EventCellData(weeks, event, i, wkDayAt);
                      ++i;

                      // Continuation cells get weight 0, so the renderer skips them and the head
                      // cell's layout covers their width.
                      for (int k = wkDayAt + 1; k < wkDayAt + weeks; ++k, ++i) {
                        cells[row][k][j] = new EventCellData(0, event, i, k);
                      }
                      layoutDays -= weeks;

                      ++row;
                      wkDayAt = 0;
                      weeks = 7;
                    } while (layoutDays > 0 && row < 2);
                  }
                }
                // 対象日のイベント配列内の未配置セルをデフォルトセットする
                for (int j = 0; j < rowMax; ++j) {
                  // Slots left empty get a default cell; cells already written by a bar from an
                  // earlier day are kept.
                  if (cells[r][c][j] == null) {
                    cells[r][c][j] = new EventCellData();
                  }
                }
              } else {
                for (int j = 0; j < rowMax; ++j) {
                  if (cells[r][c][j] == null) {
                    cells[r][c][j] = new EventCellData();
                  }
                }
              }
              ++date;
            }
          }
          // 表示イベントのない連続セルを先頭セルにまとめる
          for (int r = 0; r < 2; ++r) {
            for (int j = 0; j < rowMax; ++j) {
              int nullCount = 0;
              for (int c = 0; c < 7; ++c) {
                EventCellData ev = cells[r][c][j];
                if (null == ev.event) {
                  ++nullCount;
                } else {
                  if (nullCount != 0) {
                    cells[r][c - nullCount][j].layoutWeight = nullCount;
                  }
                  nullCount = 0;
                }
              }
            }
          }
          Arrays.toString(cells); // 開発用
          // Stored in the task for onPostExecute, which runs on the main thread after this method
          // returns.
          WidgetUpdateTask.this.cells = cells;
        } else {
          ret = 2;
          // データ更新中
          Intent lServiceIntent = new Intent(CalendarWidgetService4.this, WidgetUpdateService.class);
          // With no event iterator, the update action is sent again to WidgetUpdateService for
          // this widget id.
          lServiceIntent.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET4x2_UPDATE");
          lServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, // ウィジェットID
              widgetId);
          // The data URI carries the widget id, so intents for different widgets differ in their
          // data and are not treated as equal.
          lServiceIntent.setData(
              Uri.withAppendedPath(Uri.parse("refills_widget://widget/id/"), String.valueOf(widgetId)));

          startService(lServiceIntent);
        }
      } else {
        // Without the required permissions no query is made, and the widget shows only the dated
        // grid built in onStartCommand.
        ret = 2;
      }
      return ret;
    }

    /**
     * 実行処理後の処理
     * @param result 実行結果
     */
    @Override
    public final void onPostExecute(Integer result) {
      // widget期間
      RefTime widgeDateSt = new RefTime();
      // The same week start as in doInBackground is recomputed, so that listDate below lines up
      // with the cells' dates.
      int startOfWeek = settings.getWeekStartDay();
      widgeDateSt.copyFrom(today);
      widgeDateSt.setTimeOfDay(0, 0, 0);
      widgeDateSt.setWeekStart(startOfWeek);
      widgeDateSt.moveCopyToWeekStart();

      // Only result 0 has cells and eventsByDay to draw.
      switch (result) {
        case 0: {
            final int startDate = widgeDateSt.getJulianDay();
            EventCellData cells[][][] = WidgetUpdateTask.this.cells;
            EventCellData dispEvent;
            WidgetEvent event;

            // Slot rows are drawn one cell at a time from left to right.
            for (int r = 0; r < 2; ++r) {
              for (int j = 0; j < rowMax; ++j) {
                int c = 0;
                for (; c < 7;) {
                  int layoutWeight = cells[r][c][j].layoutWeight;
                  // Cells with weight 0 are continuations and get no view. A weight of n picks
                  // layout entry n-1, so the cell spans n day columns.
                  if (layoutWeight != 0) {
                    // 大きさ(イベント日数のカテゴリに応じたファイルID（R.layout）を取得)
                    RemoteViews dayEvent =
                            new RemoteViews(getPackageName(), cellLayoutIds[layoutWeight - 1]); // 表示セル
                    dispEvent = cells[r][c][j];
                    event = dispEvent.event;
                    if (null != event) {
                      // イベント表示向けのセルview作成
                      RemoteViews eventRow = new RemoteViews(getPackageName(), R.layout.widget_day_line_item);
                      // イベント内容をセット
                      int dayCellColor = event.eventColor;
                      // All-day and multi-day events get a mark image coloured with the event
                      // colour, and their title colour switches to black or white. A timed one-day
                      // event keeps its own colour as the text colour.
                      if (event.allDay || (event.startDate < event.endDate)) { // 連続時は先頭、途中、最後で背景等をかえる
                        boolean startLabel = false;
                        boolean endDayAdd = false;
                        // startLabel is true when this cell is the event's first day.
                        if (dispEvent.julianDay == event.startDate) {
                          startLabel = true;
                        }
                        if (event.startDate == event.endDate) {
                          endDayAdd = true;
                        } else {
                          // endDayAdd is true when the event ends inside this row segment, meaning
                          // the days left from this cell fit in the columns left. Example: column
                          // 4 on day J+4 with an end of J+6 gives 3 ≤ 3.
                          endDayAdd = (event.endDate - dispEvent.julianDay + 1) <= 7 - dispEvent.column;
                        }

                        // The four marks map as follows: start and end here gives single, start
                        // only gives start, end only gives finish, and neither gives through.
                        int drawId = 0;
                        if (startLabel) {
                          drawId = R.drawable.widget_mark_4x2_single;
                          if (!endDayAdd) {
                            drawId = R.drawable.widget_mark_4x2_start;
                          }
                        } else {
                          drawId = endDayAdd ? R.drawable.widget_mark_4x2_finish : R.drawable.widget_mark_4x2_through;
                        }
                        eventRow.setViewVisibility(R.id.widget_folivertime, // イベントマーク
                            View.VISIBLE);
                        eventRow.setImageViewResource(R.id.widget_folivertime, // イベントマーク
                            drawId);
                        // ANDing with colorMask keeps the colour's RGB and caps its alpha at the
                        // configured value, because the low 24 bits of colorMask are all set.
                        eventRow.setInt(R.id.widget_folivertime, // イベントマーク色
                            "setColorFilter", dayCellColor & colorMask);
                        // The mark's alpha comes from the top byte of colorMask, the text
                        // transparency setting.
                        eventRow.setInt(R.id.widget_folivertime, // イベントマーク色
                            "setAlpha", colorMask >> 24);
                        // 背景色の明るさに応じて文字色を黒か白かにセットする
                        dayCellColor = ((Color.red(dayCellColor) + Color.green(dayCellColor)
                                + Color.blue(dayCellColor)) <= 300) ? 0xFFFFFFFF : 0xFF000000;
                      }
                      // An untitled event shows the placeholder string. Clearing bit 31 lowers its
                      // alpha, for example 0xFF000000 becomes 0x7F000000.
                      String title = event.title;
                      if (TextUtils.isEmpty(title)) {
                        title = getResources().getString(R.string.nonetitle);
                        dayCellColor = (dayCellColor & 0x7FFFFFFF);
                      }
                      eventRow.setTextViewText(R.id.widget_eventtitle, title);
                      // ANDing with colorMask applies the text transparency to the title.
                      eventRow.setTextColor(R.id.widget_eventtitle, colorMask & dayCellColor);

                      dayEvent.addView(R.id.widget_week_contents, eventRow);
                    }
                    // A slot row is shown only once a cell is added to it; the last slot also
                    // reveals the extra area it belongs to.
                    weekViews[r].setViewVisibility(rowIds2[j], View.VISIBLE);
                    if (j == rowMax - 1) {
                      weekViews[r].setViewVisibility(R.id.widget_extra00, View.VISIBLE); // 最終領域を表示
                    }
                    // 日毎・項目毎のセルを更新
                    weekViews[r].addView(rowIds2[j], dayEvent);
                  }
                  ++c;
                }
              }
            }
            // 表示しきれないイベントがある日に件数表示を加える
            int listDate = startDate;
            // A day whose events exceed rowMax gets a count of all its events. Example: with
            // rowMax 4 and 6 events, "6" is shown in that day's column.
            for (int r = 0; r < 2; ++r) {
              for (int c = 0; c < 7; ++c) {
                FixedRowData elementList = eventsByDay.get(listDate, null);
                if (elementList != null) {
                  if (elementList.eventList.size() > rowMax) {
                    // 日の件数を表示を加える
                    RemoteViews otherInfo = new RemoteViews(getPackageName(), R.layout.widget_day_line_item_othertitle);
                    // The count uses colorMask as its colour, which is white at the configured
                    // text alpha.
                    otherInfo.setTextViewText(R.id.widget_eventcount, String.valueOf(elementList.eventList.size()));
                    otherInfo.setTextColor(R.id.widget_eventcount, colorMask);
                    otherInfo.setInt(R.id.widget_eventtimemark,
                        "setAlpha", colorMask >> 24);
                    // 対象日のカラムへ当該view追加
                    weekViews[r].addView(moreCellIds[c], otherInfo);
                    // 件数表示カラムを表示する
                    weekViews[r].setViewVisibility(R.id.widget_week_others, // カラム表示
                        View.VISIBLE);
                  }
                }
                ++listDate;
              }
            }
          }
          break;
        case 1: {
            int status = Defaults.status;
          }
          break;
      }

      // 表示の更新
      AppWidgetManager widget = AppWidgetManager.getInstance(CalendarWidgetService4.this);
      // The weekViews edited above were added into remoteViews's tree by onStartCommand before
      // this task was created. This push runs for every result, so the static grid still appears
      // when no events are drawn.
      if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) { // 有効なウィジェットID判定
        widget.updateAppWidget(widgetId, remoteViews);

        // 更新継続向けのサービス起動
        Intent lServiceIntent = new Intent(CalendarWidgetService4.this, WidgetUpdateService.class); // ウィジェット更新起動(Service)
        // The enabled action is sent to WidgetUpdateService after each successful push.
        lServiceIntent.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET_UPDATE_ENABLED");
        startService(lServiceIntent);

        // 最終更新年月日をセットする
        String updateDate = today.formatSlashDate();
        // The last update date is stored from the task's own copy of today; commit writes it
        // synchronously.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalendarWidgetService4.this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preferences_widget_last_update_ymd_key", updateDate);
        editor.commit();
      } // ウィジェットIDが有効かどうか
    }
  }

  /**
   *
   * @param intent The Intent that was used to bind to this service,
   *          as given to {@link Context#bindService
   *          Context.bindService}.  Note that any extras that were included with
   *          the Intent at that point will <em>not</em> be seen here.
   */
  @Override
  public final IBinder onBind(Intent intent) {
    // The service cannot be bound; it is driven only through onStartCommand.
    return null;
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, as delivered when a START_STICKY service is restarted, does no work and stops
    // this start.
    super.onStartCommand(intent, flags, startId);
    if (intent == null) { // ウィジェット以外からの起動時の場合、何もせず復帰
      stopSelf(startId);
      return Service.START_STICKY;
    }

    // application is set before either action branch, because both branches use it.
    application = (RefillsApplication) getApplication();
    // A missing widget id reads as 0.
    widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    String action = intent.getAction();
    if ("jp.co.gartalin.refills.action.REFILLS_WIDGET4x2_UPDATE".equals(action)) {
      // ウィジェット更新時（ウィジェット更新間隔毎）


      if (application.isDeletedWidgetId(widgetId)) { // 更新出来ないウィジェットである場合には、スキップする
        // For a widget marked deleted, the old background bitmap reference is dropped and the
        // update is skipped.
        if (bitmap != null) {
          bitmap = null;
        }
        stopSelf(startId);
        return Service.START_STICKY;
      }

      // ウィジェット全体のレイアウト
      remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget_4x2_design);
      this.settings = AppSettings.getInstance(this);
      // 描画時に利用する項目をセット
      this.resources = getResources();
      // A transparency percentage becomes an alpha byte. Example: 30 gives 70, and 70 × 0.01 ×
      // 255.0 truncates to 178.
      int alpha = 100 - settings.getWidgetBackgroundTransparency(); // 背景の透過率設定によるα値の取得(%)
      this.backgroundAlpha = (int) (alpha * 0.01 * 255.0);
      alpha = 100 - settings.getWidgetTextTransparency(); // 文字の透過率設定によるα値の取得(%)
      // The percentage becomes an alpha byte over white bits. Example: a value of 20 gives 80% of
      // 255, which is 204 (0xCC), so colorMask is 0xCCFFFFFF.
      this.colorMask = ((int) (alpha * 0.01 * 255.0) << 24) | 0x00FFFFFF;  // アルファチャンネル以外を0xFFFFFFに
      time = new RefTime();
      time.setMillis(CalendarHelper.getEventTime(intent));

      // 週の開始曜日を設定
      time.setWeekStart(settings.getWeekStartDay());

      int selectedPages = settings.getSelectedCatalogId(getApplicationContext());
      String selectedCatalogBundleId = settings.getSelectedCatalogPackage(getApplicationContext());
      boolean isDefaultPages = AppSettings.isValidPresetIndex(selectedPages);
      theme = new ThemeLoader();

      // Designs come from a preset XML resource, or from the "settings" XML resource of an
      // external catalog package; a missing package falls back to preset 0.
      if (isDefaultPages) {
        AppSettings.PresetCatalog presetCatalog = AppSettings.getPresetCatalog(selectedPages);
        theme.loadDesigns(this, presetCatalog.catalogXmlResId);
      } else { // 外部カタログのデザイン設定読み込み
        try {
          Context pkgContext = createPackageContext(selectedCatalogBundleId, Context.CONTEXT_IGNORE_SECURITY);
          Resources res = pkgContext.getResources();
          int settingsId = res.getIdentifier("settings", "xml", selectedCatalogBundleId);
          theme.loadDesigns(pkgContext, settingsId);
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
          AppSettings.PresetCatalog presetCatalog =
              AppSettings.getPresetCatalog(0);
          theme.loadDesigns(this, presetCatalog.catalogXmlResId);
        }
      }
      monthDesign = theme.monthDesign;

      // rowIds2 maps slot j to its container id, and the last slot always uses the extra area's
      // id. Example: rowMax 3 gives date00, date01 and extra00. rowMax must be between 1 and 5 to
      // stay within CELL_ID_GROUP and rowIds2.
      rowMax = resources.getInteger(R.integer.week_rows_max);     // 1日の最大看板数の取得
      rowIds2 = new int[rowMax]; // 週スケジュール領域内の各項目
      int rowInfoAt = 0;                    // 設定処理向け位置管理変数
      for (; rowInfoAt < rowMax - 1; ++rowInfoAt) {
        rowIds2[rowInfoAt] = CELL_ID_GROUP[rowInfoAt];
      }
      rowIds2[rowInfoAt] = CELL_ID_GROUP[4];          // （最終領域設定）

      // 祝日情報を取得
      holidays = application.getHolidays();

      // 背景画像：カタログから動的読み込み適用
      settings.getCurrentCatalog();
      if (bitmap != null) {
        bitmap = null; // メモリ解放処理
      }
      int catalogIndex = settings.getSelectedCatalogId(this);
      String bundleId = settings.getSelectedCatalogPackage(this);

      final boolean isDefaultCatalog = settings.isValidPresetIndex(catalogIndex);
      // The background is the built-in image when the theme has no widget drawable, a local
      // resource for a preset catalog, or otherwise a bitmap loaded from the catalog package.
      if (theme.widget4x1 == 0) {
        remoteViews.setImageViewResource(R.id.widget_background, R.drawable.calenderbackground2x);
      } else if (isDefaultCatalog) {
        remoteViews.setImageViewResource(R.id.widget_background, theme.widget4x1);
      } else {
        Drawable drawable;
        Resources res;
        try {
          Context pkgContext = createPackageContext(bundleId, Context.CONTEXT_IGNORE_SECURITY);
          res = pkgContext.getResources();
          drawable = res.getDrawable(theme.widget4x1);
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
          Resources res2 = getResources();
          drawable = res2.getDrawable(R.drawable.calenderbackground2x);
        }

        // bitmap is set only for a BitmapDrawable; otherwise it stays null from the reset above
        // and is passed to setImageViewBitmap as null.
        if (drawable instanceof BitmapDrawable) {
          BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
          bitmap = bitmapDrawable.getBitmap();
        }

        remoteViews.setImageViewBitmap(R.id.widget_background, bitmap);
      }
      remoteViews.setInt(R.id.widget_background,
          "setAlpha", backgroundAlpha);

      // widget year, month, day
      remoteViews.setTextViewText(R.id.date_middle_month, time.getMonthString());
      // Header colours are ANDed with colorMask so that the text transparency applies.
      remoteViews.setTextColor(R.id.date_middle_month, monthDesign.month.color & this.colorMask);

      // The month name is looked up by time.time.month in the design's array.
      remoteViews.setTextViewText(R.id.date_middle_date, monthDesign.monthNameStrings[time.time.month]);  // 月
      remoteViews.setTextColor(R.id.date_middle_date, monthDesign.monthName.color & this.colorMask);

      remoteViews.setTextViewText(R.id.date_middle_year, time.formatPattern(monthDesign.year.format)); // 年
      remoteViews.setTextColor(R.id.date_middle_year, monthDesign.year.color & this.colorMask);

      // 曜日（開始曜日に合わせる）
      int weekDay = settings.getWeekStartDay();
      int index;
      for (int d = 0; d < 7; d++) {
        // Labels rotate from the week start. Example: a start of 1 makes column 6 index 0, which
        // takes the Sunday colour. Index 6 takes the Saturday colour, and other columns use the
        // design entry at column position d.
        index = (weekDay + d) % 7;
        remoteViews.setTextViewText(cellIds[d], monthDesign.weekdayStrings[index]);

        int color;
        switch (index) {
          case 0:
            color = monthDesign.sunColor;
            break;
          case 6:
            color = monthDesign.satColor;
            break;
          default:
            color = monthDesign.weekdays[d].color;
        }
        color = color & this.colorMask;
        remoteViews.setTextColor(cellIds[d], color);
      }
      // today keeps the requested date, which the task copies later, while time is moved to the
      // week start and walks the 14 cells.
      RefTime today = this.today;
      today.copyFrom(time);
      time.moveCopyToWeekStart();

      // Clearing the main table stops views from piling up across repeated updates.
      remoteViews.removeAllViews(R.id.widget_main_table);

      weekListViews = new RemoteViews(this.getPackageName(), R.layout.widget_4x2_week_list);
      // New arrays are made on every update, and the WidgetUpdateTask created after this loop
      // captures these arrays.
      weekViews = new RemoteViews[2];
      events = new ArrayList<WidgetEvent>();

      remoteViews.addView(R.id.widget_main_table, weekListViews); // 週領域
      RefillsApplication application = (RefillsApplication) getApplication();
      boolean hname = application.showDayLabel; // 祝日設定状態
      for (int r = 0; r < 2; ++r) {
        weekViews[r] = new RemoteViews(this.getPackageName(), R.layout.widget_week_line_4x2);
        // ① １行（日領域）の繰り返しセット
        RemoteViews[] weekDays = new RemoteViews[7];
        for (int c = 0; c < 7; ++c) {
          weekDays[c] = new RemoteViews(this.getPackageName(), R.layout.widget_dayevent_4x2_item);
          weekViews[r].addView(R.id.widget_week_dayevents, weekDays[c]);

          // time.addDays at the end of each cell moves it one day forward, so the cells cover the
          // week start through week start + 13.
          int juliDay = time.getJulianDay();
          weekDay = time.time.weekDay;
          // Sunday (0) and Saturday (6) get their own design colours, and other days use the day
          // colour.
          int cellColor = (0 != weekDay) ? ((6 != weekDay) ?
              monthDesign.day.color : monthDesign.satColor) : monthDesign.sunColor;
          Holiday holiday = this.holidays.get(juliDay, null);
          String memo = "";
          // A holiday shows its title; only a holiday with busy 0 also takes the holiday colour.
          if (holiday != null) {
            if (holiday.busy == 0) {
              cellColor = (monthDesign.holiday.color);
            }
            weekDays[c].setViewVisibility(R.id.day_event_title, View.VISIBLE);
            weekDays[c].setTextViewText(R.id.day_event_title, memo = holiday.title);
          } else {
            weekDays[c].setTextViewText(R.id.day_event_title, "");
            weekDays[c].setViewVisibility(R.id.day_event_title, View.INVISIBLE);
          }
          // When day labels are enabled, the label from getDayLabel replaces the title, and the
          // holiday title is passed to it as memo.
          if (hname) { // 祝日設定確認時
            weekDays[c].setViewVisibility(R.id.day_event_title, View.VISIBLE);
            weekDays[c].setTextViewText(R.id.day_event_title, application.getDayLabel(juliDay, memo));
          }

          int txtColor;
          // Days of a different month than today get dimmed text, and current-month days use
          // colorMask directly.
          if (time.time.month != today.time.month) {
            txtColor = colorMask;
            int mask = 0xFF000000 & txtColor;
            // Days outside the current month have their alpha capped at 0x55. Example: colorMask
            // 0xCCFFFFFF has alpha 0xCC, which is over 0x55, so the colour is masked with
            // 0x55FFFFFF.
            txtColor = (((mask) >>> 24) > 0x55) ?
                (cellColor & 0x55FFFFFF) : (cellColor & colorMask);
          } else {
            txtColor = cellColor & colorMask;
          }
          cellColor = txtColor;
          // 日毎のセルをセットする
          weekDays[c].setTextViewText(R.id.day_event_day, time.getDayString()); // 日付
          weekDays[c].setTextColor(R.id.day_event_day, cellColor);
          weekDays[c].setTextColor(R.id.day_event_title, cellColor);
          // 本日判定（背景の変更対象判定）
          if (time.isSameDay(today)) {
            // Today's column gets a 0x33 black tint, which drops to backgroundAlpha when the
            // background is more transparent. Example: backgroundAlpha 25 gives 0x19000000.
            cellColor = 0x33000000;
            int mask = 0xFF000000 & cellColor;
            cellColor = (backgroundAlpha > (mask >> 24)) ? cellColor : (backgroundAlpha << 24);
            weekViews[r].setInt(columnIds[c], "setBackgroundColor", cellColor);
          }
          // time must advance once per cell so that the day numbers match the order in which
          // doInBackground's date walks the cells.
          time.addDays(1); // 次の日付に
        }
        // ② 全行の繰り返し処理
        weekListViews.addView(rowIds[r], weekViews[r]);
      }

      // 非同期で予定を取得し、各項目をセットする
      new WidgetUpdateTask().execute();

      // A tap on the configure area opens Refills. The widget id is the request code, which keeps
      // a separate PendingIntent for each widget.
      Intent configIntent = new Intent(this, Refills.class);
      configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      PendingIntent configPendingIntent = PendingIntent.getActivity(
          this, widgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      remoteViews.setOnClickPendingIntent(R.id.widget_configure, configPendingIntent);
    } else if ("jp.co.gartalin.refills.action.REFILLS_WIDGET4x2_DELETED".equals(action) ) {
      // ウィジェット削除時
      application.addDeletedWidgetId(widgetId);
    }
    // Each command, including the deleted action that records the id for the skip check above,
    // stops itself by its own startId.
    stopSelf(startId);
    return Service.START_STICKY;
  }

}
