/*
 * Draws a one-week, seven-cell home-screen widget and fills it with holidays, day labels and
 * calendar events. An update intent makes onStartCommand read the settings and load the month
 * design, either from a preset resource or from another package's "settings" XML. It then sets the
 * background and its alpha, writes the weekday headers, day numbers, holiday labels and today's
 * highlight into a new RemoteViews, and starts WidgetUpdateTask. The task searches the shown week
 * plus one day on each side in the background. It places events in per-day row maps so a multi-day
 * event keeps one row, then draws titles, range icons and overflow counts, pushes the views to
 * AppWidgetManager and saves the update date. A delete intent records the widget id so later
 * updates for it stop early.
 */
package jp.co.gartalin.refills;

import app.support.ColorTimeUtils;
import app.support.PermissionChecker;
import app.ui.CalendarHelper;
import app.ui.Holiday;
import app.ui.RefTime;
import app.ui.WidgetUpdateService;
import androidx.collection.SparseArrayCompat;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A started service that stops itself after each command. Its state lives in public fields that
 * each update intent rewrites. WidgetUpdateTask captures views, appWidgetId and todayTime when it
 * is created, but it reads settings, app, res, textColor, eventRows and dayCellWidthIds from these
 * fields at the time it runs.
 */
public final class RefillsWidget4x1Service extends Service {
    /**
     * Each update intent replaces this with a new instance. The task created in the same call
     * keeps its own reference, fills in the event cells and pushes it to the widget.
     */
    public RemoteViews views;
    /**
     * Assigned from AppSettings.getInstance on each update intent. It stays null until the first
     * update intent arrives.
     */
    public AppSettings settings = null;
    public Resources res;
    /**
     * Set from the intent's event time. The day loop in onStartCommand aligns it to the week start
     * and then advances it one day per cell, so it no longer holds the requested time once the
     * loop ends.
     */
    public RefTime displayTime;
    /**
     * Receives a copy of the requested display time before alignment, so it holds that date rather
     * than the device's current date. It decides which cells are dimmed as other-month days and
     * which cell gets the highlight, and the task copies it to find its week.
     */
    public final RefTime todayTime = new RefTime();
    /**
     * Set from getApplication() on every non-null intent. It supplies holidays, day labels,
     * calendar colors and the Google-calendar check.
     */
    public RefillsApplication app = null;
    /**
     * Kept as a field so the bitmap from the previous update can be released before a new
     * background is chosen.
     */
    public Bitmap backgroundBitmap = null;

    // ThemeLoader のデータ
    public ThemeLoader themeConfig = null;
    /**
     * Taken from themeConfig.monthDesign after the designs are loaded. It supplies the weekday
     * strings and the colors for weekdays, Saturday, Sunday, days and holidays.
     */
    public ThemeLoader.MonthDesign design;

    // 祝日データ
    public SparseArrayCompat<Holiday> dayNotes = null;
    // 取得したイベント
    public ArrayList<EventEntry> widgetEvents = new ArrayList<>();
    // 日付ごと、行ごとに並べたイベント
    public TreeMap<Integer, Map<Integer, EventEntry>> widgetEventsForShow = null;

    /**
     * The id of the latest start request. It is passed to stopSelf so the service only stops when
     * no newer request is waiting.
     */
    public int startId;
    public int appWidgetId = 0; // マネージャーから渡された AppWidget の ID.

    // 各種色の透明度
    public int backgroundImageAlpha; // 壁紙のアルファ値
    public int textColor; // 文字の色. アルファ値の初期値込み.

