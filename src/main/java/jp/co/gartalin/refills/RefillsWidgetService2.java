/*
 * Renders a six-week month grid into a 4x4 home-screen widget and fills it with holidays and
 * calendar events. onStartCommand handles an update action and a delete action. For an update it
 * builds the RemoteViews on the main thread: theme, background, title, weekday header, and day
 * numbers with holiday labels. It then starts an UpdateTask, which queries events in the
 * background, gives each event a display slot on every day it covers, and in onPostExecute draws
 * titles, span icons and overflow counts before pushing the views. The task copies the widget id,
 * views and reference day when it is constructed, but it reads the other service fields
 * (preferences, resources, maxEventsPerDay, eventWidths, textAlphaMask) when it runs. Ids of
 * deleted widgets are recorded in RefillsApplication, so later updates for them stop early.
 */
package jp.co.gartalin.refills;

import app.ui.CalendarHelper;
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
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * 4x4Widget用の更新サービス
 */
public final class RefillsWidgetService2 extends Service
{
	
	/** 曜日ラベルを表示する TextViewの id */
	public final int[] weekdayViewIds = {
								R.id.screener2_text00, R.id.screener2_text01,
								R.id.screener2_text02, R.id.screener2_text03,
								R.id.screener2_text04, R.id.screener2_text05,
								R.id.screener2_text06 };
	/** 日付のラベルを表示する TextViewの id */
	public final int[][] dayNumberViewIds = {
			{ R.id.screener2_day00_text, R.id.screener2_day01_text,
				R.id.screener2_day02_text, R.id.screener2_day03_text,
				R.id.screener2_day04_text, R.id.screener2_day05_text,
				R.id.screener2_day06_text },
			{ R.id.screener2_day10_text, R.id.screener2_day11_text,
				R.id.screener2_day12_text, R.id.screener2_day13_text,
				R.id.screener2_day14_text, R.id.screener2_day15_text,
				R.id.screener2_day16_text },
			{ R.id.screener2_day20_text, R.id.screener2_day21_text,
				R.id.screener2_day22_text, R.id.screener2_day23_text,
				R.id.screener2_day24_text, R.id.screener2_day25_text,
				R.id.screener2_day26_text },
			{ R.id.screener2_day30_text, R.id.screener2_day31_text,
				R.id.screener2_day32_text, R.id.screener2_day33_text,
				R.id.screener2_day34_text, R.id.screener2_day35_text,
				R.id.screener2_day36_text },
			{ R.id.screener2_day40_text, R.id.screener2_day41_text,
				R.id.screener2_day42_text, R.id.screener2_day43_text,
				R.id.screener2_day44_text, R.id.screener2_day45_text,
				R.id.screener2_day46_text },
			{ R.id.screener2_day50_text, R.id.screener2_day51_text,
				R.id.screener2_day52_text, R.id.screener2_day53_text,
				R.id.screener2_day54_text, R.id.screener2_day55_text,
				R.id.screener2_day56_text }
		};
	/** 日付セルの背景を表示する ImageViewの id */
	public final int[][] dayBackgroundViewIds = {
			{ R.id.screener2_day00_image, R.id.screener2_day01_image,
				R.id.screener2_day02_image, R.id.screener2_day03_image,
				R.id.screener2_day04_image, R.id.screener2_day05_image,
				R.id.screener2_day06_image },
			{ R.id.screener2_day10_image, R.id.screener2_day11_image,
				R.id.screener2_day12_image, R.id.screener2_day13_image,
				R.id.screener2_day14_image, R.id.screener2_day15_image,
				R.id.screener2_day16_image },
			{ R.id.screener2_day20_image, R.id.screener2_day21_image,
				R.id.screener2_day22_image, R.id.screener2_day23_image,
				R.id.screener2_day24_image, R.id.screener2_day25_image,
				R.id.screener2_day26_image },
			{ R.id.screener2_day30_image, R.id.screener2_day31_image,
				R.id.screener2_day32_image, R.id.screener2_day33_image,
				R.id.screener2_day34_image, R.id.screener2_day35_image,
				R.id.screener2_day36_image },
			{ R.id.screener2_day40_image, R.id.screener2_day41_image,
				R.id.screener2_day42_image, R.id.screener2_day43_image,
				R.id.screener2_day44_image, R.id.screener2_day45_image,
				R.id.screener2_day46_image },
			{ R.id.screener2_day50_image, R.id.screener2_day51_image,
				R.id.screener2_day52_image, R.id.screener2_day53_image,
				R.id.screener2_day54_image, R.id.screener2_day55_image,
				R.id.screener2_day56_image }
		};
	/** 日付セルの祝日などを表示する TextViewの id */
	public final int[][] dayTextViewIds = {
			{ R.id.screener2_day00_holi, R.id.screener2_day01_holi,
				R.id.screener2_day02_holi, R.id.screener2_day03_holi,
				R.id.screener2_day04_holi, R.id.screener2_day05_holi,
				R.id.screener2_day06_holi },
			{ R.id.screener2_day10_holi, R.id.screener2_day11_holi,
				R.id.screener2_day12_holi, R.id.screener2_day13_holi,
				R.id.screener2_day14_holi, R.id.screener2_day15_holi,
				R.id.screener2_day16_holi },
			{ R.id.screener2_day20_holi, R.id.screener2_day21_holi,
				R.id.screener2_day22_holi, R.id.screener2_day23_holi,
				R.id.screener2_day24_holi, R.id.screener2_day25_holi,
				R.id.screener2_day26_holi },
			{ R.id.screener2_day30_holi, R.id.screener2_day31_holi,
				R.id.screener2_day32_holi, R.id.screener2_day33_holi,
				R.id.screener2_day34_holi, R.id.screener2_day35_holi,
				R.id.screener2_day36_holi },
			{ R.id.screener2_day40_holi, R.id.screener2_day41_holi,
				R.id.screener2_day42_holi, R.id.screener2_day43_holi,
				R.id.screener2_day44_holi, R.id.screener2_day45_holi,
				R.id.screener2_day46_holi },
			{ R.id.screener2_day50_holi, R.id.screener2_day51_holi,
				R.id.screener2_day52_holi, R.id.screener2_day53_holi,
				R.id.screener2_day54_holi, R.id.screener2_day55_holi,
				R.id.screener2_day56_holi }
		};
	/** 日付セルの下部にイベント数を示す TextViewの id */
	public final int[][] eventCountViewIds = {
			{ R.id.screener2_day00_events, R.id.screener2_day01_events,
				R.id.screener2_day02_events, R.id.screener2_day03_events,
				R.id.screener2_day04_events, R.id.screener2_day05_events,
				R.id.screener2_day06_events },
			{ R.id.screener2_day10_events, R.id.screener2_day11_events,
				R.id.screener2_day12_events, R.id.screener2_day13_events,
				R.id.screener2_day14_events, R.id.screener2_day15_events,
				R.id.screener2_day16_events },
			{ R.id.screener2_day20_events, R.id.screener2_day21_events,
				R.id.screener2_day22_events, R.id.screener2_day23_events,
				R.id.screener2_day24_events, R.id.screener2_day25_events,
				R.id.screener2_day26_events },
			{ R.id.screener2_day30_events, R.id.screener2_day31_events,
				R.id.screener2_day32_events, R.id.screener2_day33_events,
				R.id.screener2_day34_events, R.id.screener2_day35_events,
				R.id.screener2_day36_events },
			{ R.id.screener2_day40_events, R.id.screener2_day41_events,
				R.id.screener2_day42_events, R.id.screener2_day43_events,
				R.id.screener2_day44_events, R.id.screener2_day45_events,
				R.id.screener2_day46_events },
			{ R.id.screener2_day50_events, R.id.screener2_day51_events,
				R.id.screener2_day52_events, R.id.screener2_day53_events,
				R.id.screener2_day54_events, R.id.screener2_day55_events,
				R.id.screener2_day56_events }
		};
	/** 日付セルの下部にイベント数を示す ImageViewの id */
	public final int[][] eventCountIconViewIds = {
			{ R.id.screener2_day00_events_icon, R.id.screener2_day01_events_icon,
				R.id.screener2_day02_events_icon, R.id.screener2_day03_events_icon,
				R.id.screener2_day04_events_icon, R.id.screener2_day05_events_icon,
				R.id.screener2_day06_events_icon },
			{ R.id.screener2_day10_events_icon, R.id.screener2_day11_events_icon,
				R.id.screener2_day12_events_icon, R.id.screener2_day13_events_icon,
				R.id.screener2_day14_events_icon, R.id.screener2_day15_events_icon,
				R.id.screener2_day16_events_icon },
			{ R.id.screener2_day20_events_icon, R.id.screener2_day21_events_icon,
				R.id.screener2_day22_events_icon, R.id.screener2_day23_events_icon,
				R.id.screener2_day24_events_icon, R.id.screener2_day25_events_icon,
				R.id.screener2_day26_events_icon },
			{ R.id.screener2_day30_events_icon, R.id.screener2_day31_events_icon,
				R.id.screener2_day32_events_icon, R.id.screener2_day33_events_icon,
				R.id.screener2_day34_events_icon, R.id.screener2_day35_events_icon,
				R.id.screener2_day36_events_icon },
			{ R.id.screener2_day40_events_icon, R.id.screener2_day41_events_icon,
				R.id.screener2_day42_events_icon, R.id.screener2_day43_events_icon,
				R.id.screener2_day44_events_icon, R.id.screener2_day45_events_icon,
				R.id.screener2_day46_events_icon },
			{ R.id.screener2_day50_events_icon, R.id.screener2_day51_events_icon,
				R.id.screener2_day52_events_icon, R.id.screener2_day53_events_icon,
				R.id.screener2_day54_events_icon, R.id.screener2_day55_events_icon,
				R.id.screener2_day56_events_icon }
		};
	/** 日付セルのイベント表示領域に表示する TextViewの id */
	public final int[][][] eventTitleViewIds = {
			
			{ { R.id.screener2_day00_event0, R.id.screener2_day00_event1, R.id.screener2_day00_event2 },
				{ R.id.screener2_day01_event0, R.id.screener2_day01_event1, R.id.screener2_day01_event2 },
				{ R.id.screener2_day02_event0, R.id.screener2_day02_event1, R.id.screener2_day02_event2 },
				{ R.id.screener2_day03_event0, R.id.screener2_day03_event1, R.id.screener2_day03_event2 },
				{ R.id.screener2_day04_event0, R.id.screener2_day04_event1, R.id.screener2_day04_event2 },
				{ R.id.screener2_day05_event0, R.id.screener2_day05_event1, R.id.screener2_day05_event2 },
				{ R.id.screener2_day06_event0, R.id.screener2_day06_event1, R.id.screener2_day06_event2 }
			},
			{ { R.id.screener2_day10_event0, R.id.screener2_day10_event1, R.id.screener2_day10_event2 },
				{ R.id.screener2_day11_event0, R.id.screener2_day11_event1, R.id.screener2_day11_event2 },
				{ R.id.screener2_day12_event0, R.id.screener2_day12_event1, R.id.screener2_day12_event2 },
				{ R.id.screener2_day13_event0, R.id.screener2_day13_event1, R.id.screener2_day13_event2 },
				{ R.id.screener2_day14_event0, R.id.screener2_day14_event1, R.id.screener2_day14_event2 },
				{ R.id.screener2_day15_event0, R.id.screener2_day15_event1, R.id.screener2_day15_event2 },
				{ R.id.screener2_day16_event0, R.id.screener2_day16_event1, R.id.screener2_day16_event2 }
			},
			{ { R.id.screener2_day20_event0, R.id.screener2_day20_event1, R.id.screener2_day20_event2 },
				{ R.id.screener2_day21_event0, R.id.screener2_day21_event1, R.id.screener2_day21_event2 },
				{ R.id.screener2_day22_event0, R.id.screener2_day22_event1, R.id.screener2_day22_event2 },
				{ R.id.screener2_day23_event0, R.id.screener2_day23_event1, R.id.screener2_day23_event2 },
				{ R.id.screener2_day24_event0, R.id.screener2_day24_event1, R.id.screener2_day24_event2 },
				{ R.id.screener2_day25_event0, R.id.screener2_day25_event1, R.id.screener2_day25_event2 },
				{ R.id.screener2_day26_event0, R.id.screener2_day26_event1, R.id.screener2_day26_event2 }
			},
			{ { R.id.screener2_day30_event0, R.id.screener2_day30_event1, R.id.screener2_day30_event2 },
				{ R.id.screener2_day31_event0, R.id.screener2_day31_event1, R.id.screener2_day31_event2 },
				{ R.id.screener2_day32_event0, R.id.screener2_day32_event1, R.id.screener2_day32_event2 },
				{ R.id.screener2_day33_event0, R.id.screener2_day33_event1, R.id.screener2_day33_event2 },
				{ R.id.screener2_day34_event0, R.id.screener2_day34_event1, R.id.screener2_day34_event2 },
				{ R.id.screener2_day35_event0, R.id.screener2_day35_event1, R.id.screener2_day35_event2 },
				{ R.id.screener2_day36_event0, R.id.screener2_day36_event1, R.id.screener2_day36_event2 }
			},
			{ { R.id.screener2_day40_event0, R.id.screener2_day40_event1, R.id.screener2_day40_event2 },
				{ R.id.screener2_day41_event0, R.id.screener2_day41_event1, R.id.screener2_day41_event2 },
				{ R.id.screener2_day42_event0, R.id.screener2_day42_event1, R.id.screener2_day42_event2 },
				{ R.id.screener2_day43_event0, R.id.screener2_day43_event1, R.id.screener2_day43_event2 },
				{ R.id.screener2_day44_event0, R.id.screener2_day44_event1, R.id.screener2_day44_event2 },
				{ R.id.screener2_day45_event0, R.id.screener2_day45_event1, R.id.screener2_day45_event2 },
				{ R.id.screener2_day46_event0, R.id.screener2_day46_event1, R.id.screener2_day46_event2 }
			},
			{ { R.id.screener2_day50_event0, R.id.screener2_day50_event1, R.id.screener2_day50_event2 },
				{ R.id.screener2_day51_event0, R.id.screener2_day51_event1, R.id.screener2_day51_event2 },
				{ R.id.screener2_day52_event0, R.id.screener2_day52_event1, R.id.screener2_day52_event2 },
				{ R.id.screener2_day53_event0, R.id.screener2_day53_event1, R.id.screener2_day53_event2 },
				{ R.id.screener2_day54_event0, R.id.screener2_day54_event1, R.id.screener2_day54_event2 },
				{ R.id.screener2_day55_event0, R.id.screener2_day55_event1, R.id.screener2_day55_event2 },
				{ R.id.screener2_day56_event0, R.id.screener2_day56_event1, R.id.screener2_day56_event2 }
			}
		};
	/** 日付セルのイベント表示領域に表示する ImageViewの id */
	public final int[][][] eventIconViewIds = {
			
			{ { R.id.screener2_day00_icon0, R.id.screener2_day00_icon1, R.id.screener2_day00_icon2 },
				{ R.id.screener2_day01_icon0, R.id.screener2_day01_icon1, R.id.screener2_day01_icon2 },
				{ R.id.screener2_day02_icon0, R.id.screener2_day02_icon1, R.id.screener2_day02_icon2 },
				{ R.id.screener2_day03_icon0, R.id.screener2_day03_icon1, R.id.screener2_day03_icon2 },
				{ R.id.screener2_day04_icon0, R.id.screener2_day04_icon1, R.id.screener2_day04_icon2 },
				{ R.id.screener2_day05_icon0, R.id.screener2_day05_icon1, R.id.screener2_day05_icon2 },
				{ R.id.screener2_day06_icon0, R.id.screener2_day06_icon1, R.id.screener2_day06_icon2 }
			},
			{ { R.id.screener2_day10_icon0, R.id.screener2_day10_icon1, R.id.screener2_day10_icon2 },
				{ R.id.screener2_day11_icon0, R.id.screener2_day11_icon1, R.id.screener2_day11_icon2 },
				{ R.id.screener2_day12_icon0, R.id.screener2_day12_icon1, R.id.screener2_day12_icon2 },
				{ R.id.screener2_day13_icon0, R.id.screener2_day13_icon1, R.id.screener2_day13_icon2 },
				{ R.id.screener2_day14_icon0, R.id.screener2_day14_icon1, R.id.screener2_day14_icon2 },
				{ R.id.screener2_day15_icon0, R.id.screener2_day15_icon1, R.id.screener2_day15_icon2 },
				{ R.id.screener2_day16_icon0, R.id.screener2_day16_icon1, R.id.screener2_day16_icon2 }
			},
			{ { R.id.screener2_day20_icon0, R.id.screener2_day20_icon1, R.id.screener2_day20_icon2 },
				{ R.id.screener2_day21_icon0, R.id.screener2_day21_icon1, R.id.screener2_day21_icon2 },
				{ R.id.screener2_day22_icon0, R.id.screener2_day22_icon1, R.id.screener2_day22_icon2 },
				{ R.id.screener2_day23_icon0, R.id.screener2_day23_icon1, R.id.screener2_day23_icon2 },
				{ R.id.screener2_day24_icon0, R.id.screener2_day24_icon1, R.id.screener2_day24_icon2 },
				{ R.id.screener2_day25_icon0, R.id.screener2_day25_icon1, R.id.screener2_day25_icon2 },
				{ R.id.screener2_day26_icon0, R.id.screener2_day26_icon1, R.id.screener2_day26_icon2 }
			},
			{ { R.id.screener2_day30_icon0, R.id.screener2_day30_icon1, R.id.screener2_day30_icon2 },
				{ R.id.screener2_day31_icon0, R.id.screener2_day31_icon1, R.id.screener2_day31_icon2 },
				{ R.id.screener2_day32_icon0, R.id.screener2_day32_icon1, R.id.screener2_day32_icon2 },
				{ R.id.screener2_day33_icon0, R.id.screener2_day33_icon1, R.id.screener2_day33_icon2 },
				{ R.id.screener2_day34_icon0, R.id.screener2_day34_icon1, R.id.screener2_day34_icon2 },
				{ R.id.screener2_day35_icon0, R.id.screener2_day35_icon1, R.id.screener2_day35_icon2 },
				{ R.id.screener2_day36_icon0, R.id.screener2_day36_icon1, R.id.screener2_day36_icon2 }
			},
			{ { R.id.screener2_day40_icon0, R.id.screener2_day40_icon1, R.id.screener2_day40_icon2 },
				{ R.id.screener2_day41_icon0, R.id.screener2_day41_icon1, R.id.screener2_day41_icon2 },
				{ R.id.screener2_day42_icon0, R.id.screener2_day42_icon1, R.id.screener2_day42_icon2 },
				{ R.id.screener2_day43_icon0, R.id.screener2_day43_icon1, R.id.screener2_day43_icon2 },
				{ R.id.screener2_day44_icon0, R.id.screener2_day44_icon1, R.id.screener2_day44_icon2 },
				{ R.id.screener2_day45_icon0, R.id.screener2_day45_icon1, R.id.screener2_day45_icon2 },
				{ R.id.screener2_day46_icon0, R.id.screener2_day46_icon1, R.id.screener2_day46_icon2 }
			},
			{ { R.id.screener2_day50_icon0, R.id.screener2_day50_icon1, R.id.screener2_day50_icon2 },
				{ R.id.screener2_day51_icon0, R.id.screener2_day51_icon1, R.id.screener2_day51_icon2 },
				{ R.id.screener2_day52_icon0, R.id.screener2_day52_icon1, R.id.screener2_day52_icon2 },
				{ R.id.screener2_day53_icon0, R.id.screener2_day53_icon1, R.id.screener2_day53_icon2 },
				{ R.id.screener2_day54_icon0, R.id.screener2_day54_icon1, R.id.screener2_day54_icon2 },
				{ R.id.screener2_day55_icon0, R.id.screener2_day55_icon1, R.id.screener2_day55_icon2 },
				{ R.id.screener2_day56_icon0, R.id.screener2_day56_icon1, R.id.screener2_day56_icon2 }
			}
		};
	
