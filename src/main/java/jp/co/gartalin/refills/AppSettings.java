/*
 * Keeps the app's settings behind one lazily created instance. The instance reads and writes the
 * default SharedPreferences through the Context captured on the first getInstance call, plus a
 * separate catalog preferences file and a private serialized file of image folders. Most choices
 * are stored as decimal strings, so getters parse them, accept only a fixed range and fall back to
 * a default on missing or bad input; several then turn the index into a size offset, hour, minute
 * count or screen class. Calendar lookups query the calendars provider through
 * CalendarEventController and normalize each color before returning CalendarInfo objects.
 * getCatalogs merges twelve built-in themes with themes shipped by other installed packages and
 * realigns the stored catalog key; setCatalogKey raises bits in flags that clearFlagBit later
 * tests and clears, and getInstance must run first because most instance methods read context.
 */
package jp.co.gartalin.refills;

import app.ui.CalendarContent;
import app.ui.CalendarHelper;
import app.support.PermissionChecker;

import jp.co.gartalin.refills.calendar.DayActivity;
import jp.co.gartalin.refills.calendar.MonthActivity;
import jp.co.gartalin.refills.calendar.WeekActivity;
import jp.co.gartalin.refills.task.TaskListActivity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public final class AppSettings {
    /**
     * Immutable triple of resource ids for one preset theme: its name string, its theme XML and
     * its thumbnail drawable. presetCatalogs holds the twelve instances, indexed 0 to 11.
     */
    public static final class PresetCatalog {
        public final int catalogNameResId;
        public final int catalogXmlResId;
        public final int thumbnailResId;

        public PresetCatalog(int catalogName, int catalogXml, int thumbnailRes) {
            this.catalogNameResId = catalogName;
            this.catalogXmlResId = catalogXml;
            this.thumbnailResId = thumbnailRes;
        }

        @Override
        public final String toString() {
            // Lists the three resource ids as numbers only, so the output is useful for logging
            // but does not show resolved names.
            return new StringBuilder("PresetRefillsCatalog [catalogNameResId=").append(this.catalogNameResId)
                    .append(", catalogXmlResId=").append(this.catalogXmlResId)
                    .append(", thumbnailResId=").append(this.thumbnailResId).append("]").toString();
        }
    }

    /**
     * Mutable holder filled field by field by getCalendars from one provider row. calendarName
     * receives the provider's display name, not its internal name column, and the color has
     * already been made opaque and darkened.
     */
    public static final class CalendarInfo {
        public long calendarId;
        public String calendarName;
        public int calendarColor;
        public int accessLevel;
        public String ownerAccount;
        public String syncAccount;
        public String syncAccountType;

        @Override
        public final String toString() {
            return new StringBuilder("CalendarContent [mCalendarId=").append(calendarId).append(", mCalendarName=").append(calendarName).append(", mCalendarColor=").append(calendarColor).append(", mAccessLevel=").append(accessLevel).append(", mOwnerAccount=").append(ownerAccount).append(", mSyncAccount=").append(syncAccount).append(", mSyncAccountType=").append(syncAccountType).append("]").toString();
        }
    }

    /**
     * Non-static inner class, so each CatalogInfo is bound to an AppSettings instance; getCatalogs
     * creates all of them. Built-in entries carry only resource ids and leave packageName and
     * every image path null. Entries from installed packages use default resource ids and set the
     * five image paths under that package's files directory.
     */
    public final class CatalogInfo {
        public String catalogNameJa;
        public String packageName;
        public String catalogName;
        public int iconResId;
        public int backgroundResId;
        public int lightResId;
        public int thumbnailResId;
        public int previewResId;
        public String dayImagePath;
        public String weekImagePath;
        public String monthImagePath;
        public String taskImagePath;
        public String thumbnailImagePath;

        /**
         * The catalogKey argument is not stored; the key exists only as the map key in
         * getCatalogs. The next-to-last argument goes to thumbnailResId and the last to
         * previewResId, and packageName, catalogNameJa and all image paths start out null.
         */
        public CatalogInfo(int catalogKey, int iconResId, int bgResId, int lightResId, String name, int thumbnailResId, int previewResId) {
            this.catalogNameJa = null;
            this.packageName = null;
            this.catalogName = name;
            this.iconResId = iconResId;
            this.backgroundResId = bgResId;
            this.lightResId = lightResId;
            this.thumbnailResId = thumbnailResId;
            this.previewResId = previewResId;
            this.dayImagePath = null;
            this.weekImagePath = null;
            this.monthImagePath = null;
            this.taskImagePath = null;
            this.thumbnailImagePath = null;
        }

        /**
         * Leaves every int field at 0 and every String at null; getCatalogs assigns the fields one
         * by one after construction.
         */
        public CatalogInfo() {
        }
    }

    /**
     * Defaults are kept as decimal strings because the matching preferences are stored as strings
     * and parsed with Integer.parseInt. "3" is the neutral text-size offset index, "6" the default
     * visible-hours count and "8" the default rows per page.
     */
    public static final String defaultFlag = String.valueOf(0);
    public static final String defaultOffsetIndex = String.valueOf(3);
    public static final String defaultLimit = String.valueOf(6);
    public static final String defaultLevel = String.valueOf(8);
    public static final String defaultMode = String.valueOf(1);
    public static final String defaultStyle = String.valueOf(1);
    /**
     * These eight defaults are assigned in the static block below rather than inline, and each is
     * passed as the fallback to getString by one of the range-checked getters.
     */
    public static final String defaultState;
    public static final String defaultSelection;
    public static final String defaultDuration;
    public static final String defaultCount;
    public static final String defaultChoice;
    public static final String defaultSort;
    public static final String defaultView;
    public static final String defaultPinned;
    /**
     * A package's files directory must contain all seven of these names for getCatalogs to accept
     * it. Indexes 2 to 6 supply the day, week, month, task and thumbnail image paths of the
     * resulting CatalogInfo.
     */
    public static final String[] catalogFileNames;
    /**
     * Optional images looked up one by one in a catalog package's files directory; a missing file
     * just leaves its slot null and does not reject the package.
     */
    public static final String[] widgetImageNames;
    /**
     * Set once by getInstance and returned by every later call; it stays null until the first
     * call.
     */
    public static AppSettings instance;
    /**
     * Maps a two-letter country code to a negative default calendar id. getDefaultCalendarId
     * writes the entry for the locale's country when no default calendar is stored.
     */
    public static final HashMap<String, Long> defaultCalendarIdsByCountry;
    /**
     * Twelve presets whose names and thumbnails match the built-in catalog keys 0 to 11 in
     * getCatalogs.
     */
    public static final PresetCatalog[] presetCatalogs;
    /**
     * Projection for the calendar cache query in refreshTimeZoneSettings; column 0 is the key and
     * column 1 the value.
     */
    public static final String[] keyValueColumns;
    /**
     * Bit set of pending change markers. setCatalogKey raises bits 4096 through 65536, addFlag ORs
     * more in, and clearFlagBit reports and clears them.
     */
    public int flags;
    /**
     * Captured from the first caller of getInstance and used by most instance methods for
     * preferences, resources and files.
     */
    public Context context;

    static {
        defaultState = String.valueOf(0);
        defaultSelection = String.valueOf(0);
        defaultDuration = String.valueOf(0);
        defaultCount = String.valueOf(0);
        defaultChoice = String.valueOf(1);
        defaultSort = String.valueOf(0);
        defaultView = String.valueOf(0);
        defaultPinned = String.valueOf(0);
        catalogFileNames = new String[] { "settings.xml", "config.txt", "day.png", "week.png", "month.png", "task.png", "thumbnail.png" };
        widgetImageNames = new String[] { "widget_month_2x1.png", "widget_comingevent_2x2.png", "widget_week_4x1.png", "widget_month_4x4.png" };
        instance = null;
        (defaultCalendarIdsByCountry = new HashMap<String, Long>(10)).put("CA", -1L);
        AppSettings.defaultCalendarIdsByCountry.put("DE", -2L);
        AppSettings.defaultCalendarIdsByCountry.put("ES", -3L);
        AppSettings.defaultCalendarIdsByCountry.put("IT", -4L);
        AppSettings.defaultCalendarIdsByCountry.put("FR", -5L);
        AppSettings.defaultCalendarIdsByCountry.put("GB", -6L);
        AppSettings.defaultCalendarIdsByCountry.put("US", -7L);
        AppSettings.defaultCalendarIdsByCountry.put("RU", -8L);
        AppSettings.defaultCalendarIdsByCountry.put("JP", -9L);
        // Array order defines the preset index used by getPresetCatalog and isValidPresetIndex.
        presetCatalogs = new PresetCatalog[] { new PresetCatalog(R.string.catalog_name_plain_white, R.xml.theme_plain_white, R.drawable.catalog_thumbnail_plain_white), new PresetCatalog(R.string.catalog_name_plain_ivory, R.xml.theme_plain_ivory, R.drawable.catalog_thumbnail_plain_ivory), new PresetCatalog(R.string.catalog_name_grid_blue, R.xml.theme_grid_blue, R.drawable.catalog_thumbnail_grid_blue), new PresetCatalog(R.string.catalog_name_grid_green, R.xml.theme_grid_green, R.drawable.catalog_thumbnail_grid_green), new PresetCatalog(R.string.catalog_name_dot_pink, R.xml.theme_dot_pink, R.drawable.catalog_thumbnail_dot_pink), new PresetCatalog(R.string.catalog_name_dot_lavender, R.xml.theme_dot_lavender, R.drawable.catalog_thumbnail_dot_lavender), new PresetCatalog(R.string.catalog_name_lined_mint, R.xml.theme_lined_mint, R.drawable.catalog_thumbnail_lined_mint), new PresetCatalog(R.string.catalog_name_lined_sky, R.xml.theme_lined_sky, R.drawable.catalog_thumbnail_lined_sky), new PresetCatalog(R.string.catalog_name_dark_slate, R.xml.theme_dark_slate, R.drawable.catalog_thumbnail_dark_slate), new PresetCatalog(R.string.catalog_name_dark_navy, R.xml.theme_dark_navy, R.drawable.catalog_thumbnail_dark_navy), new PresetCatalog(R.string.catalog_name_kraft_brown, R.xml.theme_kraft_brown, R.drawable.catalog_thumbnail_kraft_brown), new PresetCatalog(R.string.catalog_name_kraft_sand, R.xml.theme_kraft_sand, R.drawable.catalog_thumbnail_kraft_sand) };
        keyValueColumns = new String[] { "key", "value" };
    }

    // Index 3 is the neutral size; lower indexes shrink, higher ones grow
    public static float applyOffsetByIndex(float baseHeight, int offsetIndex) {
        // Each index step is 2 units, from -6 at index 0 to +6 at index 6.
        float offset;
        switch (offsetIndex) {
            case 0: {
                offset = -6f;
            } break;
            case 1: {
                offset = -4f;
            } break;
            case 2: {
                offset = -2f;
            } break;
            case 4: {
                offset = 2f;
            } break;
            case 5: {
                offset = 4f;
            } break;
            case 6: {
                offset = 6f;
            } break;
            default: {
                offset = 0f;
            } break;
        }
        // Worked example: baseHeight 14f with index 1 gives -4 + 14 = 10f, index 6 gives 20f, and
        // index 3, 7 or -1 all leave 14f.
        return offset + baseHeight;
    }

    /**
     * Indexes 0 to 11 return the matching preset; 12 or more returns null because only the upper
     * bound is compared.
     */
    public static PresetCatalog getPresetCatalog(int n) {
        PresetCatalog presetCatalog;
        if (n < AppSettings.presetCatalogs.length) {
            presetCatalog = AppSettings.presetCatalogs[n];
        }
        else {
            presetCatalog = null;
        }
        return presetCatalog;
    }

    /**
     * A calendarId of 0 or more restricts the query to that one calendar, and a negative id
     * returns every non-deleted calendar, ordered by account name and then id. Without the
     * required permissions, or when the query throws, the result is an empty list.
     */
    public static ArrayList<CalendarInfo> getCalendars(Context context, long calendarId) {
        final ArrayList<CalendarInfo> list = new ArrayList<CalendarInfo>();
        // The controller supplies the content resolver and the calendars URI used by the query.
        final CalendarEventController controller = CalendarEventController.getInstance(context);
        ArrayList<CalendarContent> calendars = null;
        if (PermissionChecker.hasRequiredPermissions(context)) {
            final ArrayList<CalendarContent> rows = new ArrayList<CalendarContent>();
            // name and calendar_timezone are read into CalendarContent but are not copied into the
            // returned CalendarInfo.
            final String[] projection = { "_id", "name", "calendar_displayName", "calendar_color", "calendar_access_level", "calendar_timezone", "ownerAccount", "account_name", "account_type" };
            String selection;
            // The id is appended as a decimal number, so the filter becomes, for example, "
            // deleted <> 1 AND _id = 5".
            if (0L <= calendarId) {
                selection = " deleted <> 1 AND _id = " + String.valueOf(calendarId);
            }
            else {
                selection = " deleted <> 1 ";
            }
            try {
                // A null cursor skips the loop, and rows stays empty but is still adopted below.
                final Cursor query = controller.resolver.query(controller.calendarsUri, projection, selection, null, "account_name asc,_id");
                if (query != null) {
                    while (query.moveToNext()) {
                        final CalendarContent calendarContent = new CalendarContent();
                        calendarContent.calendarId = query.getLong(query.getColumnIndexOrThrow("_id"));
                        calendarContent.name = query.getString(query.getColumnIndexOrThrow("name"));
                        calendarContent.displayName = query.getString(query.getColumnIndexOrThrow("calendar_displayName"));
                        calendarContent.color = query.getInt(query.getColumnIndexOrThrow("calendar_color"));
                        calendarContent.accessLevel = query.getInt(query.getColumnIndexOrThrow("calendar_access_level"));
                        calendarContent.timeZone = query.getString(query.getColumnIndexOrThrow("calendar_timezone"));
                        calendarContent.ownerAccount = query.getString(query.getColumnIndexOrThrow("ownerAccount"));
                        calendarContent.syncAccount = query.getString(query.getColumnIndexOrThrow("account_name"));
                        calendarContent.syncAccountType = query.getString(query.getColumnIndexOrThrow("account_type"));
                        final int color = calendarContent.color;
                        // A color stored with zero alpha is made fully opaque without changing its
                        // channels, so 0x00FF8800 becomes 0xFFFF8800.
                        if (Color.alpha(color) == 0) {
                            calendarContent.color = (0xFF000000 | color);
                        }
                        // Darken bright colors until the sum of the channels is at most 300
                        while (true) {
                            final int current = calendarContent.color;
                            final int alpha = Color.alpha(current);
                            final int red = Color.red(current);
                            final int green = Color.green(current);
                            final int blue = Color.blue(current);
                            int excess = red + green + blue;
                            if (excess <= 300) {
                                // A row is added only after its color passes the brightness check,
                                // so every returned color has red + green + blue at most 300.
                                rows.add(calendarContent);
                                break;
                            }
                            // Example: white 255,255,255 sums to 765, so the excess is 465; all
                            // three channels are nonzero, so the step is 155 and the color becomes
                            // 100,100,100, which sums to 300.
                            excess -= 300;
                            // Only nonzero channels share the reduction. channels cannot be 0
                            // here, because a sum above 300 means at least one channel is
                            // positive.
                            final int channels = ((red > 0) ? 1 : 0) + ((green > 0) ? 1 : 0) + ((blue > 0) ? 1 : 0);
                            // The step rounds up so the shared reduction covers the excess. A
                            // channel smaller than the step is clamped to 0 and gives up less than
                            // its share, so the loop may repeat: 255,50,255 goes to 168,0,168 (sum
                            // 336) and then to 150,0,150.
                            final int step = excess / channels + ((excess % channels > 0) ? 1 : 0);
                            calendarContent.color = Color.argb(alpha, step < red ? red - step : 0,
                                    step < green ? green - step : 0, step < blue ? blue - step : 0);
                        }
                    }
                    // The cursor is closed after all rows are read; the normal path reaches here
                    // before rows is handed over.
                    query.close();
                }
                // calendars is assigned only after the whole loop succeeds. If an exception is
                // thrown partway, rows already read are dropped and an empty list is returned.
                calendars = rows;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Copies each normalized row into the public CalendarInfo shape. calendars is still null
        // when permissions are missing or the query failed.
        if (calendars != null) {
            for (final CalendarContent calendarContent2 : calendars) {
                final CalendarInfo calendarInfo = new CalendarInfo();
                calendarInfo.calendarId = calendarContent2.calendarId;
                calendarInfo.calendarName = calendarContent2.displayName;
                calendarInfo.calendarColor = calendarContent2.color;
                calendarInfo.accessLevel = calendarContent2.accessLevel;
                calendarInfo.ownerAccount = calendarContent2.ownerAccount;
                calendarInfo.syncAccountType = calendarContent2.syncAccountType;
                calendarInfo.syncAccount = calendarContent2.syncAccount;
                list.add(calendarInfo);
            }
        }
        return list;
    }

    /**
     * Reads an int that was stored as a string. A null or empty string returns n, and a
     * non-numeric string throws NumberFormatException to the caller.
     */
    public static int getIntPreference(SharedPreferences sharedPreferences, String s, int n) {
        final String string = sharedPreferences.getString(s, null);
        int int1 = n;
        if (!TextUtils.isEmpty(string)) {
            int1 = Integer.parseInt(string);
        }
        return int1;
    }

    /**
     * Maps a picker index to an hour of the day: indexes 0 to 5 give 6 to 11 and 7 to 12 give 13
     * to 18. Index 6 and any other value give 12, so index 3 gives 9 and index 7 gives 13.
     */
    public static int mapStartHour(int n) {
        int hour;
        switch (n) {
            case 0: {
                hour = 6;
            } break;
            case 1: {
                hour = 7;
            } break;
            case 2: {
                hour = 8;
            } break;
            case 3: {
                hour = 9;
            } break;
            case 4: {
                hour = 10;
            } break;
            case 5: {
                hour = 11;
            } break;
            case 7: {
                hour = 13;
            } break;
            case 8: {
                hour = 14;
            } break;
            case 9: {
                hour = 15;
            } break;
            case 10: {
                hour = 16;
            } break;
            case 11: {
                hour = 17;
            } break;
            case 12: {
                hour = 18;
            } break;
            default: {
                hour = 12;
            } break;
        }
        return hour;
    }

    /**
     * Only the upper bound is compared, matching the check in getPresetCatalog.
     */
    public static boolean isValidPresetIndex(int n) {
        return n < AppSettings.presetCatalogs.length;
    }

    /**
     * Maps a picker index to minutes. Index 0 and any value outside 1 to 14 give 0, index 11 gives
     * 1440 (one day) and index 14 gives 10080 (one week).
     */
    public static int toIntervalMinutes(int n) {
        int minutes = 0;
        switch (n) {
            case 1: {
                minutes = 5;
            } break;
            case 2: {
                minutes = 10;
            } break;
            case 3: {
                minutes = 15;
            } break;
            case 4: {
                minutes = 30;
            } break;
            case 5: {
                minutes = 45;
            } break;
            case 6: {
                minutes = 60;
            } break;
            case 7: {
                minutes = 120;
            } break;
            case 8: {
                minutes = 180;
            } break;
            case 9: {
                minutes = 360;
            } break;
            case 10: {
                minutes = 720;
            } break;
            case 11: {
                minutes = 1440;
            } break;
            case 12: {
                minutes = 2880;
            } break;
            case 13: {
                minutes = 4320;
            } break;
            case 14: {
                minutes = 10080;
            } break;
        }
        return minutes;
    }

    /**
     * Only the first call creates the instance and stores its context; later calls ignore their
     * argument. The first call also runs the one-time settings migration whenever the stored
     * settings version is lower than the installed version code.
     */
    public static AppSettings getInstance(Context context) {
        if (AppSettings.instance == null) {
            final AppSettings instance = new AppSettings();
            instance.context = context;
            instance.flags = 0;
            AppSettings.instance = instance;
            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            final int versionCode = CalendarHelper.getVersionCode(context);
            // -1 means no version has been stored yet, which triggers the index shift below.
            final int storedVersion = defaultSharedPreferences.getInt(context.getString(R.string.pref_key_settings_version), -1);
            if (storedVersion < versionCode) {
                final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                // First run after the stored version was introduced: shift the old size indexes by one
                if (storedVersion == -1) {
                    // Each listed index moves up by one: a stored "2" becomes "3", and a missing
                    // value is left unset so its default applies. A non-numeric value makes parseInt
                    // throw out of this method. Because the instance is already assigned, later
                    // calls then return it without running this block again.
                    if (defaultSharedPreferences.contains(context.getString(R.string.pref_key_day_time_range))) {
                        edit.putString(context.getString(R.string.pref_key_day_time_range), String.valueOf(Integer.parseInt(defaultSharedPreferences.getString(context.getString(R.string.pref_key_day_time_range), "-1")) + 1));
                    }
                    if (defaultSharedPreferences.contains(context.getString(R.string.pref_key_day_text_size))) {
                        edit.putString(context.getString(R.string.pref_key_day_text_size), String.valueOf(Integer.parseInt(defaultSharedPreferences.getString(context.getString(R.string.pref_key_day_text_size), "-1")) + 1));
                    }
                    if (defaultSharedPreferences.contains(context.getString(R.string.pref_key_week_text_size))) {
                        edit.putString(context.getString(R.string.pref_key_week_text_size), String.valueOf(Integer.parseInt(defaultSharedPreferences.getString(context.getString(R.string.pref_key_week_text_size), "-1")) + 1));
                    }
                    if (defaultSharedPreferences.contains(context.getString(R.string.pref_key_month_text_size))) {
                        edit.putString(context.getString(R.string.pref_key_month_text_size), String.valueOf(Integer.parseInt(defaultSharedPreferences.getString(context.getString(R.string.pref_key_month_text_size), "-1")) + 1));
                    }
                    if (defaultSharedPreferences.contains(context.getString(R.string.pref_key_task_text_size))) {
                        edit.putString(context.getString(R.string.pref_key_task_text_size), String.valueOf(Integer.parseInt(defaultSharedPreferences.getString(context.getString(R.string.pref_key_task_text_size), "-1")) + 1));
                    }
                }
                // The version is written even when no keys were shifted, so the migration is not
                // repeated until the version code rises again.
                edit.putInt(context.getString(R.string.pref_key_settings_version), versionCode);
                // commit writes synchronously, so the migrated values are on disk before
                // getInstance returns.
                edit.commit();
            }
        }
        return AppSettings.instance;
    }

    /**
     * Uses the passed context rather than the stored one and writes under a literal key that the
     * rest of this class does not read.
     */
    public final synchronized void setLastOsVersion(Context context, int version) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt("PREFERENCES_CURRENT_ANDROID_OS_VERSION", version);
        edit.commit();
    }

    /**
     * Maps the id written by setLastScreenId to an activity class name: 1 day, 2 week, 3 month, 4
     * task list. 0 (nothing stored) and any other id fall back to the month screen.
     */
    public final String getLastScreenClassName() {
        final int int1;
        // Only the preference read is done under the lock; the mapping below needs no shared
        // state.
        synchronized (this) {
            int1 = PreferenceManager.getDefaultSharedPreferences(this.context).getInt("preferences_key_last_screen_id", 0);
        }
        String s = null;

        switch (int1) {
            case 1: {
                s = DayActivity.class.getName();
            } break;
            case 2: {
                s = WeekActivity.class.getName();
            } break;
            case 3: {
                s = MonthActivity.class.getName();
            } break;
            case 4: {
                s = TaskListActivity.class.getName();
            } break;
            default: {
                s = MonthActivity.class.getName();
            } break;
        }

        return s;
    }

    /**
     * Stores the id that getLastScreenClassName maps back to a screen class.
     */
    public final synchronized void setLastScreenId(int screenId) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        edit.putInt("preferences_key_last_screen_id", screenId);
        edit.commit();
    }

    /**
     * Stored as a long under its own key, separate from the screen id.
     */
    public final synchronized void setLastTaskListId(long taskListId) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        edit.putLong("preferences_key_last_screen_task_list_id", taskListId);
        edit.commit();
    }

    /**
     * Stored as a string with default "0". A non-numeric value throws NumberFormatException out of
     * this method and out of getCatalogs and getCurrentCatalog.
     */
    public final int getCatalogKey() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString("preferences_refills_catalog_key", "0"));
    }

    /**
     * Commits the key and then raises five flag bits, 0x1000 through 0x10000, so each later
     * clearFlagBit check for one of them reports a change once.
     */
    public final void setCatalogKey(int n) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        edit.putString("preferences_refills_catalog_key", String.valueOf(n));
        edit.commit();
        this.addFlag(4096);
        this.addFlag(8192);
        this.addFlag(16384);
        this.addFlag(32768);
        this.addFlag(65536);
    }

    /**
     * getCatalogs passes the built-in entry's packageName, which is null, and a null value removes
     * the key from the preferences.
     */
    public final void setCatalogPackage(String s) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        edit.putString("preferences_refills_catalog_package", s);
        edit.commit();
    }

    @Override
    public final String toString() {
        return "";
    }

    /**
     * Returns null when no save path has been stored.
     */
    public final synchronized String getSavedPathSetting() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.setting_save_path), null);
    }

    /**
     * Indexes 0 to 6 are accepted. Anything else keeps 3, which leaves the size unchanged.
     * getDayTextSize, getDetailTextSize, getTaskTextSize and getWeekTextSize follow the same
     * rule.
     */
    public final float getMonthTextSize(float n) {
        // Worked example: with n = 12f, a stored "5" gives 12 + 4 = 16f, a stored "9" is out of
        // range and keeps index 3, so the result stays 12f.
        int offsetIndex = 3;
        synchronized (this) {
            try {
                final int parsed = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_month_text_size), AppSettings.defaultOffsetIndex));
                if (parsed >= 0 && parsed <= 6) {
                    offsetIndex = parsed;
                }
            }
            catch (NumberFormatException ex) {
                // keep the neutral offset
            }
        }
        return applyOffsetByIndex(n, offsetIndex);
    }

    /**
     * Writes the three values read back by getLayoutMode (default 2), getSecondaryColor (default
     * 0) and getTaskSortMode (default 22).
     */
    public final void setTaskModes(int displayMode, int listMode, int sortMode) {
        // The three values are written in one editor and committed together, so a reader sees all
        // three updated or none.
        final Context context = this.context;
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(context.getResources().getString(R.string.pref_key_task_display_mode), displayMode);
        edit.putInt(context.getResources().getString(R.string.pref_key_task_list_mode), listMode);
        edit.putInt(context.getResources().getString(R.string.pref_key_task_sort_mode), sortMode);
        edit.commit();
    }

    /**
     * Accepts 0, 1 or 2; an out-of-range or non-numeric value gives 0, which is also the value
     * when nothing is stored.
     */
    public final synchronized int getMonthTapAction() {
        int int1 = 0;
        try {
            int1 = Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(this.context)
                        .getString(this.context.getString(R.string.pref_key_month_tap_action), AppSettings.defaultView));
            if (int1 >= 0 && int1 <= 2) {
                return int1;
            }
        }
        catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * getTaskSource reads back taskSource and getGoogleTaskRefreshToken reads back refreshToken.
     */
    public final synchronized void setTaskSourceAndTokens(int taskSource, String accessToken, String refreshToken) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        edit.putInt(this.context.getResources().getString(R.string.pref_key_task_source), taskSource);
        edit.putString(this.context.getResources().getString(R.string.pref_key_google_task_access_token), accessToken);
        edit.putString(this.context.getResources().getString(R.string.pref_key_google_task_refresh_token), refreshToken);
        edit.commit();
    }

    /**
     * The fallback "-1" is out of range, so an unset preference yields 0 just like a bad one;
     * stored values 0 to 6 pass through.
     */
    public final synchronized int getWeekStartDay() {
        int int1 = 0;
        try {
            int1 = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_week_start_day), "-1"));
            if (int1 < 0 || int1 > 6) {
                int1 = 0;
            }
        }
        catch (NumberFormatException ex) {
            int1 = 0;
        }

        return int1;
    }

    /**
     * Reads the calendar provider's cache rows to find out whether the provider uses the device
     * time zone. A "timezoneType" row equal to "auto" stores auto mode with no home zone;
     * otherwise the last "timezoneInstances" value read becomes the home zone. A null cursor
     * stores false with no zone.
     */
    @TargetApi(14)
    public final void refreshTimeZoneSettings(Context context) {
        boolean b = true;
        String queryTimeZoneAutoAndInstance = null;
        try {
            final Cursor cursor = context.getContentResolver().query(CalendarContract.CalendarCache.URI, AppSettings.keyValueColumns, null, null, null);
            if (cursor != null) {
                boolean autoTimeZone = false;
                String instancesTimeZone = null;
                // Moves before the first row so the loop below starts at row 0 whatever the
                // cursor's initial position.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    final String string = cursor.getString(0);
                    final String string2 = cursor.getString(1);
                    // Reaching the auto row discards any zone read from earlier rows and stops the
                    // scan, so later rows are ignored.
                    if (TextUtils.equals(string, "timezoneType") && TextUtils.equals(string2, "auto")) {
                        instancesTimeZone = null;
                        autoTimeZone = true;
                        break;
                    }
                    if (TextUtils.equals(string, "timezoneInstances")) {
                        instancesTimeZone = string2;
                    }
                }
                cursor.close();
                b = autoTimeZone;
                queryTimeZoneAutoAndInstance = instancesTimeZone;
            }
            else {
                b = false;
            }
        }
        catch (SecurityException ex) {
            ex.printStackTrace();
        }

        // The query runs outside the lock; only the preference write is synchronized.
        synchronized (this) {
            final Resources resources = context.getResources();
            final String string3 = resources.getString(R.string.settings_use_timezone);
            final String string4 = resources.getString(R.string.pref_key_home_time_zone);
            final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            edit.putBoolean(string3, b);
            // A null zone removes the home time zone key, so getTimeZoneName then falls back to
            // the device zone.
            edit.putString(string4, queryTimeZoneAutoAndInstance);
            edit.commit();
        }
    }

    /**
     * Defaults to true when the preference was never set.
     */
    public final synchronized boolean isStatusBarNotificationEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.context.getString(R.string.key_preference_calendar_list_default_display_notification_status_bar), true);
    }

    /**
     * Index 0 defers to the last screen the user left, 1 to 4 pick a fixed screen, and the unset
     * value "-1" or any other number gives the month screen. A non-numeric value throws
     * NumberFormatException. The nested getLastScreenClassName call locks the same monitor again,
     * which Java allows.
     */
    public final synchronized String getStartScreenClassName() {
        final int startupScreen = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_start_screen), "-1"));
        String s = null;
        switch (startupScreen) {
            case 0: {
                s = this.getLastScreenClassName();
            } break;
            case 1: {
                s = DayActivity.class.getName();
            } break;
            case 2: {
                s = WeekActivity.class.getName();
            } break;
            case 3: {
                s = MonthActivity.class.getName();
            } break;
            case 4: {
                s = TaskListActivity.class.getName();
            } break;
            default: {
                s = MonthActivity.class.getName();
            } break;
        }

        return s;
    }

    /**
     * Returns an empty string when no primary font file has been chosen.
     */
    public final synchronized String getPrimaryFontPath() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.key_preference_calendar_list_base_font_primary), "");
    }

    /**
     * Loads the chosen font file when CalendarHelper accepts the path; any failure while loading
     * is printed and the default normal typeface is returned instead.
     */
    public final Typeface getPrimaryTypeface() {
        final String primaryFontPath = getPrimaryFontPath();
        Typeface create;
        if (CalendarHelper.isFontFile(primaryFontPath)) {
            try {
                create = Typeface.createFromFile(primaryFontPath);
                return create;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        create = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        return create;
    }

    /**
     * An unknown key falls back to built-in catalog 0. The key is read after getCatalogs, which
     * may rewrite the stored key, so this lookup uses the updated value.
     */
    public final CatalogInfo getCurrentCatalog() {
        // getCatalogs runs first because it may call setCatalogKey; reading the key afterwards
        // picks up the realigned value.
        final HashMap<Integer, CatalogInfo> catalogs = this.getCatalogs();
        final int int1 = this.getCatalogKey();
        if (catalogs.containsKey(int1)) {
            return catalogs.get(int1);
        }
        return catalogs.get(0);
    }

    /**
     * Builds a fresh map on every call: keys 0 to 11 are the built-in themes, and packages
     * answering the append-catalog intent receive keys from 12 upwards in the order the package
     * manager returns them. Because keys depend on that order and on which packages pass the file
     * checks, the stored key is realigned by package name, and an external catalog that is gone
     * resets the selection to key 0.
     */
    public final HashMap<Integer, CatalogInfo> getCatalogs() {
        final HashMap<Integer, CatalogInfo> hashMap = new HashMap<Integer, CatalogInfo>();
        final Context context = this.context;
        hashMap.put(0, new CatalogInfo(0, R.drawable.catalog_icon_standard, R.drawable.catalog_background_plain, R.drawable.catalog_light_standard, context.getString(R.string.catalog_name_plain_white), R.drawable.catalog_icon_standard, R.drawable.catalog_thumbnail_plain_white));
        hashMap.put(1, new CatalogInfo(1, R.drawable.catalog_icon_standard, R.drawable.catalog_background_plain, R.drawable.catalog_light_standard, context.getString(R.string.catalog_name_plain_ivory), R.drawable.catalog_icon_standard, R.drawable.catalog_thumbnail_plain_ivory));
        hashMap.put(2, new CatalogInfo(2, R.drawable.catalog_icon_standard, R.drawable.catalog_background_grid, R.drawable.catalog_light_standard, context.getString(R.string.catalog_name_grid_blue), R.drawable.catalog_icon_standard, R.drawable.catalog_thumbnail_grid_blue));
        hashMap.put(3, new CatalogInfo(3, R.drawable.catalog_icon_standard, R.drawable.catalog_background_grid, R.drawable.catalog_light_standard, context.getString(R.string.catalog_name_grid_green), R.drawable.catalog_icon_standard, R.drawable.catalog_thumbnail_grid_green));
        hashMap.put(4, new CatalogInfo(4, R.drawable.catalog_icon_standard, R.drawable.catalog_background_dot, R.drawable.catalog_light_standard, context.getString(R.string.catalog_name_dot_pink), R.drawable.catalog_icon_standard, R.drawable.catalog_thumbnail_dot_pink));
        hashMap.put(5, new CatalogInfo(5, R.drawable.catalog_icon_standard, R.drawable.catalog_background_dot, R.drawable.catalog_light_standard, context.getString(R.string.catalog_name_dot_lavender), R.drawable.catalog_icon_standard, R.drawable.catalog_thumbnail_dot_lavender));
        hashMap.put(6, new CatalogInfo(6, R.drawable.catalog_icon_standard, R.drawable.catalog_background_lined, R.drawable.catalog_light_standard, context.getString(R.string.catalog_name_lined_mint), R.drawable.catalog_icon_standard, R.drawable.catalog_thumbnail_lined_mint));
        hashMap.put(7, new CatalogInfo(7, R.drawable.catalog_icon_standard, R.drawable.catalog_background_lined, R.drawable.catalog_light_standard, context.getString(R.string.catalog_name_lined_sky), R.drawable.catalog_icon_standard, R.drawable.catalog_thumbnail_lined_sky));
        hashMap.put(8, new CatalogInfo(8, R.drawable.catalog_icon_dark, R.drawable.catalog_background_dark, R.drawable.catalog_light_dark, context.getString(R.string.catalog_name_dark_slate), R.drawable.catalog_icon_dark, R.drawable.catalog_thumbnail_dark_slate));
        hashMap.put(9, new CatalogInfo(9, R.drawable.catalog_icon_dark, R.drawable.catalog_background_dark, R.drawable.catalog_light_dark, context.getString(R.string.catalog_name_dark_navy), R.drawable.catalog_icon_dark, R.drawable.catalog_thumbnail_dark_navy));
        hashMap.put(10, new CatalogInfo(10, R.drawable.catalog_icon_kraft, R.drawable.catalog_background_kraft, R.drawable.catalog_light_kraft, context.getString(R.string.catalog_name_kraft_brown), R.drawable.catalog_icon_kraft, R.drawable.catalog_thumbnail_kraft_brown));
        hashMap.put(11, new CatalogInfo(11, R.drawable.catalog_icon_kraft, R.drawable.catalog_background_kraft, R.drawable.catalog_light_kraft, context.getString(R.string.catalog_name_kraft_sand), R.drawable.catalog_icon_kraft, R.drawable.catalog_thumbnail_kraft_sand));
        final PackageManager packageManager = context.getPackageManager();
        // Each matching activity contributes its package name; a package with two matching
        // activities would be listed twice.
        final List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(new Intent("jp.co.gartalin.refills.Refills.ACTION_APPEND_CATALOG"), 0);
        final ArrayList<String> list = new ArrayList<String>(queryIntentActivities.size());
        final Iterator<ResolveInfo> iterator = queryIntentActivities.iterator();
        while (iterator.hasNext()) {
            list.add(iterator.next().activityInfo.applicationInfo.packageName.toString());
        }
        // Read once before scanning, so the comparisons below use the key as it was when the call
        // began.
        final int storedKey = this.getCatalogKey();
        if (list.size() > 0) {
            // i is incremented just before each insertion, so the first accepted package gets key
            // 12 and the next one 13.
            int i = 11;
            boolean storedFound = false;
            // Catalogs installed as separate packages get keys from 12 upwards
            for (final String packageName : list) {
                // The files directory is derived from the package name under the data directory
                // rather than asked of the other package's context.
                final String filesPath = "/data/data/" + packageName + "/files/";
                final File file = new File(filesPath);
                try {
                    // A package without this directory is skipped without using up a key.
                    if (!file.isDirectory()) {
                        continue;
                    }
                    // Opens a context for the other package so openFileInput below reads
                    // config.txt from that package's files directory.
                    final Context packageContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
                    boolean complete = true;
                    // All seven names in catalogFileNames must exist; the first missing one
                    // rejects the package.
                    for (int length = AppSettings.catalogFileNames.length, n = 0; n < length; ++n) {
                        if (!new File(filesPath + AppSettings.catalogFileNames[n]).exists()) {
                            complete = false;
                            break;
                        }
                    }
                    if (!complete) {
                        continue;
                    }
                    // config.txt is decoded as Shift_JIS.
                    final InputStreamReader inputStreamReader = new InputStreamReader(packageContext.openFileInput("config.txt"), "Shift_JIS");
                    final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String line;
                    String catalogNameJa = null;
                    String catalogName = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        // "catalogName=" is 12 characters, so "catalogName=Blue" yields "Blue"; a
                        // later matching line overwrites an earlier one. A "catalogName.ja=" line
                        // does not contain "catalogName=" and falls through to the next test.
                        if (line.indexOf("catalogName=") != -1) {
                            catalogName = line.substring(line.indexOf("catalogName=") + 12, line.length());
                        }
                        else if (line.indexOf("catalogName.ja=") != -1) {
                            // "catalogName.ja=" is 15 characters, so everything after the equals
                            // sign becomes the Japanese name.
                            catalogNameJa = line.substring(line.indexOf("catalogName.ja=") + 15, line.length());
                        }
                    }
                    bufferedReader.close();
                    // A package whose config gives no catalog name, or an empty one, is skipped
                    // before any key is assigned.
                    if (catalogName == null || "".equals(catalogName)) {
                        continue;
                    }
                    final String[] widgetImagePaths = new String[] { null, null, null, null };
                    for (int j = 0; j < AppSettings.widgetImageNames.length; ++j) {
                        final String imageName = AppSettings.widgetImageNames[j];
                        if (new File(filesPath + imageName).exists()) {
                            widgetImagePaths[j] = filesPath + imageName;
                        }
                    }
                    // The key advances only for accepted packages, so rejected packages leave no
                    // gaps in the numbering.
                    i++;
                    final CatalogInfo catalogInfo = new CatalogInfo();
                    catalogInfo.catalogName = catalogName;
                    catalogInfo.catalogNameJa = catalogNameJa;
                    catalogInfo.packageName = packageName;
                    // External catalogs reuse the standard built-in drawables for icon, background
                    // and light; their own look comes from the image paths set below.
                    catalogInfo.iconResId = R.drawable.catalog_icon_standard;
                    catalogInfo.backgroundResId = R.drawable.catalog_background_plain;
                    catalogInfo.lightResId = R.drawable.catalog_light_standard;
                    catalogInfo.thumbnailResId = R.drawable.catalog_icon_standard;
                    catalogInfo.previewResId = R.drawable.catalog_thumbnail_plain_white;
                    catalogInfo.dayImagePath = filesPath + AppSettings.catalogFileNames[2];
                    catalogInfo.weekImagePath = filesPath + AppSettings.catalogFileNames[3];
                    catalogInfo.monthImagePath = filesPath + AppSettings.catalogFileNames[4];
                    catalogInfo.taskImagePath = filesPath + AppSettings.catalogFileNames[5];
                    catalogInfo.thumbnailImagePath = filesPath + AppSettings.catalogFileNames[6];
                    hashMap.put(i, catalogInfo);
                    // When the stored selection is an external catalog and this package is the
                    // stored one, the key is moved to this run's number if it changed.
                    // setCatalogKey also raises the catalog flag bits.
                    if (storedKey >= 12 && packageName.equals(PreferenceManager.getDefaultSharedPreferences(context).getString("preferences_refills_catalog_package", null))) {
                        if (storedKey != i) {
                            this.setCatalogKey(i);
                        }
                        storedFound = true;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The stored external catalog was not found among the accepted packages, so the
            // selection falls back to built-in key 0 and the stored package is cleared.
            if (storedKey >= 12 && !storedFound) {
                this.setCatalogKey(0);
                this.setCatalogPackage(hashMap.get(0).packageName);
            }
        }
        else if (storedKey >= 12) {
            this.setCatalogKey(0);
            this.setCatalogPackage(hashMap.get(0).packageName);
        }
        return hashMap;
    }

    /**
     * Reads the separate catalog preferences file. Keys that parse as integers are returned in
     * ascending numeric order, and other keys are printed and skipped. A value that is not a
     * String makes the cast throw ClassCastException.
     */
    public final synchronized TreeMap getSavedCatalogs(Context context) {
        final TreeMap<Integer, String> treeMap = new TreeMap<Integer, String>();
        final Map<String, ?> all = context.getSharedPreferences("preferences_refills_catalogs.pref", Context.MODE_PRIVATE).getAll();
        for (final String next : all.keySet()) {
            int int1 = 0;
            try {
                int1 = Integer.parseInt(next);
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
                continue;
            }
            treeMap.put(int1, (String)all.get(next));
        }
        return treeMap;
    }

    /**
     * Returns ids of calendars whose check preference is true, skipping the default calendar id.
     * Without permissions the list is empty before any query runs.
     */
    public final ArrayList<Long> getCheckedCalendarIds() {
        final ArrayList<Long> ids = new ArrayList<Long>();
        // May write a country-based default into the preferences on first use.
        final long defaultCalendarId = this.getDefaultCalendarId();
        final Context context = this.context;
        if (!PermissionChecker.hasRequiredPermissions(context)) {
            return ids;
        }
        for (final CalendarInfo calendarInfo : getCalendars(context, -1L)) {
            final long calendarId = calendarInfo.calendarId;
            if (calendarId == defaultCalendarId) {
                continue;
            }
            // Each calendar's check state is stored under its id
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(String.valueOf(calendarId), false)) {
                ids.add(Long.valueOf(calendarInfo.calendarId));
            }
        }
        return ids;
    }

    /**
     * Reads from the separate catalog file, not the default preferences; 0 when unset.
     */
    public final synchronized int getSelectedCatalogId(Context context) {
        return context.getSharedPreferences("preferences_refills_catalogs.pref", Context.MODE_PRIVATE).getInt("preferences_key_selected_catalog_id", 0);
    }

    public final synchronized String getSelectedCatalogPackage(Context context) {
        return context.getSharedPreferences("preferences_refills_catalogs.pref", Context.MODE_PRIVATE).getString("preferences_key_selected_catalog_package_name", null);
    }

    /**
     * Accepts hours 0 to 23; an unset preference, a non-numeric value or an out-of-range number
     * all give 9.
     */
    public final synchronized int getStartHour() {
        int int1;
        try {
            int1 = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_start_hour), "9"));
        }
        catch (NumberFormatException ex) {
            return 9;
        }
        if (int1 >= 0 && int1 <= 23) {
            return int1;
        }
        return 9;
    }

    /**
     * Accepts 0 to 12 visible hours; an unset, out-of-range or non-numeric value gives 6.
     */
    public final synchronized int getStartHourLimit() {
        int int1;
        try {
            int1 = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_day_visible_hours), AppSettings.defaultLimit));
            if (int1 < 0 || int1 > 12) {
                int1 = 6;
            }
            return int1;
        }
        catch (NumberFormatException ex) {
            return 6;
        }
    }

    /**
     * Parses a picker index from 0 to 14 and converts it with toIntervalMinutes, so a stored "4"
     * gives 30 minutes. An unset, bad or out-of-range value gives index 0 and therefore 0 minutes.
     */
    public final int getDurationSetting() {
        final Context context = this.context;
        int index = 0;
        try {
            final int int2 = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_key_default_reminder_minutes), AppSettings.defaultDuration));
            if (int2 >= 0 && int2 <= 14) {
                index = int2;
            }
        }
        catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return toIntervalMinutes(index);
    }

    /**
     * Reads the shake action preference and accepts 0 to 3; other values give 0.
     */
    public final synchronized int getDisplayDaysSetting() {
        int int2 = 0;
        try {
            final int int1 = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_shake_action), AppSettings.defaultCount));
            if (int1 >= 0 && int1 <= 3) {
                int2 = int1;
            }
        }
        catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return int2;
    }

    /**
     * Accepts 0, 1 or 2; any other or non-numeric value gives 0.
     */
    public final synchronized int getDetailPhotoSource() {
        int int2 = 0;
        try {
            final int int1 = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_detail_photo_source), AppSettings.defaultSort));
            if (int1 >= 0 && int1 <= 2) {
                int2 = int1;
            }
        }
        catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return int2;
    }

    /**
     * Accepts 0 to 2 and defaults to 1, both when unset and when the value is out of range or bad.
     */
    public final synchronized int getTaskCountMode() {
        int int2 = 1;
        try {
            final int int1 = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_task_count_mode), AppSettings.defaultChoice));
            if (int1 >= 0 && int1 <= 2) {
                int2 = int1;
            }
        }
        catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return int2;
    }

    /**
     * Returns null when no refresh token has been stored by setTaskSourceAndTokens.
     */
    public final synchronized String getGoogleTaskRefreshToken() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_google_task_refresh_token), null);
    }

    /**
     * Queries only the requested calendar and returns its access level. When no row matches, for
     * example without permissions or for an unknown id, it returns 100.
     */
    public final int getCalendarAccessLevel(long calendarId) {
        for (final CalendarInfo calendarInfo : getCalendars(this.context, calendarId)) {
            if (calendarInfo.calendarId == calendarId) {
                return calendarInfo.accessLevel;
            }
        }
        return 100;
    }

    /**
     * Reads the task list mode written as listMode by setTaskModes; 0 when unset.
     */
    public final synchronized int getSecondaryColor() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getInt(this.context.getString(R.string.pref_key_task_list_mode), 0);
    }

    /**
     * Accepts 0 to 8 and defaults to 8 when unset, out of range or non-numeric.
     */
    public final synchronized int getTaskRowsPerPage() {
        int int2 = 8;
        try {
            final int int1 = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_task_rows_per_page), AppSettings.defaultLevel));
            if (int1 >= 0 && int1 <= 8) {
                int2 = int1;
            }
        }
        catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return int2;
    }

    public final float getTaskTextSize(float n) {
        int parseInt = 3;
        synchronized (this) {
            try {
                final int parsed = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_task_text_size), AppSettings.defaultOffsetIndex));
                if (parsed >= 0 && parsed <= 6) {
                    parseInt = parsed;
                }
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }

        return applyOffsetByIndex(n, parseInt);
    }

    /**
     * Reads the task display mode written by setTaskModes; 2 when unset.
     */
    public final synchronized int getLayoutMode() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getInt(this.context.getString(R.string.pref_key_task_display_mode), 2);
    }

    /**
     * Merges the saved folders with the new ones, dropping duplicates and keeping first-seen
     * order, then rewrites the file. Example: saved [A, B] plus [B, C, C] gives [A, B, C]. A
     * missing or unreadable file reads as null and counts as an empty list.
     */
    public final void addImageTargetFolders(final ArrayList<String> list) {
        final ArrayList<String> imageTargetFolders = new ArrayList<>();
        final List<String> imageTargetFolders2 = this.getImageTargetFolders();
        if (imageTargetFolders2 != null && imageTargetFolders2.size() > 0) {
            final Iterator<String> iterator = imageTargetFolders2.iterator();
            while (iterator.hasNext()) {
                final String s = iterator.next();
                if (!imageTargetFolders.contains(s)) {
                    imageTargetFolders.add(s);
                }
            }
        }
        final Iterator<String> iterator2 = list.iterator();
        while (iterator2.hasNext()) {
            final String s2 = iterator2.next();
            if (!imageTargetFolders.contains(s2)) {
                imageTargetFolders.add(s2);
            }
        }
        this.saveImageTargetFolders(imageTargetFolders);
    }

    /**
     * Reads the task sort mode written by setTaskModes; 22 when unset.
     */
    public final synchronized int getTaskSortMode() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getInt(this.context.getString(R.string.pref_key_task_sort_mode), 22);
    }

    /**
     * Reads the back key mode preference and accepts only 0 or 1; anything else gives 0.
     */
    public final synchronized int getStartupMode() {
        int int2 = 0;
        try {
            final int int1 = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_back_key_mode), AppSettings.defaultPinned));
            if (int1 >= 0 && int1 <= 1) {
                int2 = int1;
            }
        }
        catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return int2;
    }

    /**
     * Reads the task source written by setTaskSourceAndTokens; 0 when unset.
     */
    public final synchronized int getTaskSource() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getInt(this.context.getString(R.string.pref_key_task_source), 0);
    }

    /**
     * Reads the time format preference and accepts only 0 or 1; a bad value gives 0.
     */
    public final synchronized int getCalendarColorMode() {
        int int2 = 0;
        try {
            final int int1 = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.key_preference_calendar_list_time_format), AppSettings.defaultFlag));
            if (int1 >= 0 && int1 <= 1) {
                int2 = int1;
            }
        }
        catch (NumberFormatException ex) {
            int2 = 0;
        }
        return int2;
    }

    /**
     * When the use-time-zone flag is true, or unset, the device's current zone is returned.
     * Otherwise the stored home zone is returned, falling back to the device zone when none is
     * stored.
     */
    public final synchronized String getTimeZoneName(Context context) {
        final Resources resources = context.getResources();
        final String string = resources.getString(R.string.settings_use_timezone);
        final String string2 = resources.getString(R.string.pref_key_home_time_zone);
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultSharedPreferences.getBoolean(string, true)) {
            return Time.getCurrentTimezone();
        }
        return defaultSharedPreferences.getString(string2, Time.getCurrentTimezone());
    }

    /**
     * Mirrors getTimeZoneName but returns a label: the auto label in auto mode, otherwise the
     * display name of the stored zone in the default locale. java.util.TimeZone treats an
     * unrecognized id as GMT.
     */
    public final synchronized String getTimeZoneDisplayName(Context context) {
        final Resources resources = context.getResources();
        final String string = resources.getString(R.string.settings_use_timezone);
        final String string2 = resources.getString(R.string.pref_key_home_time_zone);
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultSharedPreferences.getBoolean(string, true)) {
            return resources.getString(R.string.pref_timezone_auto_label);
        }
        return TimeZone.getTimeZone(defaultSharedPreferences.getString(string2, Time.getCurrentTimezone())).getDisplayName();
    }

    /**
     * Returns null when the calendar is not found, for example without permissions.
     */
    public final CalendarInfo getCalendarContent(long calendarId) {
        CalendarInfo calendarInfo = null;
        final ArrayList<CalendarInfo> calendars = getCalendars(this.context, calendarId);
        for (final CalendarInfo next : calendars) {
            if (next.calendarId == calendarId) {
                calendarInfo = next;
                break;
            }
        }
        return calendarInfo;
    }

    /**
     * The stored string has three forms. An empty string means only the single selected calendar,
     * and "-1" (also the value when unset) means none. Anything else is a comma-separated list, so
     * "3,7" gives {3, 7} and "3,7," also gives {3, 7} because a split with limit 0 drops trailing
     * empty parts. A non-numeric entry throws NumberFormatException.
     */
    public final synchronized long[] getSelectedCalendarIds() {
        final String string = PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.setting_wear_calendars), "-1");
        if (TextUtils.isEmpty(string)) {
            return new long[] { this.getSelectedCalendarId() };
        }
        if (TextUtils.equals(string, "-1")) {
            return new long[0];
        }
        final String[] split = string.split(",", 0);
        final int length = split.length;
        final long[] ids = new long[length];
        for (int i = 0; i < length; ++i) {
            ids[i] = Long.parseLong(split[i]);
        }
        return ids;
    }

    public final float getWeekTextSize(float n) {
        int parseInt = 3;
        synchronized (this) {
            try {
                // Same rule as the other text sizes: the default "3" is neutral and only indexes 0
                // to 6 are applied.
                final int parsed = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_week_text_size), AppSettings.defaultOffsetIndex));
                if (parsed >= 0 && parsed <= 6) {
                    parseInt = parsed;
                }
            }
            catch (NumberFormatException ex) {
                // keep the neutral offset
            }
        }
        return applyOffsetByIndex(n, parseInt);
    }

    /**
     * Returns an empty string rather than null when the calendar is not found.
     */
    public final String getCalendarName(long n) {
        for (final CalendarInfo calendarInfo : getCalendars(this.context, n)) {
            if (calendarInfo.calendarId == n) {
                return calendarInfo.calendarName;
            }
        }
        return "";
    }

    /**
     * Accepts 0 to 6 and defaults to 1 when unset, out of range or non-numeric.
     */
    public final synchronized int getWeekViewStartDay() {
        int int2 = 1;
        try {
            final int int1 = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_week_view_start_day), AppSettings.defaultStyle));
            if (int1 >= 0 && int1 <= 6) {
                int2 = int1;
            }
        }
        catch (NumberFormatException ex) {
            int2 = 1;
        }
        return int2;
    }

    /**
     * Stored as an int under its own key; 0 when unset.
     */
    public final synchronized int getWidgetBackgroundTransparency() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getInt(this.context.getString(R.string.key_preference_calendar_list_event_limit_seekbar), 0);
    }

    /**
     * Keys 0 to 6 stand for Sunday through Saturday. Defaults are 2 for Sunday, 1 for Saturday and
     * 0 for the other days. Values are returned without any range check, and a non-numeric stored
     * string throws NumberFormatException from getIntPreference.
     */
    public final synchronized HashMap getWidgetSettings() {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        final HashMap<Integer, Integer> hashMap = new HashMap<Integer, Integer>();
        hashMap.put(0, getIntPreference(defaultSharedPreferences, this.context.getString(R.string.pref_key_weekday_style_sunday), 2));
        hashMap.put(1, getIntPreference(defaultSharedPreferences, this.context.getString(R.string.pref_key_weekday_style_monday), 0));
        hashMap.put(2, getIntPreference(defaultSharedPreferences, this.context.getString(R.string.pref_key_weekday_style_tuesday), 0));
        hashMap.put(3, getIntPreference(defaultSharedPreferences, this.context.getString(R.string.pref_key_weekday_style_wednesday), 0));
        hashMap.put(4, getIntPreference(defaultSharedPreferences, this.context.getString(R.string.pref_key_weekday_style_thursday), 0));
        hashMap.put(5, getIntPreference(defaultSharedPreferences, this.context.getString(R.string.pref_key_weekday_style_friday), 0));
        hashMap.put(6, getIntPreference(defaultSharedPreferences, this.context.getString(R.string.pref_key_weekday_style_saturday), 1));
        return hashMap;
    }

    /**
     * Stored as an int under its own key; 0 when unset.
     */
    public final synchronized int getWidgetTextTransparency() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getInt(this.context.getString(R.string.key_preference_calendar_list_refresh_interval_seekbar), 0);
    }

    public final synchronized boolean isSwipeAnimationEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.context.getString(R.string.key_preference_view_enable_swipe_animation), true);
    }

    /**
     * Reports whether any of the given bits is set and, if so, XORs them out. Example: flags
     * 0x3000 and clearFlagBit(0x1000) returns true and leaves 0x2000; a second identical call
     * returns false.
     */
    public final boolean clearFlagBit(int flagBits) {
        boolean clearBit = (this.flags & flagBits) > 0;
        if (clearBit) {
            this.flags = (flagBits ^ this.flags);
        }
        return clearBit;
    }

    public final float getDayTextSize(float n) {
        int int1 = 3;
        synchronized (this) {
            try {
                // The day text size uses the same neutral default "3" and the same 0 to 6 range as
                // the other sizes.
                final int parsed = Integer.parseInt(
                        PreferenceManager.getDefaultSharedPreferences(this.context)
                            .getString(this.context.getString(R.string.pref_key_day_text_size), AppSettings.defaultOffsetIndex));
                if (parsed >= 0 && parsed <= 6) {
                    int1 = parsed;
                }
            }
            catch (NumberFormatException ex) {
                // keep the neutral offset
            }
        }
        return applyOffsetByIndex(n, int1);
    }

    /**
     * Defaults to true when the preference was never set.
     */
    public final synchronized boolean isShowDayTasks() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.context.getString(R.string.pref_key_day_show_tasks), true);
    }

    /**
     * Uses the passed context instead of the stored one; false when unset.
     */
    public final synchronized boolean isShowBirthdays(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_show_birthdays), false);
    }

    /**
     * Accepts 0 to 2 and defaults to 1. This key is one of those shifted up by one during the
     * version migration in getInstance.
     */
    public final synchronized int getDayTimeRange() {
        int int2 = 1;
        try {
            final int int1 = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_day_time_range), AppSettings.defaultMode));
            if (int1 >= 0 && int1 <= 2) {
                int2 = int1;
            }
        }
        catch (NumberFormatException ex) {
            int2 = 1;
        }
        return int2;
    }

    /**
     * Reads the month show-tasks preference; true when unset.
     */
    public final synchronized boolean isAnimationEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.context.getString(R.string.pref_key_month_show_tasks), true);
    }

    /**
     * Stored as a string; "-1" when unset. A non-numeric value throws NumberFormatException.
     */
    public final synchronized long getSelectedCalendarId() {
        return Long.parseLong(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.setting_display_calendar), "-1"));
    }

    public final synchronized boolean isSkipUploadSync() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.context.getString(R.string.pref_key_skip_upload_sync), false);
    }

    /**
     * The default is built here as String.valueOf(3), which equals defaultOffsetIndex.
     */
    public final float getDetailTextSize(float n) {
        int parseInt = 3;
        synchronized (this) {
            try {
                final int parsed = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_detail_text_size), String.valueOf(3)));
                if (parsed >= 0 && parsed <= 6) {
                    parseInt = parsed;
                }
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return applyOffsetByIndex(n, parseInt);
    }

    public final synchronized boolean isShowPhotos() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.context.getString(R.string.pref_key_show_photos), true);
    }

    public final synchronized boolean isIncludePngPhotos() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.context.getString(R.string.pref_key_photos_include_png), false);
    }

    /**
     * Reads a stored choice from 0 to 3, treating anything else as 0, and then remaps it: 0 stays
     * 0, 1 becomes 2, 2 becomes 3 and 3 becomes 1.
     */
    public final int getDefaultViewIndex() {
        int int1 = 0;
        synchronized (this) {
            try {
                final int parsed = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context)
                        .getString(this.context.getString(R.string.pref_key_default_reminder_method), AppSettings.defaultSelection));
                if (parsed >= 0 && parsed <= 3) {
                    int1 = parsed;
                }
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        // Maps the stored setting to the view index used by the screens
        switch (int1) {
            case 1: {
                int1 = 2;
            } break;
            case 2: {
                int1 = 3;
            } break;
            case 3: {
                int1 = 1;
            } break;
            default: {
                int1 = 0;
            } break;
        }
        return int1;
    }

    /**
     * Uses the passed context; opaque black when unset.
     */
    public final synchronized int getBirthdayColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.pref_key_birthday_color), Color.BLACK);
    }

    public final synchronized boolean isShowWeekTimes() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.context.getString(R.string.pref_key_week_show_times), false);
    }

    public final synchronized boolean isDisplayOptionEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.context.getString(R.string.pref_key_display_option), true);
    }

    public final synchronized String getSecondaryFontPath() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.key_preference_calendar_list_base_font_fallback), "");
    }

    /**
     * Only sets bits, so any bits already set stay set until clearFlagBit removes them.
     */
    public final void addFlag(int flagBits) {
        this.flags = flagBits | this.flags;
    }

    /**
     * Same loading and fallback as getPrimaryTypeface, applied to the fallback font path.
     */
    public final Typeface getSecondaryTypeface() {
        final String secondaryFontPath = getSecondaryFontPath();
        Typeface create;
        if (CalendarHelper.isFontFile(secondaryFontPath)) {
            try {
                create = Typeface.createFromFile(secondaryFontPath);
                return create;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        create = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        return create;
    }

    public final synchronized long getDefaultCalendarId() {
        // Uses the application context, so the default preferences file is the same one the other
        // methods read.
        final Context applicationContext = this.context.getApplicationContext();
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        final String string = applicationContext.getString(R.string.setting_default_calendar);
        final String string2 = defaultSharedPreferences.getString(string, null);
        long int1 = 0L;
        // When nothing is stored, the entry for the locale's country is written and returned, so
        // later calls read it back. A country not in defaultCalendarIdsByCountry gives 0 and writes
        // nothing, so the lookup repeats on the next call.
        if (TextUtils.isEmpty(string2)) {
            // Example: with country "JP" and nothing stored, "-9" is written and -9 is returned.
            final String country = Locale.getDefault().getCountry();
            if (AppSettings.defaultCalendarIdsByCountry.containsKey(country)) {
                final long longValue = AppSettings.defaultCalendarIdsByCountry.get(country);
                final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                edit.putString(string, String.valueOf(longValue));
                edit.commit();
                int1 = longValue;
            }
        }
        else {
            try {
                // A non-numeric stored value is printed and the method returns 0.
                int1 = Long.parseLong(string2);
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return int1;
    }

    /**
     * Stored as a decimal string, which getSelectedCalendarId parses back with Long.parseLong.
     */
    public final synchronized void setSelectedCalendarId(long n) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        edit.putString(this.context.getResources().getString(R.string.setting_display_calendar), String.valueOf(n));
        edit.commit();
    }

    /**
     * Deserializes the list written by saveImageTargetFolders. A missing file, a corrupt stream or
     * an unknown class is printed and returns null, so callers treat null as no folders.
     */
    public final List<String> getImageTargetFolders() {
        Object folders = null;
        FileInputStream openFileInput = null;
        try {
            openFileInput = this.context.openFileInput("image_target_folder.dat");
            folders = new ObjectInputStream(openFileInput).readObject();
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        catch (StreamCorruptedException ex) {
            ex.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
        finally {
            // The file stream is closed on every path once it has been opened, including after a
            // read error.
            if (null != openFileInput) {
                try {
                    openFileInput.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return (List<String>)folders;
    }

    /**
     * Private mode replaces the whole file. Returns false when opening or writing fails.
     */
    public final boolean saveImageTargetFolders(final ArrayList list) {
        FileOutputStream openFileOutput = null;
        try {
            openFileOutput = this.context.openFileOutput("image_target_folder.dat", Context.MODE_PRIVATE);
            // The whole list is written as one serialized object; getImageTargetFolders reads it
            // back with readObject.
            new ObjectOutputStream(openFileOutput).writeObject(list);
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return false;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        finally {
            // Closing happens in finally, so the stream is released even when the method returns
            // false.
            if (null != openFileOutput) {
                try {
                    openFileOutput.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Accepts only 0 or 1; an unset, bad or out-of-range value gives 0.
     */
    public final synchronized int getNewEventAllDay() {
        int int2 = 0;
        try {
            final int int1 = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.pref_key_new_event_all_day), AppSettings.defaultState));
            if (int1 >= 0 && int1 <= 1) {
                int2 = int1;
            }
        }
        catch (NumberFormatException ex) {
            int2 = 0;
        }
        return int2;
    }

    /**
     * Delegates to setLastScreenId, which takes the same lock again on this object.
     */
    public final synchronized void setLastScreenIdValue(int screenId) {
        setLastScreenId(screenId);
    }
}