    // 行数や各セルのIDのセット
    public int eventRows; // 表示するイベントの件数
    /**
     * Points at either the portrait or the landscape width table. Index n-1 gives the pixel width
     * of a title that spans n day cells.
     */
    public int[] dayCellWidthIds;
    /**
     * Like the other per-cell arrays below, this is indexed by column 0 to 6, counted from the
     * week start, not by weekday number.
     */
    public final int[] dayOfWeekTextViewIds = new int[]{ // 曜日
            R.id.dayofweek0_textview,
            R.id.dayofweek1_textview,
            R.id.dayofweek2_textview,
            R.id.dayofweek3_textview,
            R.id.dayofweek4_textview,
            R.id.dayofweek5_textview,
            R.id.dayofweek6_textview,
    };
    public final int[] dayOfMonthTextViewIds = new int[]{ // 日付
            R.id.dayofmonth0_textview,
            R.id.dayofmonth1_textview,
            R.id.dayofmonth2_textview,
            R.id.dayofmonth3_textview,
            R.id.dayofmonth4_textview,
            R.id.dayofmonth5_textview,
            R.id.dayofmonth6_textview,
    };
    public final int[] dayCellBackgroundViewIds = new int[]{ // 背景
            R.id.cell0_background_view,
            R.id.cell1_background_view,
            R.id.cell2_background_view,
            R.id.cell3_background_view,
            R.id.cell4_background_view,
            R.id.cell5_background_view,
            R.id.cell6_background_view,
    };
    public final int[] dayCellHolidayTextViewIds = new int[]{ // 祝日などの文字
            R.id.cell0_holiday_textview,
            R.id.cell1_holiday_textview,
            R.id.cell2_holiday_textview,
            R.id.cell3_holiday_textview,
            R.id.cell4_holiday_textview,
            R.id.cell5_holiday_textview,
            R.id.cell6_holiday_textview,
    };
    public final int[] dayCellEventCountTextViewIds = new int[]{ // イベント件数
            R.id.cell0_eventcount_textview,
            R.id.cell1_eventcount_textview,
            R.id.cell2_eventcount_textview,
            R.id.cell3_eventcount_textview,
            R.id.cell4_eventcount_textview,
            R.id.cell5_eventcount_textview,
            R.id.cell6_eventcount_textview,
    };
    public final int[] dayCellEventCountIconImageViewIds = new int[]{ // イベント件数のアイコン
            R.id.cell0_eventcount_imageview,
            R.id.cell1_eventcount_imageview,
            R.id.cell2_eventcount_imageview,
            R.id.cell3_eventcount_imageview,
            R.id.cell4_eventcount_imageview,
            R.id.cell5_eventcount_imageview,
            R.id.cell6_eventcount_imageview,
    };
    /**
     * Indexed [column][line], with four lines per cell. Only the first eventRows lines are used:
     * three in landscape and four in portrait.
     */
    public final int[][] dayCellEventTextViewIds = new int[][]{ // イベントの文字
            {R.id.cell0_line0_event_textview,
                    R.id.cell0_line1_event_textview,
                    R.id.cell0_line2_event_textview,
                    R.id.cell0_line3_event_textview},
            {R.id.cell1_line0_event_textview,
                    R.id.cell1_line1_event_textview,
                    R.id.cell1_line2_event_textview,
                    R.id.cell1_line3_event_textview},
            {R.id.cell2_line0_event_textview,
                    R.id.cell2_line1_event_textview,
                    R.id.cell2_line2_event_textview,
                    R.id.cell2_line3_event_textview},
            {R.id.cell3_line0_event_textview,
                    R.id.cell3_line1_event_textview,
                    R.id.cell3_line2_event_textview,
                    R.id.cell3_line3_event_textview},
            {R.id.cell4_line0_event_textview,
                    R.id.cell4_line1_event_textview,
                    R.id.cell4_line2_event_textview,
                    R.id.cell4_line3_event_textview},
            {R.id.cell5_line0_event_textview,
                    R.id.cell5_line1_event_textview,
                    R.id.cell5_line2_event_textview,
                    R.id.cell5_line3_event_textview},
            {R.id.cell6_line0_event_textview,
                    R.id.cell6_line1_event_textview,
                    R.id.cell6_line2_event_textview,
                    R.id.cell6_line3_event_textview},
    };
    /**
     * Same [column][line] layout as the event text views. Each icon lies under its line and shows
     * where a ranged event starts, continues or ends.
     */
    public final int[][] dayCellEventIconImageViewIds = new int[][]{// イベントの範囲を示す画像
            {R.id.cell0_line0_icon_imageview,
                    R.id.cell0_line1_icon_imageview,
                    R.id.cell0_line2_icon_imageview,
                    R.id.cell0_line3_icon_imageview},
            {R.id.cell1_line0_icon_imageview,
                    R.id.cell1_line1_icon_imageview,
                    R.id.cell1_line2_icon_imageview,
                    R.id.cell1_line3_icon_imageview},
            {R.id.cell2_line0_icon_imageview,
                    R.id.cell2_line1_icon_imageview,
                    R.id.cell2_line2_icon_imageview,
                    R.id.cell2_line3_icon_imageview},
            {R.id.cell3_line0_icon_imageview,
                    R.id.cell3_line1_icon_imageview,
                    R.id.cell3_line2_icon_imageview,
                    R.id.cell3_line3_icon_imageview},
            {R.id.cell4_line0_icon_imageview,
                    R.id.cell4_line1_icon_imageview,
                    R.id.cell4_line2_icon_imageview,
                    R.id.cell4_line3_icon_imageview},
            {R.id.cell5_line0_icon_imageview,
                    R.id.cell5_line1_icon_imageview,
                    R.id.cell5_line2_icon_imageview,
                    R.id.cell5_line3_icon_imageview},
            {R.id.cell6_line0_icon_imageview,
                    R.id.cell6_line1_icon_imageview,
                    R.id.cell6_line2_icon_imageview,
                    R.id.cell6_line3_icon_imageview},
    };

    // 縦向きの時のセル幅
    public final int[] portraitDayCellWidthIds = new int[] {
            R.dimen.day_cell_1django_width_port,
            R.dimen.day_cell_2django_width_port,
            R.dimen.day_cell_3django_width_port,
            R.dimen.day_cell_4django_width_port,
            R.dimen.day_cell_5django_width_port,
            R.dimen.day_cell_6django_width_port,
            R.dimen.day_cell_7django_width_port,
    };
    // 横向きの時のセル幅
    public final int[] landscapeDayCellWidthIds = new int[] {
            R.dimen.day_cell_1django_width_land,
            R.dimen.day_cell_2django_width_land,
            R.dimen.day_cell_3django_width_land,
            R.dimen.day_cell_4django_width_land,
            R.dimen.day_cell_5django_width_land,
            R.dimen.day_cell_6django_width_land,
            R.dimen.day_cell_7django_width_land,
    };