	/** 基準日 */
	public final RefTime today = new RefTime();
	/** 追加更新するRemoteViews */
	public RemoteViews views = null;
	/** スタートid */
	public int startId;
	/** リソースクラス */
	public Resources resources;
	/** 設定情報の読み込み先 */
	public ThemeLoader settings = null;
	/** 設定値の読み込み先 */
	public AppSettings preferences = null;
	/** アプリケーションのインスタンス */
	public RefillsApplication app = null;
	/** 祝日や国民の祝日設定を保持 */
	public SparseArrayCompat<Holiday> holidays = null;
	/** イベント一覧 */
	public ArrayList<DayEntry> entries = new ArrayList<DayEntry>();
	/** 日付をキーにしたイベント一覧 */
	public TreeMap entriesByDay = null;
	/** 背景画像の不透明度 */
	public int imageAlpha;
	/** 文字のアルファチャンネルマスク */
	public int textAlphaMask;
	/** 表示中の日付 */
	public RefTime calendar;
	/** カラーテーマ */
	public ThemeLoader.MonthDesign colorTheme;
	/** 表示するイベントの最大数 */
	public int maxEventsPerDay;
	/** 予定の表示幅を示すdimen定義(ポートレート時) */
	public final int[] portraitWidthDimens = {
		R.dimen.widget4x4_signal_width1, R.dimen.widget4x4_signal_width2,
		R.dimen.widget4x4_signal_width3, R.dimen.widget4x4_signal_width4,
		R.dimen.widget4x4_signal_width5, R.dimen.widget4x4_signal_width6,
		R.dimen.widget4x4_signal_width7
	};
	/** 予定の表示幅を示すdimen定義(ランドスケープ時) */
	public final int[] landscapeWidthDimens = {
		R.dimen.widget4x4_land_signal_width1, R.dimen.widget4x4_land_signal_width2,
		R.dimen.widget4x4_land_signal_width3, R.dimen.widget4x4_land_signal_width4,
		R.dimen.widget4x4_land_signal_width5, R.dimen.widget4x4_land_signal_width6,
		R.dimen.widget4x4_land_signal_width7
	};
	/** 現在選択中の幅情報(ポートレートかランドスケープのどちらか) */
	public int[] eventWidths;
	/** 背景のビットマップ */
	public Bitmap background = null;
	/** 対象のウィジェットID */
	public int appWidgetId = 0;
	