    /**
     * 初期化し、外部からの要求処理を行う.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The base call's return value is ignored, and START_STICKY is returned on every path.
        super.onStartCommand(intent, flags, startId);
        // Stored so that both stopSelf calls below pass the id of this exact request.
        this.startId = startId;

        // A null intent skips all widget work, and the service simply stops itself.
        if (intent != null) {
            app = (RefillsApplication) getApplication();
            // If the extra is missing, the id becomes INVALID_APPWIDGET_ID. In that case
            // onPostExecute builds the views but never pushes them or saves the update date.
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // For an id that was marked deleted, the held bitmap is released and the method
            // stops without building views.
            if ("jp.co.gartalin.refills.action.REFILLS_WIDGET4x1_UPDATE".equals(intent.getAction())) {
                // 組み込み時/更新時
                // 削除済みのウィジェットは更新しない.
                if (RefillsApplication.isDeletedWidgetId(appWidgetId)) {
                    if (backgroundBitmap != null) {
                        backgroundBitmap = null;
                    }
                    // Returns before any views are built or a task is started, so a deleted widget
                    // gets no update.
                    stopSelf(startId);
                    return START_STICKY;
                }

                // A new RemoteViews carries no actions, so nothing set during an earlier update
                // carries over into this one.
                views = new RemoteViews(getPackageName(), R.layout.refills_widget_4x1);
                settings = AppSettings.getInstance(this);
                res = getResources();

                // アルファ値の割合を指定(実際の値は255 * アルファ値の割合)
                backgroundImageAlpha = (int) (0.01 * (100 - settings.getWidgetBackgroundTransparency()) * 255.0);
                // Turns a transparency percentage into an alpha byte and joins it with white RGB,
                // giving an ARGB mask that is later ANDed with design colors. Transparency 0 gives
                // 0xFFFFFFFF, and transparency 100 gives 0x00FFFFFF, which is fully transparent.
                // The background alpha on the line above uses the same formula: 255 for 0 and 0
                // for 100.
                textColor = (((int) (0.01 * (100 - settings.getWidgetTextTransparency()) * 255.0)) << 24) + 0x00FFFFFF;

                displayTime = new RefTime();
                // The requested display time comes from the intent through
                // CalendarHelper.getEventTime.
                displayTime.setMillis(CalendarHelper.getEventTime(intent));
                // 週の開始曜日を登録
                displayTime.setWeekStart(settings.getWeekStartDay());

                // テーマによるデータの取得
                final int themeID = settings.getSelectedCatalogId(getApplicationContext());
                // The package name is only used when themeID is not a valid preset index.
                final String themePackage = settings.getSelectedCatalogPackage(getApplicationContext());

                themeConfig = new ThemeLoader();
                // Preset themes are loaded from this app's own XML resource. Any other theme is
                // loaded from the installed package named by the settings.
                if (AppSettings.isValidPresetIndex(themeID)) {
                    // テーマがプリセット(内部)ならば
                    AppSettings.PresetCatalog catalog = AppSettings.getPresetCatalog(themeID);
                    themeConfig.loadDesigns(this, catalog.catalogXmlResId);
                } else {
                    try {
                        // テーマがプリセット(外部)ならば
                        Context c = createPackageContext(themePackage, Context.CONTEXT_IGNORE_SECURITY);
                        // Looks up an XML resource named "settings" by name inside the theme
                        // package, because its numeric id is only known to that package.
                        int xml = c.getResources().getIdentifier("settings", "xml", themePackage);
                        themeConfig.loadDesigns(c, xml);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        // If the theme package is not installed, preset catalog 0 is loaded
                        // instead, so a design is still available.
                        AppSettings.PresetCatalog catalog = AppSettings.getPresetCatalog(0);
                        themeConfig.loadDesigns(this, catalog.catalogXmlResId);
                    }
                }
                // The designs are loaded into themeConfig, and the month design is the one used
                // for every color and weekday string below.
                design = themeConfig.monthDesign;

                // Orientation chooses both the number of visible event lines and the matching
                // width table: three lines in landscape and four in portrait.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    eventRows = 3;
                    dayCellWidthIds = landscapeDayCellWidthIds;
                } else {
                    eventRows = 4;
                    dayCellWidthIds = portraitDayCellWidthIds;
                }

                // 祝日データを取得
                this.dayNotes = app.getHolidays();

                // 背景画像の設定
                // 一時的に保持していたBitmapをクリア
                if (backgroundBitmap != null) {
                    backgroundBitmap = null;
                }


                // These reads use the service context, while the theme load above used the
                // application context. The preset flag decides whose resources resId belongs to.
                final int catalogID = settings.getSelectedCatalogId(this);
                final String catalogPackage = settings.getSelectedCatalogPackage(this);
                final int resId = themeConfig.widget4x1;
                final boolean preset = AppSettings.isValidPresetIndex(catalogID);
                // A zero resource id means the theme gives no 4x1 background, so this app's own
                // widget_background drawable is used.
                if(resId == 0){
                    views.setImageViewResource(R.id.background, R.drawable.widget_background);
                } else if(preset){
                    // A preset theme's id belongs to this app's package, so RemoteViews can use it
                    // directly.
                    views.setImageViewResource(R.id.background, resId);
                } else {
                    // For a theme from another package, the drawable is loaded from that package
                    // and handed over as a bitmap. A plain resource id in RemoteViews would be
                    // looked up in this app's package.
                    Drawable drawable;
                    try {
                        // テーマのパッケージからリソースを取得
                        drawable = createPackageContext(
                                catalogPackage, Context.CONTEXT_IGNORE_SECURITY).getResources().getDrawable(resId);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        // If the theme package has gone missing since the theme load, this app's
                        // default background is used.
                        drawable = getResources().getDrawable(R.drawable.widget_background);
                    }
                    // Only a BitmapDrawable yields a bitmap. For any other drawable,
                    // backgroundBitmap stays null after the clearing above.
                    if (drawable instanceof BitmapDrawable) {
                        backgroundBitmap = ((BitmapDrawable) drawable).getBitmap();
                    }
                    // Sends whatever bitmap was found, which may be null.
                    views.setImageViewBitmap(R.id.background, backgroundBitmap);
                }
                // Calls ImageView.setAlpha(int) through RemoteViews with a value from 0
                // (invisible) to 255 (opaque).
                views.setInt(R.id.background, "setAlpha", backgroundImageAlpha);

                // 曜日
                final int weekStart = settings.getWeekStartDay(); // SATURDAYなら6, SUNDAYなら0
                // Fills the seven weekday headers. Column i shows the weekday that falls i days
                // after the week start.
                for (int i = 0; i < 7; i++) {
                    // For example, with weekStart 6 (Saturday), column 0 shows weekday 6 and
                    // column 1 shows (6+1)%7 = 0, Sunday.
                    final int weekday = (weekStart + i) % 7;

                    // sets the day of the week text
                    views.setTextViewText(dayOfWeekTextViewIds[i], design.weekdayStrings[weekday]);

                    // 曜日の文字色
                    int textColor;
                    // Saturday and Sunday take the design's fixed colors. Any other weekday takes
                    // the color of design.weekdays at the column index.
                    switch (weekday) {
                        default:
                            textColor = design.weekdays[i].color;
                            break;
                        case 6: // Sat
                            textColor = design.satColor;
                            break;
                        case 0: // Sun
                            textColor = design.sunColor;
                            break;
                    }
                    // The local textColor hides the field here, so this.textColor is the alpha
                    // mask. ANDing keeps the design RGB and combines the alpha bits. For example,
                    // 0xFF2040A0 & 0xCCFFFFFF = 0xCC2040A0.
                    textColor &= this.textColor;
                    views.setTextColor(dayOfWeekTextViewIds[i], textColor);
                }

                // 表示年月日情報を先頭に揃える
                RefTime time = displayTime; // 短縮
                // The requested date is copied before time is aligned to the week start. This way
                // today keeps the month for dimming and the day for the highlight.
                final RefTime today = todayTime;
                today.copyFrom(time);
                time.moveCopyToWeekStart();

                RefillsApplication myapp = (RefillsApplication) getApplication();
                // When this flag is set, every cell shows the label from getDayLabel, even on days
                // with no holiday.
                final boolean showEventName = myapp.showDayLabel;

                // 表示日数分繰り返す
                for (int i = 0; i < 7; i++) {
                    // Holidays are keyed by Julian day number, and getDayLabel takes the same key.
                    final int jdnDay = time.getJulianDay();
                    // The case labels below treat 0 as Sunday and 6 as Saturday.
                    final int dayOfWeek = time.time.weekDay;
                    final int weekdayColor;
                    switch (dayOfWeek) {
                        default:
                            weekdayColor = design.day.color;
                            break;
                        case 6: // Sat
                            weekdayColor = design.satColor;
                            break;
                        case 0: // Sun
                            weekdayColor = design.sunColor;
                            break;
                    }
                    // The default of null makes a day with no entry fall into the branch that
                    // leaves the cell empty.
                    final Holiday holiday = dayNotes.get(jdnDay, null);

                    int c = weekdayColor; // 日付の文字色
                    final String dayCellHolidayTitleViewText;
                    if (holiday != null) {
                        // A holiday with busy 0 uses the holiday color. Any other busy value keeps
                        // the weekday color, but the title is still shown.
                        c = holiday.busy == 0 ? design.holiday.color : weekdayColor;
                        dayCellHolidayTitleViewText = holiday.title;
                        views.setTextViewText(dayCellHolidayTextViewIds[i], dayCellHolidayTitleViewText);
                        views.setViewVisibility(dayCellHolidayTextViewIds[i], View.VISIBLE);
                    } else {
                        dayCellHolidayTitleViewText = "";
                        views.setTextViewText(dayCellHolidayTextViewIds[i], "");
                        views.setViewVisibility(dayCellHolidayTextViewIds[i], View.INVISIBLE);
                    }

                    // Replaces the text just set with getDayLabel's result for this day, passing
                    // the holiday title or "". It also makes the label visible in either case.
                    if (showEventName) {
                        String showHolidayText = myapp.getDayLabel(jdnDay, dayCellHolidayTitleViewText);
                        views.setTextViewText(dayCellHolidayTextViewIds[i], showHolidayText);
                        views.setViewVisibility(dayCellHolidayTextViewIds[i], View.VISIBLE);
                    }

                    // 表示中の月以外の日付は文字を薄くする.
                    int dayno = textColor;
                    // Days outside the requested date's month have their mask alpha capped at
                    // 0x55. For example, a mask of 0xFFFFFFFF becomes 0x55FFFFFF for those days,
                    // while a mask whose alpha is already 0x55 or below stays as it is.
                    if (time.time.month != today.time.month) {
                        // The shift binds tighter than the &, so this takes the top byte of the
                        // mask as 0 to 255 despite the sign of the int.
                        int alpha = dayno >> 24 & 0xff;
                        if (0x55 < alpha) {
                            dayno = (0x55 << 24) + 0x00FFFFFF;
                        }
                    }
                    // Applies the possibly dimmed alpha mask to the chosen day or holiday color.
                    dayno &= c;
                    views.setTextViewText(dayOfMonthTextViewIds[i], time.getDayString());
                    views.setTextColor(dayOfMonthTextViewIds[i], dayno);
                    // The holiday label uses the same color as the day number, dimming included.
                    views.setTextColor(dayCellHolidayTextViewIds[i], dayno);
                    // Today's cell gets a black background whose alpha is the background alpha
                    // capped at 0x33. Alpha 255 gives 0x33000000, and alpha 0x20 gives 0x20000000.
                    if (time.isSameDay(today)) {
                        final int alpha2 = backgroundImageAlpha > 0x33 ? 0x33 : backgroundImageAlpha;
                        final int bgColor = (alpha2 << 24);
                        views.setInt(dayCellBackgroundViewIds[i], "setBackgroundColor", bgColor);
                    } else {
                        // Color 0 is fully transparent, so every other cell shows no highlight.
                        views.setInt(dayCellBackgroundViewIds[i], "setBackgroundColor", 0);
                    }
                    // Moves to the next cell's day. This advances displayTime itself, since time
                    // refers to the same object.
                    time.addDays(1);
                }
                // Updates the calendar info in all of the message cells.
                new WidgetUpdateTask().execute();

                // Link to the default calendar application
                Intent defineIntent = new Intent(this, Refills.class);
                // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
                // brings an existing Refills activity to the front instead of stacking another
                // one.
                defineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Using the widget id as the request code keeps the PendingIntents of separate
                // widget instances apart. FLAG_UPDATE_CURRENT refreshes the extras of an existing
                // PendingIntent.
                PendingIntent calLaunchPendingIntent = PendingIntent.getActivity(this, appWidgetId, defineIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // This is set after the task was started, but onPostExecute runs on the main
                // thread only after this method returns, so the click handler is in place before
                // the views are pushed.
                views.setOnClickPendingIntent(R.id.refills_widget_4x1_layout, calLaunchPendingIntent);

            } else if ("jp.co.gartalin.refills.action.REFILLS_WIDGET4x1_DELETED".equals(intent.getAction())) {
                // ウィジェットが削除された場合
                RefillsApplication.addDeletedWidgetId(appWidgetId);
            }
        }

        // stopSelf(startId) only stops the service if no newer start request has arrived.
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent.
        stopSelf(startId);
        return START_STICKY;
    }

    /**
     * バインドは使用しない
     */
    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    /**
     * 表示中の1週間のイベントを取得してウィジェットに反映する.
     * AsyncTaskのサブクラス
     */
    public final class WidgetUpdateTask extends AsyncTask<String, Integer, Integer> {
        // 日付ごと、行ごとに並べたイベント(このタスク専用)
        private TreeMap<Integer, Map<Integer, EventEntry>> widgetEventsForShow = null;
        // このタスクで更新するウィジェットとその表示
        private final RemoteViews views = RefillsWidget4x1Service.this.views;
        /**
         * Captured when the task is created, so a later onStartCommand that replaces views or
         * appWidgetId does not redirect this task.
         */
        private final int appWidgetId = RefillsWidget4x1Service.this.appWidgetId;
        private final RefTime todayTime = new RefTime();
        {
            // The instance initializer runs when the task is constructed, so the week used is the
            // one current at that moment.
            todayTime.copyFrom(RefillsWidget4x1Service.this.todayTime);
        }
        /**
         * Nothing is prepared before the background work starts.
         */
        @Override
        public final void onPreExecute() {
        }

        /**
         * Runs off the main thread and returns 0 when events were read. It returns 2 when
         * permission is missing or the search gives no iterator, and in that case onPostExecute
         * skips drawing events.
         */
        @Override
        public final Integer doInBackground(String... strings) {
            // 現在表示されている1週間のうちのイベントを取得
            RefTime midnight = new RefTime();
            final int wkst = settings.getWeekStartDay();

            // Sets to the start of the week.
            midnight.copyFrom(todayTime);
            // Clears the time of day and then aligns to the week start, giving the first moment of
            // the shown week.
            midnight.setTimeOfDay(0, 0, 0);
            midnight.setWeekStart(wkst);
            midnight.moveCopyToWeekStart();
            long midnightMillis = midnight.toMillis();

            // Sets to the end of the week.
            final RefTime midnightEnd = new RefTime();
            // Copies the week start, sets the end of the day and moves six days ahead, giving the
            // last second of the seventh day.
            midnightEnd.copyFrom(midnight);
            midnightEnd.setTimeOfDay(23, 59, 59);
            midnightEnd.setWeekStart(wkst);
            midnightEnd.addDays(6);

            long midnightEndMillis = midnightEnd.toMillis();
            // 前後1日分を余分に取得する.
            long duration = 1000 * 60 * 60 * 24;
            // One day is 86,400,000 ms, which still fits in an int. Widening both ends makes the
            // search cover nine days around the shown week.
            midnightMillis -= duration;
            midnightEndMillis += duration;
            // Nothing assigns r again, so the success path returns 0.
            int r = 0;

            // PermissionのCheck
            if (PermissionChecker.hasRequiredPermissions(getApplicationContext())) {
                // パーミッションがある場合
                final ArrayList<Long> calIds = settings.getCheckedCalendarIds();
                final CalendarEventController calendarEventController = CalendarEventController.getInstance(RefillsWidget4x1Service.this);
                // The search range is kept between 0 and ColorTimeUtils.endOfDayMillis. It is
                // limited to the calendar ids checked in the settings.
                Iterator<EventContent> events = calendarEventController.searchEvents(
                        Math.max(0, midnightMillis),
                        Math.min(ColorTimeUtils.endOfDayMillis, midnightEndMillis),
                        calIds);
                // search events.

                if (widgetEvents == null) {
                    // This list is the service field, not a task field, so each run clears it and
                    // fills it again.
                    widgetEvents = new ArrayList<EventEntry>();
                } else {
                    widgetEvents.clear();
                }

                // カレンダーのタイムゾーンを設定から取得
                Context context = getApplicationContext();
                AppSettings mPrefs = AppSettings.getInstance(context);
                // Timed events are converted to dates in this configured zone rather than in the
                // device zone.
                String calendarTimeZone = mPrefs.getTimeZoneName(context);


                if (events != null) {
                    while (events.hasNext()) {
                        EventContent searchedEvent = events.next();
                        // Type 1 is the only type this loop assigns. onPostExecute draws it with
                        // range handling and optional range icons.
                        final int PERIOD_PLANED = 1;
                        // The calendar's color is the default. When displayName is not empty,
                        // ColorTimeUtils.limitChannelSum, given 300, turns the event's own color
                        // into the color used instead.
                        int color = app.getCalendarColor(searchedEvent.calendarId);
                        // イベント固有の色が設定されていればその色を使う
                        if (!TextUtils.isEmpty(searchedEvent.displayName)) {
                            color = ColorTimeUtils.limitChannelSum(searchedEvent.eventColor, 300);
                        }
                        String title = searchedEvent.title;
                        long startMs = searchedEvent.start;
                        long endMs = searchedEvent.end;
                        boolean allDayFlag = searchedEvent.allDay;
                        // The calendar id, not the event id, is stored. onPostExecute passes it to
                        // isGoogleCalendar.
                        long eventId = searchedEvent.calendarId;

                        EventEntry wEvent = new EventEntry();
                        // These -1 placeholders are overwritten with real date ints a few lines
                        // below.
                        wEvent.startDay = -1;
                        wEvent.endDay = -1;
                        wEvent.type = PERIOD_PLANED;

                        wEvent.title = title;
                        wEvent.allDay = allDayFlag;
                        wEvent.id = eventId;
                        wEvent.color = color;

                        // タイムゾーンの作成.
                        RefTime timeStart = new RefTime();
                        // Calendar storage keeps all-day events at UTC midnights, so reading them
                        // in UTC keeps their calendar date. Timed events use the configured zone.
                        timeStart.setTimezone(wEvent.allDay ? "UTC" : calendarTimeZone);
                        timeStart.setMillis(startMs);
                        // startDay is the date int that both the row map and onPostExecute use as
                        // the key.
                        wEvent.startDay = timeStart.toDateInt();
                        // The return value is not kept.
                        timeStart.toTimeInt();

                        // The same RefTime object is reused, so it keeps the zone set for the
                        // start time.
                        RefTime timeEnd = timeStart; // 変数の再利用
                        timeEnd.setMillis(endMs);
                        wEvent.endDay = timeEnd.toDateInt();
                        // An end at exactly midnight marks the next day's start, so the end is
                        // moved back 1 ms. For example, a one-day all-day event ending at the next
                        // day's 00:00 UTC gets an endDay equal to its startDay.
                        if (timeEnd.toTimeInt() == 0) {
                            // 終了時刻が0時0分0秒の場合
                            timeEnd.setMillis(endMs - 1);
                            wEvent.endDay = timeEnd.toDateInt();
                        }

                        widgetEvents.add(wEvent);
                    }

                    // Each task builds its own map so that another task does not change it while
                    // onPostExecute reads it.
                    widgetEventsForShow = new TreeMap<>();
                    // The map is also stored in the service field. onPostExecute reads the task's
                    // own copy.
                    RefillsWidget4x1Service.this.widgetEventsForShow = widgetEventsForShow;
                    // Each event takes the lowest free row on its start day, and the same row
                    // index on each day it continues into. For example, if A runs days 1 to 3 and
                    // B starts on day 2, A takes row 0 on days 1, 2 and 3, and B finds row 0 taken
                    // on day 2 and takes row 1.
                    for (EventEntry entry : widgetEvents) {
                        final Map<Integer, EventEntry> targetRow; // 行(イベントの縦方向)
                        final int startDay = entry.startDay;

                        // キーが存在しなければ未作成
                        if (!widgetEventsForShow.containsKey(startDay)) {
                            targetRow = new TreeMap<>();
                            widgetEventsForShow.put(startDay, targetRow);
                        } else {
                            targetRow = widgetEventsForShow.get(startDay);
                        }
                        int rowCount = 0;
                        // 空いている一番上の行を探す
                        while (targetRow.containsKey(rowCount)) {
                            rowCount++; // 空いている一番上へ
                        }
                        // 空いている行にイベントを入れる
                        targetRow.put(rowCount, entry);

                        final int endDay = entry.endDay;
                        // 複数日にまたがるイベントは後続の日にも同じ行で登録する
                        if (startDay < endDay) {
                            final RefTime column = new RefTime();
                            // Rebuilds a RefTime from the date int so the following days can be
                            // counted one by one.
                            column.setFromDateInt(startDay);
                            // ここのループは複数日イベントのみ
                            do {
                                // The do-while adds startDay+1 through endDay inclusive. For days
                                // 1 to 3, days 2 and 3 get the entry.
                                column.addDays(1); // セルを次へ
                                final int currentDay = column.toDateInt();

                                final Map<Integer, EventEntry> targetRowContinuous;
                                // キーが存在しなければ未作成
                                if (!widgetEventsForShow.containsKey(currentDay)) {
                                    targetRowContinuous = new TreeMap<>();
                                    widgetEventsForShow.put(currentDay, targetRowContinuous);
                                } else {
                                    targetRowContinuous = widgetEventsForShow.get(currentDay);
                                }
                                // Uses the row index chosen on the start day, so the event lines
                                // up across cells.
                                targetRowContinuous.put(rowCount, entry);
                            } while (column.toDateInt() != endDay);
                        }
                    }

                    // 成功
                } else {
                    // パーミッションはあるのにデータが取得できていない場合は更新を要求し直す
                    Intent i = new Intent(RefillsWidget4x1Service.this, WidgetUpdateService.class);

                    // 更新
                    i.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET4x1_UPDATE");
                    // Passes the widget ID to the intent.
                    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // キャッシュを避けるための情報を追加.
                    i.setData(Uri.withAppendedPath(Uri.parse("refills_widget://widget/id/"), String.valueOf(appWidgetId)));
                    // Starts the service.
                    startService(i);
                    // 取得失敗
                    return 2;
                }
            } else {
                // パーミッションが無い場合
                return 2;
            }

            return r;
        }