	/* (非 Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId)
	{
		// The superclass result is discarded; every path below returns START_STICKY after asking
		// to stop with the latest startId.
		super.onStartCommand(intent, flags, startId);
		// IDを保持
		this.startId = startId;
		// 生成できたらViewsを取得してOSに反映させる
		if (intent != null) {
			// The application instance is needed both here and inside UpdateTask, which calls
			// getCalendarColor and isGoogleCalendar on it.
			app = (RefillsApplication)getApplication();
			// A missing extra yields 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, so
			// onPostExecute later skips pushing views for such an intent.
			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			// Only this action builds views; the DELETED action just records the id, and any other
			// action falls through to stopSelf.
			if ("jp.co.gartalin.refills.action.REFILLS_WIDGET4x4_UPDATE".equals(intent.getAction())) {
				// 削除済みのウィジェットは更新しない
				if (RefillsApplication.isDeletedWidgetId(appWidgetId)) {
					// Dropping the bitmap reference here means a later update for a live widget
					// starts without the previous external background.
					if (background != null) {
						background = null;
					}
					// The early return skips the final stopSelf, so it is called here instead.
					stopSelf(this.startId);
					return START_STICKY;
				} else {
					// A fresh RemoteViews is created on each update; the UpdateTask started below
					// takes this same instance and adds its event views to it before the push.
					views = new RemoteViews(getPackageName(), R.layout.refills_widget4x4);
					// プリファレンス情報の読み込み
					preferences = AppSettings.getInstance(this);
					// リソースを確保
					resources = getResources();
					// プリファレンスの現在値(int)を不透明度に変換する(進捗:0-100 -> 不透明度:255-0)
					imageAlpha     = (int)((100 - preferences.getWidgetBackgroundTransparency()) * 0.01 * 255);
					// Mask with the opaque alpha in its top byte and all color bits set, so ANDing
					// a color with it caps that color's alpha. Example: text transparency 20 gives
					// (100-20)*0.01*255 = 204, so the mask is 0xCCFFFFFF. The background alpha
					// above uses the same formula: 20 gives 204.
					textAlphaMask  = (((int)((100 - preferences.getWidgetTextTransparency()) * 0.01 * 255) << 24) | 0x00FFFFFF);
					// 基準日の取得
					calendar = new RefTime();
					// This event time becomes the reference day; the grid is laid out around the
					// week that contains it, and it is also copied into today further down.
					calendar.setMillis(CalendarHelper.getEventTime(intent));
					// The week start must be set before moveToWeekStart is called on this object
					// further down, otherwise the grid's first column would not match the header
					// loop.
					calendar.setWeekStart(preferences.getWeekStartDay());
					// プリセットのカタログID
					int catalogId = preferences.getSelectedCatalogId(getApplicationContext());
					// カラーカタログのパッケージ名を取得
					String packageName = preferences.getSelectedCatalogPackage(getApplicationContext());
					// 設定をクリアする
					settings = new ThemeLoader();
					// Preset catalogs load their design XML from this app's own resources; any
					// other id is treated as an installed external catalog package.
					if (AppSettings.isValidPresetIndex(catalogId)) {
						// プリセットの場合の設定
						AppSettings.PresetCatalog preset = AppSettings.getPresetCatalog(catalogId);
						settings.loadDesigns(this, preset.catalogXmlResId);
					} else {
						// 外部アプリ内部のxmlリソースを読み込む設定
						try {
							// CONTEXT_IGNORE_SECURITY lets the other package's resources be read;
							// its design XML is looked up by the fixed name "settings" of type
							// xml.
							Context pkgCtx = createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
							int resId = pkgCtx.getResources().getIdentifier("settings", "xml", packageName);
							settings.loadDesigns(pkgCtx, resId);
						} catch (PackageManager.NameNotFoundException e) {
							// If the package is not installed, the first preset is loaded, so
							// settings always holds a loaded design when this block ends.
							e.printStackTrace();
							// プリセットにフォールバック
							AppSettings.PresetCatalog preset = AppSettings.getPresetCatalog(0);
							settings.loadDesigns(this, preset.catalogXmlResId);
						}
					}
					// colorTheme is read here and again in onPostExecute; it must be set before
					// any of the color calls below.
					colorTheme = settings.monthDesign;
					// ランドスケープかポートレートか判別
					if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						// ランドスケープの場合は２つのみ表示
						maxEventsPerDay = 2;
						// ランドスケープ向けの幅情報を適用
						eventWidths = landscapeWidthDimens;
					} else {
						// ポートレートの場合は３つまで表示
						maxEventsPerDay = 3;
						// ポートレート向けの幅情報を適用
						eventWidths = portraitWidthDimens;
					}
					// 祝日取得
					holidays = app.getHolidays();
					// The return value of this call is not used.
					preferences.getCurrentCatalog();
					// 前回の背景ビットマップを解放する
					if (background != null) {
						background = null;
					}
					// The background branch re-reads the catalog id and package with this service
					// as the context, and decides in-app versus external from these values.
					int catalogIdInPref = preferences.getSelectedCatalogId(this);
					String pkgNameInPref = preferences.getSelectedCatalogPackage(this);
					// 背景の画像を取得
					int imageresId = settings.widget4x4;
					boolean isInApp = AppSettings.isValidPresetIndex(catalogIdInPref);
					// A background id of 0 means the design names no widget image, so the bundled
					// default is shown.
					if (imageresId == 0) {
						// 指定されていなかったらデフォルト値
						views.setImageViewResource(R.id.screener2_background, R.drawable.refills_widget4x4_bg);
					} else if (isInApp) {
						// アプリ内の場合はそのままのリソースIDで作る
						views.setImageViewResource(R.id.screener2_background, imageresId);
					} else {
						// An external drawable id only has meaning inside its own package, so it
						// is loaded through that package's context and sent to RemoteViews as a
						// bitmap.
						Drawable dr;
						try {
							Context pkgCtx = createPackageContext(pkgNameInPref, Context.CONTEXT_IGNORE_SECURITY);
							dr = pkgCtx.getResources().getDrawable(imageresId);
						} catch (PackageManager.NameNotFoundException e) {
							// When the catalog package is missing, the bundled default drawable is
							// used instead.
							e.printStackTrace();
							dr = getResources().getDrawable(R.drawable.refills_widget4x4_bg);
						}
						// Only a BitmapDrawable supplies a bitmap; for any other drawable type
						// background stays null, because it was cleared above, and null is what
						// gets set.
						if (dr instanceof BitmapDrawable) {
							background = ((BitmapDrawable)dr).getBitmap();
						}
						views.setImageViewBitmap(R.id.screener2_background, background);
					}
					// The alpha computed from the background transparency setting applies to the
					// whole background image, whichever branch above supplied it.
					views.setInt(R.id.screener2_background, "setAlpha", imageAlpha);
					// タイトル設定
					views.setTextViewText(R.id.screener2_text, calendar.getMonthString());
					views.setTextColor(R.id.screener2_text, colorTheme.month.color & textAlphaMask);
					// calendar.time.month is used as an index into monthNameStrings, so the theme
					// needs an entry for every month index RefTime produces.
					views.setTextViewText(R.id.screener2_year_text, colorTheme.monthNameStrings[calendar.time.month]);
					views.setTextColor(R.id.screener2_year_text, colorTheme.monthName.color & textAlphaMask);
					// The year TextView shows the calendar formatted with the theme's year
					// pattern; each title part gets its theme color masked by the text alpha.
					views.setTextViewText(R.id.screener2_month_text, calendar.formatPattern(colorTheme.year.format));
					views.setTextColor(R.id.screener2_month_text, colorTheme.year.color & textAlphaMask);
					// 曜日表示を更新する
					int weekStartDay = preferences.getWeekStartDay();
					for (int xi = 0; xi < 7; xi++) {
						// Maps a header column to a weekday, 0 being Sunday. Example: with a week
						// start of 1, column 0 gives 1 and column 6 gives (1+6)%7 = 0, so the last
						// column shows Sunday.
						int xw = (weekStartDay + xi) % 7;
						// 曜日テキストを設定する
						views.setTextViewText(weekdayViewIds[xi], colorTheme.weekdayStrings[xw]);
						// 曜日別の色を設定する
						int weekdayColor = colorTheme.weekdays[xi].color;
						switch (xw) {
						case 0:      weekdayColor = colorTheme.sunColor; break; // 日曜日
						case 6:      weekdayColor = colorTheme.satColor; break; // 土曜日
						}
						views.setTextColor(weekdayViewIds[xi], weekdayColor & textAlphaMask);
					}
					// 日付のセルを更新する
					RefTime targetDay = calendar;
					RefTime todayTime = today;
					// The reference day is saved into the shared today field before targetDay is
					// moved to the week start; both the same-month test and the today highlight
					// below depend on it, and UpdateTask copies it too.
					todayTime.copyFrom(targetDay);
					targetDay.moveToWeekStart();
					// 祝日などの表示設定を取得
					RefillsApplication appic = (RefillsApplication)getApplication();
					// When the application's day-label flag is set, the app's label replaces the
					// plain holiday title in every cell, including cells with no holiday.
					boolean showHolidayLabel = appic.showDayLabel;
					// 日付セルを更新
					for (int ki = 0; ki < 6; ki++) {
						for (int kj = 0; kj < 7; kj++) {
							// 対応する日付を取得
							int julianDay = targetDay.getJulianDay();
							int weekDay   = targetDay.time.weekDay;
							// カラーテーマを反映する
							int dayColor = colorTheme.day.color;
							switch (weekDay) {
							case 0: dayColor = colorTheme.sunColor; break; // 日曜日
							case 6: dayColor = colorTheme.satColor; break; // 土曜日
							}
							// 祝日ならメッセージを取得
							Holiday holiday = holidays.get(julianDay, null);
							String fringeTitle;
							if (holiday != null) {
								// 定休日設定の場合は別カラーを適用
								if (holiday.busy == 0) {
									dayColor = colorTheme.holiday.color;
								}
								// 祝日の文字を設定
								views.setTextViewText(dayTextViewIds[ki][kj], holiday.title);
								// 祝日のTextViewを表示する
								views.setViewVisibility(dayTextViewIds[ki][kj], View.VISIBLE);
								fringeTitle = holiday.title;
							} else {
								// 祝日の文字を設定
								views.setTextViewText(dayTextViewIds[ki][kj], "");
								// 祝日のTextViewを消す
								views.setViewVisibility(dayTextViewIds[ki][kj], View.INVISIBLE);
								// The empty title is passed to getDayLabel below, so a day label
								// can still appear on a day without a holiday.
								fringeTitle = "";
							}
							// 表示設定が有効ならアプリから取得した日付ラベルを表示する
							if (showHolidayLabel) {
								views.setTextViewText(dayTextViewIds[ki][kj], appic.getDayLabel(julianDay, fringeTitle));
								views.setViewVisibility(dayTextViewIds[ki][kj], View.VISIBLE);
							}
							// 色を設定(指定月以外はテーマの透明度を適用)
							int textColor = (targetDay.time.month != todayTime.time.month) ?
									((85 < (textAlphaMask >> 24 & 0xff)) ? 0x55FFFFFF : textAlphaMask) & dayColor
									: dayColor & textAlphaMask;
							views.setTextViewText(dayNumberViewIds[ki][kj], targetDay.getDayString());
							views.setTextColor(dayNumberViewIds[ki][kj], textColor);
							views.setTextColor(dayTextViewIds[ki][kj], textColor);
							// 基準日のセルには背景色を付ける
							if (targetDay.isSameDay(todayTime)) {
								// Today's cell gets a black tint whose alpha is the smaller of
								// 0x33 (51) and the background alpha. Example: imageAlpha 30 gives
								// 0x1E000000, while imageAlpha 204 gives 0x33000000.
								int todayBackground = (51 < imageAlpha) ? 0x33000000 : imageAlpha << 24;
								views.setInt(dayBackgroundViewIds[ki][kj], "setBackgroundColor", todayBackground);
							} else {
								// Every other cell is cleared explicitly, because a cell marked
								// earlier as today may be a different date in this update.
								views.setInt(dayBackgroundViewIds[ki][kj], "setBackgroundColor", 0x00000000);
							}
							targetDay.addDays(1);
						}
					}
					// 非同期で予定を取得、表示を反映する
					new UpdateTask().execute(new String[] {});
					// クリックでアプリを起動させるようにする
					Intent i = new Intent(this, Refills.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The widget id is used as the request code, so each widget gets its own
					// PendingIntent; FLAG_UPDATE_CURRENT refreshes one that already exists for
					// that id.
					PendingIntent pi = PendingIntent.getActivity(this, appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
					views.setOnClickPendingIntent(R.id.screener2_layout, pi);
				}
			} else if ("jp.co.gartalin.refills.action.REFILLS_WIDGET4x4_DELETED".equals(intent.getAction())) {
				// ウィジェット削除時の処理
				RefillsApplication.addDeletedWidgetId(appWidgetId);
			}
		}
		// サービスを止める
		stopSelf(this.startId);

		return START_STICKY;
	}
	
	/* (非 Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public final IBinder onBind(Intent intent)
	{
		// The service is used only through startService, so binding returns no interface.
		return null;
	}
	
	/**
	 * 実行する非同期タスク
	 * doInBackgroundではCalendar情報の取得をバックグラウンドで行う。
	 * onPostExecuteではタスク終了後のUIへの反映などを行う。
	 */
	public final class UpdateTask extends AsyncTask<String, Long, Integer> {
		/** このタスクの対象ウィジェットID */
		private final int appWidgetId = RefillsWidgetService2.this.appWidgetId;
		/** このタスクで更新するRemoteViews */
		private final RemoteViews views = RefillsWidgetService2.this.views;
		/** このタスクの基準日 */
		private final RefTime today = new RefTime();
		/** このタスクのイベント一覧 */
		private ArrayList<DayEntry> entries = new ArrayList<DayEntry>();
		/** このタスクの日付をキーにしたイベント一覧 */
		private TreeMap entriesByDay = null;
		{
			// The reference day is copied at construction, so a later onStartCommand that
			// overwrites the service's today field does not change which grid this task fills.
			today.copyFrom(RefillsWidgetService2.this.today);
		}
		/* (非 Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		public final void onPreExecute()
		{
			// Nothing...
		}
		/* (非 Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		public final Integer doInBackground(String... arg0)
		{
			// Result 2 means nothing was drawn (no permission, or the query returned null);
			// onPostExecute then pushes the views with only the grid from onStartCommand.
			int resultCode = 2;
			if (PermissionChecker.hasRequiredPermissions(getApplicationContext())) {
				// 該当期間を取得
				RefTime baseTime = new RefTime();
				int weekStart = preferences.getWeekStartDay();
				// The query range starts from the week start of a time built from today's
				// year-month value; the end is 41 days later at 23:59:59, which covers 42 cells.
				baseTime.setFromYearMonthInt(today.toYearMonthInt());
				baseTime.setWeekStart(weekStart);
				baseTime.moveToWeekStart();
				long firstTime = baseTime.toMillis();
				RefTime endTime = new RefTime();
				endTime.copyFrom(baseTime);
				endTime.setTimeOfDay(23, 59, 59);
				endTime.setWeekStart(weekStart);
				endTime.addDays((6 * 7) - 1);
				long lastTime  = endTime.toMillis();
				// 今日含めて。境界をまたいでも取得出来るようにしておく
				firstTime -= DateUtils.DAY_IN_MILLIS;
				lastTime  += DateUtils.DAY_IN_MILLIS;
				// カレンダーのIDを取得
				ArrayList<Long> calQueryIds = preferences.getCheckedCalendarIds();
				// イベント取得に使うクラスを取得
				CalendarEventController cec = CalendarEventController.getInstance(RefillsWidgetService2.this);
				// 検索期間を有効範囲に収めて予定を検索する
				long queryStart = (0L <= firstTime) ? firstTime : 0L;
				long queryEnd = (lastTime <= ColorTimeUtils.endOfDayMillis) ? lastTime : ColorTimeUtils.endOfDayMillis;
				Iterator<EventContent> query = cec.searchEvents(queryStart, queryEnd, calQueryIds);
				// UI反映待ちの描画イベントリストを作成・更新をクリアする
				if (entries == null) {
					entries = new ArrayList<DayEntry>();
				} else {
					entries.clear();
				}
				Context context = getApplicationContext();
				String displayTimeZone = AppSettings.getInstance(context).getTimeZoneName(context);
				if (query != null) {
					while (query.hasNext()) {
						EventContent schedule = query.next();
						// The color defaults to the event's calendar color; when displayName is
						// not empty, it is replaced by eventColor passed through
						// ColorTimeUtils.limitChannelSum with a limit of 300.
						int scheduleColor = app.getCalendarColor(schedule.calendarId);
						if (!TextUtils.isEmpty(schedule.displayName)) {
							scheduleColor = ColorTimeUtils.limitChannelSum(schedule.eventColor, 300);
						}
						// 情報をコピーしてエントリーを生成
						DayEntry entry = new DayEntry();
						// Every calendar row becomes kind 1; onPostExecute chooses colors and
						// icons from this kind.
						entry.startDay = -1;
						entry.endDay   = -1;
						entry.kind      = 1;
						entry.title     = schedule.title;
						entry.allDay    = schedule.allDay;
						// The calendar id is stored in eventId; onPostExecute passes it to
						// app.isGoogleCalendar to choose the j icon set.
						entry.eventId   = schedule.calendarId;
						entry.color = scheduleColor;
						RefTime time = new RefTime();
						// 終日かどうかでタイムゾーンをUTC/表示用で切り替え
						if (schedule.allDay) {
							// All-day events are read in UTC so their dates do not shift with the
							// display time zone; timed events use the zone from the settings.
							time.setTimezone("UTC");
						} else {
							time.setTimezone(displayTimeZone);
						}
						// Starts day
						time.setMillis(schedule.start);
						// startDay and endDay are date ints from toDateInt; the slot map below and
						// onPostExecute compare them with each cell's date int.
						entry.startDay = time.toDateInt();
						time.toTimeInt();
						// Ends day
						time.setMillis(schedule.end);
						entry.endDay = time.toDateInt();
						// The end time is exclusive. Example: a two-day all-day event ends at
						// 00:00 on the third day, so stepping back 1 ms makes endDay the second
						// day.
						if (time.toTimeInt() == 0) {
							// 0時ちょうどに終わる場合は1ミリ秒戻して前日までとする
							time.setMillis(schedule.end - 1);
							entry.endDay = time.toDateInt();
						}
						// エントリーに追加
						entries.add(entry);
					}
					// 日付ごとに表示段をキーにしたマップを作成する
					if (entriesByDay == null) {
						entriesByDay = new TreeMap<>();
					} else {
						entriesByDay.clear();
					}
					// Entries are placed in query order; on its start day each one takes the
					// lowest free slot. Example: A covers days 10 to 12 in slot 0, so B starting
					// on day 11 finds 0 taken and gets slot 1.
					for (DayEntry entry : entries) {
						int slot = 0;
						Map<Integer, DayEntry> daySlots;
						if (entriesByDay.containsKey(entry.startDay)) {
							daySlots = (Map<Integer, DayEntry>)entriesByDay.get(entry.startDay);
						} else {
							daySlots = new TreeMap<Integer, DayEntry>();
							entriesByDay.put(entry.startDay, daySlots);
						}
						// 開始日で空いている段を探す
						while (daySlots.containsKey(slot)) {
							slot++;
						}
						daySlots.put(slot, entry);
						// 複数日にまたがる場合は終了日まで同じ段に登録する
						if (entry.startDay < entry.endDay) {
							RefTime dayTime = new RefTime();
							dayTime.setFromDateInt(entry.startDay);
							// The loop advances first and stops once the current date int equals
							// endDay, so it runs only when startDay < endDay, as checked above.
							do {
								dayTime.addDays(1);
								int day = dayTime.toDateInt();
								Map<Integer, DayEntry> nextSlots;
								if (entriesByDay.containsKey(day)) {
									nextSlots = (Map<Integer, DayEntry>)entriesByDay.get(day);
								} else {
									nextSlots = new TreeMap<Integer, DayEntry>();
									entriesByDay.put(day, nextSlots);
								}
								nextSlots.put(slot, entry);
							} while (dayTime.toDateInt() != entry.endDay);
						}
					}
					// クエリは成功したとみなす
					resultCode = 0;
				} else {
					// ウィジェットの再更新を依頼する
					Intent intent = new Intent(RefillsWidgetService2.this, WidgetUpdateService.class);
					intent.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET4x4_UPDATE");
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					Uri data = Uri.withAppendedPath(Uri.parse("refills_widget://widget/id/"), String.valueOf(appWidgetId));
					intent.setData(data);
					startService(intent);
				}
			}
			return resultCode;
		}
	
		/* (非 Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		public final void onPostExecute(Integer resultCode)
		{
			// When resultCode is not 0, the event drawing is skipped, but the views from
			// onStartCommand are still pushed below.
			if (resultCode == 0) {
				RefTime targetDay = new RefTime();
				targetDay.copyFrom(today);
				// The grid starts from the week that contains the copied reference day, the same
				// start onStartCommand used for the day numbers.
				targetDay.moveToWeekStart();
				// 全部のイベントビューを消す
				for (int di = 0; di < 6; di++) {
					for (int dj = 0; dj < 7; dj++) {
						for (int dk = 0; dk < maxEventsPerDay; dk++) {
							views.setViewVisibility(eventTitleViewIds[di][dj][dk], View.INVISIBLE);
							views.setViewVisibility(eventIconViewIds[di][dj][dk], View.INVISIBLE);
						}
						views.setViewVisibility(eventCountViewIds[di][dj], View.INVISIBLE);
						views.setViewVisibility(eventCountIconViewIds[di][dj], View.INVISIBLE);
					}
				}
				// 内容のみを更新していく
				for (int ri = 0; ri < 6; ri++) {
					for (int rj = 0; rj < 7; rj++) {
						// イベントがあった場合にリストを取得
						int targetDayInt = targetDay.toDateInt();
						TreeMap<Integer, DayEntry> dayEvents = null;
						// Days with no events get an empty map, so the slot loop draws nothing for
						// them and the count is 0.
						if (entriesByDay.containsKey(targetDayInt)) {
							dayEvents = (TreeMap<Integer, DayEntry>)entriesByDay.get(targetDayInt);
						} else {
							dayEvents = new TreeMap<Integer, DayEntry>();
						}
						// イベントを表示する
						for (int ck = 0; ck < maxEventsPerDay; ck++) {
							if (dayEvents.containsKey(ck)) {
								DayEntry schedule = dayEvents.get(ck);
								// 週の始まり以外は前日の延長とみなすが、開始日の場合は差し替え
								boolean extendDay = ((rj != 0) && targetDayInt != schedule.startDay);
								// エントリーの値を取得
								int flags = schedule.kind;
								int startDay = schedule.startDay;
								int endDay = schedule.endDay;
								int scheduleColor = schedule.color;
								// 各種設定の初期化
								int newEventIndex = 0;
								boolean showIcon = false;
								int scheduleColorFilter = 0;
								// 種別ごとの表示設定
								switch (flags) {
								// Kind 2 uses the entry's own color with a width of one cell and
								// no icon.
								case 2:
									scheduleColorFilter = scheduleColor;
									newEventIndex = 1;
									break;
								case 1:
									// All-day and multi-day kind 1 entries get the fixed getusa
									// color for the title and a span icon; single-day timed
									// entries use the entry color and no icon.
									if (schedule.allDay) {
										// 終日の予定は控えめな色でアイコン付き
										scheduleColorFilter = resources.getColor(R.color.appwidget_text_getusa);
										showIcon = true;
									} else if (startDay < endDay) {
										scheduleColorFilter = resources.getColor(R.color.appwidget_text_getusa);
										showIcon = true;
									} else {
										scheduleColorFilter = scheduleColor;
									}
									// 表示日から終了日までの日数を数えておく
									RefTime filterTime = new RefTime();
									// Counts the cells from this day through endDay. Example: a
									// cell on day 10 with endDay 12 gives 1, then 2 at 10, then 3
									// at 11, and stops at 12, so the span covers 3 cells.
									filterTime.setFromDateInt(targetDayInt);
									newEventIndex = 1;
									while (endDay > filterTime.toDateInt()) {
										newEventIndex++;
										filterTime.addDays(1);
									}
									break;
								}
								// この週の残りのセル数
								int currentWeekMaxWidth = 7 - rj;
								// Icon
								int eventIconId = 0;
								// 時刻書式と予定のカレンダーに応じて別のアイコンを使う
								boolean autoSkipLeft = false;
								// A second icon set marked j is used only for kind 1 entries from
								// marked calendars when the calendar colour mode is 1.
								if (schedule.kind == 1) {
									// The j icon set is used only when the calendar color mode is
									// 1 and app.isGoogleCalendar returns true for the entry's
									// calendar id.
									if (preferences.getCalendarColorMode() == 1) {
										if (app.isGoogleCalendar(schedule.eventId)) {
											autoSkipLeft = true;
										}
									}
								}
								if (newEventIndex <= currentWeekMaxWidth) {
									// 収まるとき
									if (showIcon) {
										// When the span fits in the row: starting and ending here
										// uses left3, starting only uses left2, ending only uses
										// right3, and a middle day uses left1.
										if (targetDayInt == startDay) {
											if (targetDayInt == endDay) {
												if (autoSkipLeft) {
													eventIconId = R.drawable.screener2_arrow_center_left3j;
												} else {
													eventIconId = R.drawable.screener2_arrow_center_left3;
												}
											} else {
												if (autoSkipLeft) {
													eventIconId = R.drawable.screener2_arrow_center_left2j;
												} else {
													eventIconId = R.drawable.screener2_arrow_center_left2;
												}
											}
										} else if (targetDayInt == endDay) {
											if (autoSkipLeft) {
												eventIconId = R.drawable.screener2_arrow_center_right3j;
											} else {
												eventIconId = R.drawable.screener2_arrow_center_right3;
											}
										} else {
											if (autoSkipLeft) {
												eventIconId = R.drawable.screener2_arrow_center_left1j;
											} else {
												eventIconId = R.drawable.screener2_arrow_center_left1;
											}
										}
									}
								} else {
									if (showIcon) {
										// When the span overflows the row: the start day uses
										// left2, and any other day uses left1, because the end
										// falls in a later row.
										if (targetDayInt == startDay) {
											// 画面右端を超える場合
											if (autoSkipLeft) {
												eventIconId = R.drawable.screener2_arrow_center_left2j;
											} else {
												eventIconId = R.drawable.screener2_arrow_center_left2;
											}
										} else {
											// 画面左端を超える場合
											if (autoSkipLeft) {
												eventIconId = R.drawable.screener2_arrow_center_left1j;
											} else {
												eventIconId = R.drawable.screener2_arrow_center_left1;
											}
										}
									}
									// Capping the count keeps the title width inside this row and
									// the eventWidths index in range.
									newEventIndex = currentWeekMaxWidth;
								}
								// 前日からの継続表示でなければタイトルを表示する
								if (!extendDay) {
									String eventTitle = schedule.title;
									if (TextUtils.isEmpty(eventTitle)) {
										views.setTextViewText(eventTitleViewIds[ri][rj][ck], " " + getString(R.string.event_no_name));
										// タイトルなしのString定義のみとし半透明設定＋タイトルなしの色に変更する
										int eventNoNameColor = (127 < (textAlphaMask >> 24 & 0xff)) ? 0x7FFFFFFF : textAlphaMask;
										views.setTextColor(eventTitleViewIds[ri][rj][ck], eventNoNameColor & scheduleColorFilter);
									} else {
										// The title is padded with a space on each side.
										views.setTextViewText(eventTitleViewIds[ri][rj][ck], " "+ eventTitle + " ");
										// 色を適用する
										views.setTextColor(eventTitleViewIds[ri][rj][ck], textAlphaMask & scheduleColorFilter);
									}
									views.setViewVisibility(eventTitleViewIds[ri][rj][ck], View.VISIBLE);
									// 予定幅を設定する
									int widthPixel = resources.getDimensionPixelSize(eventWidths[newEventIndex - 1]);
									views.setInt(eventTitleViewIds[ri][rj][ck], "setWidth", widthPixel);
								}
								if (showIcon) {
									views.setImageViewResource(eventIconViewIds[ri][rj][ck], eventIconId);
									views.setViewVisibility(eventIconViewIds[ri][rj][ck], View.VISIBLE);
									// 予定の色を適用する
									views.setInt(eventIconViewIds[ri][rj][ck], "setColorFilter", scheduleColor);
									// アイコンの不透明度を設定
									views.setInt(eventIconViewIds[ri][rj][ck], "setAlpha", textAlphaMask >> 24);
								}
							}
						}
						// 表示しきれない場合は表示しきれない件数を表示する
						int allEvents = dayEvents.size();
						if (maxEventsPerDay < allEvents) {
							views.setTextViewText(eventCountViewIds[ri][rj], String.valueOf(allEvents));
							views.setViewVisibility(eventCountViewIds[ri][rj], View.VISIBLE);
							views.setViewVisibility(eventCountIconViewIds[ri][rj], View.VISIBLE);
							views.setTextColor(eventCountViewIds[ri][rj], textAlphaMask);
							// アイコンの不透明度を設定
							views.setInt(eventCountIconViewIds[ri][rj], "setAlpha", textAlphaMask >> 24);
						}
						// 次の日に進める
						targetDay.addDays(1);
					}
				}
			}
			// ウィジェットを更新する
			AppWidgetManager awm = AppWidgetManager.getInstance(RefillsWidgetService2.this);
			// Views are pushed only for a valid id; an intent without the widget id extra left
			// appWidgetId at 0 and nothing is pushed.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				awm.updateAppWidget(appWidgetId, views);
				// 更新サービスを起動する
				Intent intent = new Intent(RefillsWidgetService2.this, WidgetUpdateService.class);
				// After each push, WidgetUpdateService is started with the ENABLED action.
				intent.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET_UPDATE_ENABLED");
				startService(intent);
				// 最終更新日をセットする
				String todayymd = today.formatSlashDate();
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RefillsWidgetService2.this).edit();
				editor.putString("preferences_widget_last_update_ymd_key", todayymd);
				editor.commit();
			}
		}
	}
	
	/**
	 * 表示用のイベントエントリの保持用
	 */
	public final class DayEntry {
		/**
		 * Event title; an empty value is drawn as the no-name string.
		 */
		public String title;
		public boolean allDay;
		/**
		 * Holds the calendar id copied from the query row, not an event id.
		 */
		public long eventId;
		public int color;
		/**
		 * Display kind: 1 for calendar events, 2 for entries drawn with their own color and no
		 * icon.
		 */
		public int kind;
		/**
		 * Date int of the first day shown; endDay is the date int of the last day, already stepped
		 * back when the event ends at midnight.
		 */
		public int startDay;
		public int endDay;
	}
}