        @Override
        public final void onPostExecute(Integer resultCode) {
            // 取得に成功した場合のみイベントを表示する.
            if (resultCode == 0) {
                // Rebuilds the week start from the task's copied date, matching the week searched
                // in doInBackground.
                final RefTime refTimeWeek = new RefTime();
                refTimeWeek.copyFrom(todayTime);
                refTimeWeek.moveCopyToWeekStart();

                // Here row walks the seven cells and column walks the lines in use. The loop hides
                // every event view and count before only the used ones are shown.
                for (int row = 0, end = dayCellEventTextViewIds.length; row < end; row++) {
                    // イベント表示用のviewを非表示に
                    for (int column = 0; column < eventRows; column++) {
                        views.setViewVisibility(dayCellEventTextViewIds[row][column], View.INVISIBLE);
                        views.setViewVisibility(dayCellEventIconImageViewIds[row][column], View.INVISIBLE);
                    }
                    // イベント数表示を非表示に
                    views.setViewVisibility(dayCellEventCountTextViewIds[row], View.INVISIBLE);
                    views.setViewVisibility(dayCellEventCountIconImageViewIds[row], View.INVISIBLE);
                }

                for (int columnCount = 0; columnCount < 7; columnCount++) {
                    // A date int in the same form used as keys during placement.
                    final int todayJdn = refTimeWeek.toDateInt();

                    // Gets the events for this day.
                    final Map<Integer, EventEntry> targetRow = widgetEventsForShow.containsKey(todayJdn) ? widgetEventsForShow.get(todayJdn) : new TreeMap<Integer, EventEntry>();

                    // Only the first eventRows rows are drawn. Events in higher rows only add to
                    // the overflow count.
                    for (int rowCount = 0; rowCount < eventRows; rowCount++) {
                        if (!targetRow.containsKey(rowCount)) {
                            continue;
                        }
                        EventEntry event = targetRow.get(rowCount);

                        // この日がイベントの先頭か(週の最初の日も先頭として扱う)
                        final boolean isHeadRow = columnCount == 0 || (todayJdn == event.startDay);

                        // イベント表示領域のViewの色を設定
                        int color;
                        int range;
                        boolean showIcon;
                        // Type 2 fills one cell in the event color. Type 1 measures how many days
                        // remain. Any other type gets range 0 and no icon.
                        switch (event.type) {
                            case 2:
                                color = event.color;
                                range = 1;
                                showIcon = false;
                                break;
                            case 1:
                                // All-day events and multi-day timed events are drawn in the
                                // normal icon color with a range icon. A single-day timed event is
                                // drawn in its own color without an icon.
                                if (event.allDay) {
                                    color = res.getColor(R.color.widget_icon_color_normal);
                                    showIcon = true;
                                } else if (event.startDay >= event.endDay) {
                                    color = event.color;
                                    showIcon = false;
                                } else {
                                    // 複数日にまたがるイベントは範囲のアイコンを表示する
                                    color = res.getColor(R.color.widget_icon_color_normal);
                                    showIcon = true;
                                }
                                // この日からイベント終了日までの日数
                                {
                                    final RefTime countTime = new RefTime();
                                    countTime.setFromDateInt(todayJdn);
                                    range = 1;
                                    // Counts days from this cell to endDay inclusive. For example,
                                    // an event ending two days after this cell gets range 3.
                                    while (event.endDay > countTime.toDateInt()) {
                                        range += 1;
                                        countTime.addDays(1);
                                    }
                                }
                                break;
                            default:
                                color = 0;
                                range = 0;
                                showIcon = false;
                                break;
                        }

                        // The alternate icon set is used only for type-1 events when the color
                        // mode is 1 and the calendar is a Google calendar.
                        boolean divideCalendarColorIcon = event.type == 1 && settings.getCalendarColorMode() == 1 && app.isGoogleCalendar(event.id);

                        // 週の残り日数を超える分は切り詰める
                        final int restDays = 7 - columnCount;
                        final boolean overflow = range > restDays;
                        if (overflow) {
                            range = restDays;
                        }
                        final boolean isStartDay = todayJdn == event.startDay;
                        final boolean isEndDay = !overflow && todayJdn == event.endDay;
                        final int iconImageId;
                        // Chooses single, start, finish or middle by whether this cell is the
                        // event's start day, its end day, both or neither.
                        if (!showIcon) {
                            iconImageId = 0;
                        } else if (isStartDay) {
                            if (isEndDay) {
                                iconImageId = divideCalendarColorIcon ? R.drawable.ic_period_single_alt : R.drawable.ic_period_single;
                            } else {
                                iconImageId = divideCalendarColorIcon ? R.drawable.ic_period_start_alt : R.drawable.ic_period_start;
                            }
                        } else if (isEndDay) {
                            iconImageId = divideCalendarColorIcon ? R.drawable.ic_period_finish_alt : R.drawable.ic_period_finish;
                        } else {
                            iconImageId = divideCalendarColorIcon ? R.drawable.ic_period_middle_alt : R.drawable.ic_period_middle;
                        }

                        if (isHeadRow) {
                            String eventTitle = event.title;
                            // タイトルが無い場合.
                            if (TextUtils.isEmpty(eventTitle)) {
                                views.setTextViewText(dayCellEventTextViewIds[columnCount][rowCount], " " + getString(R.string.refills_event_unnamed));
                                int titleColor = textColor;
                                if (0x7F < (titleColor >> 24 & 0xff)) {
                                    titleColor = Integer.MAX_VALUE;
                                }
                                views.setTextColor(dayCellEventTextViewIds[columnCount][rowCount], color & titleColor);
                            } else {
                                // Titled events get a space on each side and use the full text
                                // mask.
                                views.setTextViewText(dayCellEventTextViewIds[columnCount][rowCount], " " + eventTitle + " ");
                                views.setTextColor(dayCellEventTextViewIds[columnCount][rowCount], color & textColor);
                            }
                            views.setViewVisibility(dayCellEventTextViewIds[columnCount][rowCount], View.VISIBLE);
                            // 幅
                            int width = res.getDimensionPixelSize(dayCellWidthIds[range - 1]);

                            // Specifies the wrap width of the event entry if it's wrapping.
                            views.setInt(dayCellEventTextViewIds[columnCount][rowCount], "setWidth", width);
                        }

                        // 範囲を示す画像の設定
                        if (showIcon) {
                            // Icons are drawn in every cell the event covers, not only in the head
                            // cell, so the range is visible day by day.
                            views.setImageViewResource(dayCellEventIconImageViewIds[columnCount][rowCount], iconImageId);
                            views.setViewVisibility(dayCellEventIconImageViewIds[columnCount][rowCount], View.VISIBLE);
                            // 画像の色をイベントの色に合わせる
                            views.setInt(dayCellEventIconImageViewIds[columnCount][rowCount], "setColorFilter", event.color);
                            // 透明度
                            views.setInt(dayCellEventIconImageViewIds[columnCount][rowCount], "setAlpha", textColor >> 24);
                        }
                    }
                    // 行自体
                    final int eventsCount = targetRow.size(); // population of events.
                    // The total is shown only when the day holds more events than visible lines.
                    // For example, six events on a portrait widget with four lines show "6".
                    // Continuing multi-day events count on each day they cover.
                    if (eventRows < eventsCount) {
                        views.setTextViewText(dayCellEventCountTextViewIds[columnCount], String.valueOf(eventsCount));
                        views.setViewVisibility(dayCellEventCountTextViewIds[columnCount], View.VISIBLE);
                        views.setViewVisibility(dayCellEventCountIconImageViewIds[columnCount], View.VISIBLE);

                        // 数が多いことを示す「..」の設定.
                        // 白文字で不透明度を扱う
                        views.setTextColor(dayCellEventCountTextViewIds[columnCount], textColor);
                        views.setInt(dayCellEventCountIconImageViewIds[columnCount], "setAlpha", textColor >> 24);
                    }
                    // Moves to the next day, matching the column that was just drawn.
                    refTimeWeek.addDays(1);
                }

            }

            // Updates the widget.
            AppWidgetManager amw = AppWidgetManager.getInstance(RefillsWidget4x1Service.this);
            // With no valid widget id there is nothing to update. The enable request and the saved
            // date are skipped as well.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Pushes the whole RemoteViews, with everything from onStartCommand and this
                // method, to the widget in one call.
                amw.updateAppWidget(appWidgetId, views); // this

                // ウィジェット更新の有効化を要求する
                Intent i = new Intent(RefillsWidget4x1Service.this, WidgetUpdateService.class);
                // Sends WidgetUpdateService the enable action after each push.
                i.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET_UPDATE_ENABLED");
                startService(i);

                // 更新した(用の)日付はこちらで
                final String lastUpdateYmd = todayTime.formatSlashDate();

                // 更新日付を,後々比較して使用するようにプリファレンスに入れておく
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RefillsWidget4x1Service.this);
                SharedPreferences.Editor ed = sp.edit();
                // Stores the task's copied date in slash format, which is not always the device's
                // current date.
                ed.putString("preferences_widget_last_update_ymd_key", lastUpdateYmd);
                // commit writes synchronously on the main thread and returns whether it succeeded.
                // The result is not checked.
                ed.commit();

            }
        }
    }

    /**
     * ウィジェットに表示するイベント
     */
    public final class EventEntry {
        /**
         * Only type 1 is assigned in this class, while onPostExecute also handles 2.
         */
        public int type; // 1: 予定
        public String title;
        /**
         * Date ints from RefTime.toDateInt, used as keys in the row maps.
         */
        public int startDay;
        /**
         * Inclusive last date. An end exactly at midnight has already been moved back to the
         * previous day.
         */
        public int endDay;
        public boolean allDay;
        public long id; // カレンダーID
        /**
         * An ARGB color. onPostExecute ANDs it with the text mask or uses it as the icon color
         * filter.
         */
        public int color;
    }
}
