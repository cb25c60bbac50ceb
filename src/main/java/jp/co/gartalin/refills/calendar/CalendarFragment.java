/*
 * Base fragment for calendar screens that loads a theme for the current view size and keeps events
 * and day colors in step with it. onCreateView registers a broadcast receiver, onActivityCreated
 * sets the settings repository and the layout listener, and onDestroyView removes both. Each size
 * change in onGlobalLayout re-reads the arguments, obtains a ThemeLoader and then calls the hooks
 * onThemeLoaded, onLayoutChanged and reloadEvents, which subclasses override. Redraw and reload
 * broadcasts act at once while the fragment is resumed; otherwise they set volatile flags that
 * onResume consumes. Nested types model events and order them, and two AsyncTask bases read
 * events, tasks, birthdays, photos, calendar colors and day colors from content providers.
 */
package jp.co.gartalin.refills.calendar;

import app.ui.GoogleTaskStore;
import app.ui.RefillsTaskStore;
import app.ui.Task2;

import app.calendar.CalendarInfo;
import app.calendar.CalendarInstance;
import app.birthday.BirthdayLoader;
import app.support.PermissionChecker;
import compat.ReceiverCompat;
import util.StringFormatter;
import text.TextFormatter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.CalendarColorStore;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.ThemeLoader;
import jp.co.gartalin.refills.provider.ExtendedDateProperties;
import jp.co.gartalin.refills.view.LabelView;

import logging.Logger;

/**
 * Listens for gestures and for global layout; only onGlobalLayout is implemented here, and it is
 * the single place where the theme and the layout are rebuilt.
 */
public abstract class CalendarFragment extends Fragment implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Julian day of the last day set in the static block, computed in UTC.
     */
    public static final int MAX_JULIAN_DAY;

    /**
     * Midnight after that last day in UTC, so the final day is fully inside the range;
     * queryInstances clamps its end to this value.
     */
    public static final long MAX_TIME_MILLIS;

    /** Julian days of one week, Sunday to Saturday. */
    public static final int[] WEEKDAY_JULIAN_DAYS;

    /**
     * True when the fragment renders a theme preview rather than the selected theme; read from the
     * arguments by loadArguments.
     */
    public boolean previewMode;

    /**
     * Key of the catalog to preview, used only when previewMode is true; it defaults to 0.
     */
    public int previewId;

    public LabelView firstLabel;

    public LabelView secondLabel;

    public LabelView thirdLabel;

    public LabelView fourthLabel;

    public LabelView fifthLabel;

    public LabelView sixthLabel;

    public ProgressBar progressBar;

    /**
     * The last ThemeLoader handed to onThemeLoaded; setting it to null makes the next obtained
     * non-null theme count as new.
     */
    public ThemeLoader layout = null;
    /**
     * Set in onActivityCreated; onGlobalLayout and the load tasks use it, so they must not run
     * before that call.
     */
    public AppSettings repository = null;

    /**
     * Last measured view width; 0 together with lastHeight forces onGlobalLayout to rebuild on its
     * next call.
     */
    public int lastWidth = 0;

    public int lastHeight = 0;

    public Typeface primaryTypeface = null;

    public Typeface secondaryTypeface = null;

    /**
     * Handles three actions. A redraw resets the cached size and theme and rebuilds now if the
     * fragment is resumed, or defers through redrawPending. A forced reload reloads now or defers.
     * A plain reload always defers to the next onResume.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            intent.getAction();
            String action = intent.getAction();
            // A rebuild through onGlobalLayout also ends in reloadEvents, so a pending reload is
            // cleared along with the redraw.
            if ("jp.co.gartalin.refills.calendar.CalendarFragment.ACTION_REDRAW".equals(action)) {
                if (CalendarFragment.this.isResumed()) {
                    CalendarFragment.this.lastWidth = 0;
                    CalendarFragment.this.lastHeight = 0;
                    CalendarFragment.this.layout = null;
                    CalendarFragment.this.onGlobalLayout();
                    CalendarFragment.this.redrawPending = false;
                    CalendarFragment.this.reloadPending = false;
                } else {
                    CalendarFragment.this.redrawPending = true;
                }
            } else if ("jp.co.gartalin.refills.calendar.CalendarFragment.ACTION_RELOAD_EVENT_FORCE".equals(action)) {
                if (CalendarFragment.this.isResumed()) {
                    CalendarFragment.this.reloadEvents();
                    CalendarFragment.this.reloadPending = false;
                } else {
                    CalendarFragment.this.reloadPending = true;
                }
            } else if ("jp.co.gartalin.refills.calendar.CalendarFragment.ACTION_RELOAD_EVENT".equals(action)) {
                // Sets the flag even when resumed, so the reload waits for the next onResume.
                CalendarFragment.this.reloadPending = true;
            }
        }
    };

    /**
     * Written by the receiver and read in onResume; volatile makes each write visible to the
     * thread that reads it.
     */
    public volatile boolean redrawPending = false;

    /**
     * Cleared after any reload, including the one done by a redraw.
     */
    public volatile boolean reloadPending = false;

    static {
        // Month 11 in Time is the last month of the year, since months count from 0;
        // normalize(true) turns the fields into UTC millis.
        Time time = new Time("UTC");
        time.set(31, 11, 2035);
        long lastDay = time.normalize(true);
        MAX_JULIAN_DAY = Time.getJulianDay(lastDay, time.gmtoff);
        // Adding one day moves from the start of the last day to the moment it ends.
        MAX_TIME_MILLIS = lastDay + DateUtils.DAY_IN_MILLIS;
        WEEKDAY_JULIAN_DAYS = new int[]{2440584, 2440585, 2440586, 2440587, 2440588, 2440582, 2440583};
    }

    /**
     * Formats millis as hour and minute in the given zone. In 24-hour mode 13:05 gives "13:05".
     * Otherwise hour 0 gives "12:07a", hours 1 to 11 keep their number with "a", hour 12 gives
     * "12:30p", and 13:05 gives "1:05p".
     */
    public static String formatTime(String timeZone, boolean is24Hour, long millis) {
        Time time = new Time(timeZone);
        time.set(millis);
        if (is24Hour) {
            return String.format("%d:%02d", Integer.valueOf(time.hour), Integer.valueOf(time.minute));
        }
        // The chain checks midnight first, then morning, then noon, and subtracts 12 for every
        // later hour.
        return time.hour == 0 ? String.format("%d:%02da", 12, Integer.valueOf(time.minute)) : time.hour < 12 ? String.format("%d:%02da", Integer.valueOf(time.hour), Integer.valueOf(time.minute)) : time.hour == 12 ? String.format("%d:%02dp", 12, Integer.valueOf(time.minute)) : String.format("%d:%02dp", Integer.valueOf(time.hour - 12), Integer.valueOf(time.minute));
    }

    /**
     * Walks the view tree depth first and clears image and background drawables on each view, so
     * the views stop holding references to them.
     */
    public final void releaseDrawables(View view) {
        if (view != null) {
            if (view instanceof ImageButton) {
                ((ImageButton) view).setImageDrawable(null);
            } else if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
            }
            // Every view loses its background, not only image views.
            view.setBackgroundDrawable(null);
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    releaseDrawables(viewGroup.getChildAt(i));
                }
            }
        }
    }

    /**
     * Returns the drawable for resId either from this app or from the theme package given by
     * catalogId and themePackage.
     */
    public final Drawable loadDrawable(int catalogId, String themePackage, int resId, int fallbackResId) {
        Drawable drawable;
        // Preset themes take the drawable from this app. Other themes resolve resId in
        // themePackage, and fall back to fallbackResId from this app if the package or resource
        // is missing.
        if (AppSettings.isValidPresetIndex(catalogId)) {
            drawable = getResources().getDrawable(resId);
        } else {
            try {
                // CONTEXT_IGNORE_SECURITY allows a context for another package; resId is then
                // looked up in that package's resources, not this app's.
                drawable = getActivity().createPackageContext(themePackage, Context.CONTEXT_IGNORE_SECURITY).getResources().getDrawable(resId);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                drawable = getResources().getDrawable(fallbackResId);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                drawable = getResources().getDrawable(fallbackResId);
            }
        }
        return drawable;
    }

    /**
     * Resets both preview fields first, so missing arguments or missing keys leave previewMode
     * false and previewId 0.
     */
    public void loadArguments() {
        this.previewMode = false;
        this.previewId = 0;
        if (getArguments() != null) {
            this.previewMode = getArguments().getBoolean("fragment_args_preview_mode");
        }
        if (getArguments() != null) {
            this.previewId = getArguments().getInt("fragment_args_preview_id");
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.repository = AppSettings.getInstance(getActivity().getApplicationContext());
        getView();
        this.lastWidth = 0;
        this.lastHeight = 0;
        getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        loadArguments();
    }

    @Override
    @SuppressLint({"UnspecifiedRegisterReceiverFlag"})
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Clears stale flags before the receiver starts to set them.
        this.redrawPending = false;
        this.reloadPending = false;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.gartalin.refills.calendar.CalendarFragment.ACTION_REDRAW");
        intentFilter.addAction("jp.co.gartalin.refills.calendar.CalendarFragment.ACTION_RELOAD_EVENT_FORCE");
        intentFilter.addAction("jp.co.gartalin.refills.calendar.CalendarFragment.ACTION_RELOAD_EVENT");
        // API 26 and later register through ReceiverCompat; older versions use the plain call.
        // onDestroyView unregisters in both cases.
        if (Build.VERSION.SDK_INT >= 26) {
            ReceiverCompat.registerReceiver(getActivity(), this.receiver, intentFilter);
        } else {
            getActivity().registerReceiver(this.receiver, intentFilter);
        }
        // Returns no view here; getView in the other callbacks relies on a view returned
        // elsewhere.
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        View view = getView();
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        getActivity().unregisterReceiver(this.receiver);
    }

    /**
     * Called by the ViewTreeObserver after every layout pass, and directly for redraws; it does
     * nothing unless the size differs from the last one seen.
     */
    @Override
    public final void onGlobalLayout() {
        if (getView() == null) {
            Logger.info("CalendarFragment", "onGlobalLayout() cause=\"getView() returned null\"");
            return;
        }
        View view = getView();
        int width = view.getWidth();
        int height = view.getHeight();
        // Example: a rotation from 720x1280 to 1280x720 passes this check, while a pass with the
        // same size returns without work.
        if (this.lastWidth != width || this.lastHeight != height) {
            loadArguments();
            this.lastWidth = width;
            this.lastHeight = height;
            int catalogId = 0;
            String catalogPackage = "";
            // In preview mode the catalog key is previewId and its package comes from the saved
            // catalogs looked up by that key; otherwise both come from the selected catalog.
            if (this.previewMode) {
                catalogId = this.previewId;
                catalogPackage = (String) this.repository.getSavedCatalogs(getActivity()).get(catalogId);
            } else {
                int selectedCatalogId = this.repository.getSelectedCatalogId(getActivity());
                catalogPackage = this.repository.getSelectedCatalogPackage(getActivity());
                catalogId = selectedCatalogId;
            }
            Context context = getActivity();
            Configuration configuration = context.getResources().getConfiguration();
            // The theme depends on catalog, package, the new size, the screen size bucket taken
            // with SCREENLAYOUT_SIZE_MASK, and the orientation.
            ThemeLoader obtain = ThemeLoader.obtain(context, catalogId, catalogPackage, this.lastWidth, this.lastHeight, configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK, configuration.orientation);
            // onThemeLoaded runs only for a new theme object, while onLayoutChanged and
            // reloadEvents run on every size change.
            if (obtain != this.layout) {
                this.layout = obtain;
                onThemeLoaded(this.layout);
            }
            onLayoutChanged();
            reloadEvents();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.redrawPending) {
            this.lastWidth = 0;
            this.lastHeight = 0;
            this.layout = null;
            onGlobalLayout();
            this.redrawPending = false;
            this.reloadPending = false;
        }
        if (this.reloadPending) {
            reloadEvents();
            this.reloadPending = false;
        }
    }

    /**
     * Base hook refreshes both typefaces from the repository; subclasses that override it should
     * call it to keep them current.
     */
    public void onThemeLoaded(ThemeLoader themeLoader) {
        this.primaryTypeface = this.repository.getPrimaryTypeface();
        this.secondaryTypeface = this.repository.getSecondaryTypeface();
    }

    /**
     * Replaces the stored color type of a day. Types 1 to 3 store only the type,
     * type 4 also stores a custom color.
     */
    public final boolean setDateColorType(int julianDay, int colorType) {
        // Builds one batch for the day: two deletes that clear any stored type and color, then the
        // inserts for the new type.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri uri = ExtendedDateProperties.CONTENT_URI;
        ContentProviderOperation.Builder deleteType = ContentProviderOperation.newDelete(uri);
        String[] typeArgs = new String[2];
        typeArgs[0] = String.valueOf(julianDay);
        ExtendedDateProperties.Names colorTypeName = ExtendedDateProperties.Names.COLOR_TYPE;
        typeArgs[1] = colorTypeName.name();
        // Each delete matches on julian_day and the property name, so other properties of the same
        // day stay untouched.
        deleteType.withSelection("julian_day = ? AND name = ? ", typeArgs);
        operations.add(deleteType.build());
        ContentProviderOperation.Builder deleteColor = ContentProviderOperation.newDelete(uri);
        String[] colorArgs = new String[2];
        colorArgs[0] = String.valueOf(julianDay);
        ExtendedDateProperties.Names colorName = ExtendedDateProperties.Names.COLOR;
        colorArgs[1] = colorName.name();
        deleteColor.withSelection("julian_day = ? AND name = ? ", colorArgs);
        operations.add(deleteColor.build());
        // Types 1 to 3 go to the else branch; type 4 inserts type and color; any other value only
        // clears the day.
        if (colorType != 1 && colorType != 2 && colorType != 3) {
            if (colorType == 4) {
                ContentProviderOperation.Builder insertType = ContentProviderOperation.newInsert(uri);
                insertType.withValue("julian_day", julianDay);
                insertType.withValue("name", colorTypeName.name());
                insertType.withValue("value", colorType);
                operations.add(insertType.build());
                ContentProviderOperation.Builder insertColor = ContentProviderOperation.newInsert(uri);
                insertColor.withValue("julian_day", julianDay);
                insertColor.withValue("name", colorName.name());
                insertColor.withValue("value", Color.BLACK);
                operations.add(insertColor.build());
            }
        } else {
            ContentProviderOperation.Builder insertType = ContentProviderOperation.newInsert(uri);
            insertType.withValue("julian_day", julianDay);
            insertType.withValue("name", colorTypeName.name());
            insertType.withValue("value", colorType);
            operations.add(insertType.build());
        }
        try {
            // The batch is sent to the provider authority as one call; a RemoteException or
            // OperationApplicationException is printed and makes the method return false.
            Arrays.toString(getActivity().getContentResolver()
                    .applyBatch("jp.co.gartalin.refills.lite.provider.RefillsContentProvider", operations));
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Hook for subclasses, called after each size change once the theme is in place.
     */
    public void onLayoutChanged() {
    }

    /**
     * Hook for subclasses; the receiver, onResume and onGlobalLayout all end up here.
     */
    public void reloadEvents() {
    }

    /**
     * Applies position, gravity, text size with its unit, typeface with the design's style, and
     * text color from one LabelDesign.
     */
    public final void applyCellStyle(LabelView labelView, ThemeLoader.LabelDesign cellStyle, Typeface typeface) {
        int i = cellStyle.typeStyle;
        setLayoutRect(cellStyle.rect, labelView);
        labelView.setGravity(cellStyle.align);
        labelView.setTextSizeInUnit(cellStyle.fontSizeUnit, cellStyle.fontSize);
        labelView.setTypefaceStyle(typeface, i);
        labelView.setTextColor(cellStyle.color);
    }

    /**
     * The rect gives width, height and the top-left position, so the view's parent must be an
     * AbsoluteLayout for the position to apply.
     */
    public final void setLayoutRect(Rect rect, View view) {
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(rect.width(), rect.height(), rect.left, rect.top));
    }

    /**
     * Orders all-day events before any timed event, then by start day, start minute, event type,
     * open tasks before completed ones, later end first, calendar id and event id.
     */
    public static final class EventComparator implements Comparator {
        @Override
        public final int compare(Object obj, Object obj2) {
            CalendarEvent calendarEvent = (CalendarEvent) obj;
            CalendarEvent calendarEvent2 = (CalendarEvent) obj2;
            int allDay = calendarEvent.allDay ? 1 : 0;
            int otherAllDay = calendarEvent2.allDay ? 1 : 0;
            if (allDay != otherAllDay) {
                // With allDay 1 and the other 0 this returns -1, so the all-day event sorts first.
                return otherAllDay - allDay;
            }
            if (calendarEvent.startDay != calendarEvent2.startDay) {
                return calendarEvent.startDay - calendarEvent2.startDay;
            }
            if (calendarEvent.startMinute != calendarEvent2.startMinute) {
                return calendarEvent.startMinute - calendarEvent2.startMinute;
            }
            if (calendarEvent.eventType != calendarEvent2.eventType) {
                return calendarEvent.eventType - calendarEvent2.eventType;
            }
            // An incomplete task (0) sorts before a completed one (1).
            int completed = calendarEvent.completedTask ? 1 : 0;
            int otherCompleted = calendarEvent2.completedTask ? 1 : 0;
            if (completed != otherCompleted) {
                return completed - otherCompleted;
            }
            if (calendarEvent.endDay != calendarEvent2.endDay) {
                // Reversed operands: for equal starts, the event that ends later, meaning the
                // longer one, comes first.
                return calendarEvent2.endDay - calendarEvent.endDay;
            }
            if (calendarEvent.endMinute != calendarEvent2.endMinute) {
                return calendarEvent2.endMinute - calendarEvent.endMinute;
            }
            if (calendarEvent.calendarId != calendarEvent2.calendarId) {
                // Ids are longs; the difference is cast to int for the result.
                return (int) (calendarEvent.calendarId - calendarEvent2.calendarId);
            }
            if (calendarEvent.eventId == calendarEvent2.eventId) {
                return 0;
            }
            return (int) (calendarEvent.eventId - calendarEvent2.eventId);
        }
    }

    /**
     * Same keys as EventComparator except start day comes first, so all-day events lead only
     * within their own day.
     */
    public static final class EventStartComparator implements Comparator {
        @Override
        public final int compare(Object obj, Object obj2) {
            CalendarEvent calendarEvent = (CalendarEvent) obj;
            CalendarEvent calendarEvent2 = (CalendarEvent) obj2;
            if (calendarEvent.startDay != calendarEvent2.startDay) {
                return calendarEvent.startDay - calendarEvent2.startDay;
            }
            int allDay = calendarEvent.allDay ? 1 : 0;
            int otherAllDay = calendarEvent2.allDay ? 1 : 0;
            if (allDay != otherAllDay) {
                return otherAllDay - allDay;
            }
            if (calendarEvent.startMinute != calendarEvent2.startMinute) {
                return calendarEvent.startMinute - calendarEvent2.startMinute;
            }
            if (calendarEvent.eventType != calendarEvent2.eventType) {
                return calendarEvent.eventType - calendarEvent2.eventType;
            }
            int completed = calendarEvent.completedTask ? 1 : 0;
            int otherCompleted = calendarEvent2.completedTask ? 1 : 0;
            if (completed != otherCompleted) {
                return completed - otherCompleted;
            }
            if (calendarEvent.endDay != calendarEvent2.endDay) {
                return calendarEvent2.endDay - calendarEvent.endDay;
            }
            if (calendarEvent.endMinute != calendarEvent2.endMinute) {
                return calendarEvent2.endMinute - calendarEvent.endMinute;
            }
            if (calendarEvent.calendarId != calendarEvent2.calendarId) {
                return (int) (calendarEvent.calendarId - calendarEvent2.calendarId);
            }
            if (calendarEvent.eventId == calendarEvent2.eventId) {
                return 0;
            }
            return (int) (calendarEvent.eventId - calendarEvent2.eventId);
        }
    }

    /**
     * One item shown on the calendar: a calendar event, task, birthday or other entry, with its
     * start and end turned into julian day and minute of day.
     */
    public static final class CalendarEvent {

        /**
         * Julian day of the start, -1 until the constructor computes it.
         */
        public int startDay;

        /**
         * Minutes since midnight of the start, 0 to 1439.
         */
        public int startMinute;

        public int endDay;

        public int endMinute;

        public boolean isMemo;

        public boolean isDiary;

        public int eventType;

        public final long eventId;

        public final String title;

        public final long start;

        /**
         * Not final, because tasks, birthdays and other types replace the passed end with one
         * derived from start.
         */
        public long end;

        public final boolean allDay;

        public final String timeZone;

        public final long calendarId;

        public int eventColor;

        public final int selfAttendeeStatus;

        public final boolean completedTask;

        public final boolean hasNotes;

        public final boolean hasReminder;

        public final boolean isRepeat;

        public final int orientation;

        /**
         * Lazily created map from gauge index to GaugeEntry; null until getGaugeList or putGauge
         * first needs it.
         */
        public TreeMap gaugeList;

        public long gaugeStart;

        public long gaugeEnd;

        /**
         * Picks the zone for the day math by type: type 1 uses UTC when all-day and the event zone
         * otherwise, types 2 and 3 always use UTC, other types use the event zone.
         */
        public CalendarEvent(int eventType, long eventId, String title, long start, long end, boolean allDay, String timeZone, long calendarId, int eventColor, int selfAttendeeStatus, boolean completedTask, boolean hasNotes, boolean hasReminder, boolean isRepeat, int orientation) {
            Time time;
            this.startDay = -1;
            this.startMinute = -1;
            this.endDay = -1;
            this.endMinute = -1;
            this.isMemo = false;
            this.isDiary = false;
            this.eventType = eventType;
            this.eventId = eventId;
            this.title = title;
            this.start = start;
            this.end = end;
            this.allDay = allDay;
            this.timeZone = timeZone;
            this.calendarId = calendarId;
            this.eventColor = eventColor;
            this.selfAttendeeStatus = selfAttendeeStatus;
            this.completedTask = completedTask;
            this.hasNotes = hasNotes;
            this.hasReminder = hasReminder;
            this.isRepeat = isRepeat;
            this.orientation = orientation;
            this.gaugeList = null;
            this.gaugeStart = -1L;
            this.gaugeEnd = -1L;
            switch (eventType) {
                case 1:
                    if (allDay) {
                        time = new Time("UTC");
                        break;
                    } else {
                        time = new Time(timeZone);
                        break;
                    }
                case 2:
                case 3:
                    time = new Time("UTC");
                    break;
                case 4:
                default:
                    time = new Time(timeZone);
                    break;
            }
            // Example: a start at 09:30 in the chosen zone gives startMinute 9*60+30 = 570.
            time.set(start);
            this.startDay = Time.getJulianDay(start, time.gmtoff);
            this.startMinute = (time.hour * 60) + time.minute;
            // Type 1 keeps its real end; types 2 and 3 fill the whole start day; other types
            // become a point at the start.
            switch (eventType) {
                case 1:
                    time.set(end);
                    this.endDay = Time.getJulianDay(end, time.gmtoff);
                    this.endMinute = (time.hour * 60) + time.minute;
                    // an event ending exactly at midnight ends at the close of the previous day
                    if (start < end && this.endMinute == 0) {
                        this.endDay--;
                        this.endMinute = 1440;
                        return;
                    }
                    return;
                case 2:
                case 3:
                    // The end is set one day after the start, and endMinute 1440 marks the end of
                    // the start day.
                    this.end = start + DateUtils.DAY_IN_MILLIS;
                    this.endDay = this.startDay;
                    this.endMinute = 1440;
                    return;
                case 4:
                default:
                    // End equals start, so such items have no duration.
                    this.end = start;
                    this.endDay = this.startDay;
                    this.endMinute = this.startMinute;
                    return;
            }
        }

        /**
         * Creates a type 1 event that is not a completed task and has orientation 0.
         */
        public CalendarEvent(long eventId, String title, long start, long end, boolean allDay, String timeZone, long calendarId, int eventColor, int selfAttendeeStatus, boolean hasNotes, boolean hasReminder, boolean isRepeat) {
            this(1, eventId, title, start, end, allDay, timeZone, calendarId, eventColor, selfAttendeeStatus, false, hasNotes, hasReminder, isRepeat, 0);
        }

        public CalendarEvent(long eventId, String title, long start, long end, boolean allDay, String timeZone, long calendarId, int eventColor, int selfAttendeeStatus) {
            this(1, eventId, title, start, end, allDay, timeZone, calendarId, eventColor, selfAttendeeStatus, false, false, false, false, 0);
        }

        /**
         * Used for tasks, birthdays and similar items with no calendar: end and calendarId are -1
         * and selfAttendeeStatus is -1 before the main constructor derives the end.
         */
        public CalendarEvent(int eventType, long eventId, String title, long start, boolean allDay, String timeZone, int eventColor, int orientation) {
            this(eventType, eventId, title, start, -1L, allDay, timeZone, -1L, eventColor, -1, false, false, false, false, orientation);
        }

        /**
         * Creates the map on first use so callers can add to it; the TreeMap keeps indexes sorted.
         */
        public final Map<Integer, GaugeEntry> getGaugeList() {
            if (this.gaugeList == null) {
                this.gaugeList = new TreeMap<>();
            }
            return this.gaugeList;
        }

        /** Stores a gauge at the index and fills every lower free index with a placeholder. */
        public final void putGauge(int index, GaugeEntry gaugeEntry) {
            // Example: putGauge(2, g) on an empty map leaves placeholders with id -1 at 0 and 1
            // and g at 2; lower entries that exist already are kept.
            if (this.gaugeList == null) {
                this.gaugeList = new TreeMap<>();
            }
            this.gaugeList.put(index, gaugeEntry);
            for (int i = 0; i < index; i++) {
                if (!this.gaugeList.containsKey(i)) {
                    this.gaugeList.put(i, new GaugeEntry(-1, Color.BLACK));
                }
            }
        }

        @Override
        public final String toString() {
            return "CalendarEvent{mEventType=" + this.eventType + ", mEventId=" + this.eventId + ", mTitle='" + this.title + "', mStart=" + this.start + ", mStartDay=" + this.startDay + ", mStartMinute=" + this.startMinute + ", mEnd=" + this.end + ", mEndDay=" + this.endDay + ", mEndMinute=" + this.endMinute + ", mAllday=" + this.allDay + ", mTimeZone='" + this.timeZone + "', mCalendarId=" + this.calendarId + ", mEventColor=" + this.eventColor + ", mSelfAttendeeStatus=" + this.selfAttendeeStatus + ", mCompletedTask=" + this.completedTask + ", mHasNotes=" + this.hasNotes + ", mHasReminder=" + this.hasReminder + ", mIsRepeat=" + this.isRepeat + ", mOrientation=" + this.orientation + ", mIsMemo=" + this.isMemo + ", mIsDiary=" + this.isDiary + ", mGaugeList=" + this.gaugeList + ", mGaugeStart=" + this.gaugeStart + ", mGaugeEnd=" + this.gaugeEnd + '}';
        }
    }

    /**
     * A gauge slot for an event; the id -1 marks a placeholder added by putGauge.
     */
    public static final class GaugeEntry {

        public final int id;

        public final int color;

        public GaugeEntry(int id, int color) {
            this.id = id;
            this.color = color;
        }
    }

    /**
     * Inner task base, so its helpers reach the fragment's activity and repository; each helper
     * queries one source and returns rows or CalendarEvent lists for a subclass to combine.
     */
    public abstract class CalendarLoadTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements MediaStore.Images.ImageColumns {
        /**
         * Columns for photo rows: id, title, date taken and orientation.
         */
        public final String[] imageProjection = {"_id", "title", "datetaken", "orientation"};

        /**
         * Read by loadCalendarColors by position: 0 is the id, 1 the owner account, 2 the color.
         */
        public final String[] calendarProjection = {"_id", "ownerAccount", "calendar_color"};

        /**
         * Examples: ("Tom", "Work") gives "Tom (Work)", ("Tom", "") gives "Tom", ("", "Work")
         * gives "(Work)", and two empty or null strings give "".
         */
        public static String appendParenthesized(String str, String str2) {
            String result;
            if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(str2)) {
                result = StringFormatter.concat(str, " (", str2, ")");
            } else if (!TextUtils.isEmpty(str)) {
                result = str;
            } else {
                result = TextUtils.isEmpty(str2) ? "" : TextFormatter.concat("(", str2, ")");
            }
            return result;
        }

        /**
         * Returns one all-day type 3 event per birthday on each day from start to end inclusive,
         * with ids counted from 1 within this call.
         */
        public final ArrayList loadBirthdays(long start, long end, int color) {
            ArrayList list = new ArrayList<>();
            Time time = new Time();
            // Both bounds are turned into julian days with the offset of a new Time before the
            // loop sets any time.
            int julianDay = Time.getJulianDay(start, time.gmtoff);
            int lastJulianDay = Time.getJulianDay(end, time.gmtoff);
            long eventId = 0L;
            for (; julianDay <= lastJulianDay; julianDay++) {
                time.timezone = "UTC";
                time.setJulianDay(julianDay);
                // Birthdays are looked up by month and day, so March 7 gives key 307 since Time
                // months count from 0.
                int monthDay = (time.month + 1) * 100 + time.monthDay;
                Fragment fragment = CalendarFragment.this;
                for (String name : BirthdayLoader.getBirthdaysOn(fragment.getActivity().getApplicationContext(), monthDay)) {
                    eventId += 1L;
                    // The title comes from the birthday_title string with the name, and the start
                    // is the UTC midnight of the day.
                    CalendarEvent calendarEvent = new CalendarEvent(3, eventId, fragment.getString(R.string.birthday_title, name), time.toMillis(true), true, "UTC", color, 0);
                    list.size();
                    list.add(calendarEvent);
                }
            }
            list.size();
            return list;
        }

        /** Reads calendar colors, darkening those whose RGB sum exceeds 300. */
        public final TreeMap loadCalendarColors() {
            TreeMap treeMap = new TreeMap<>();
            CalendarFragment fragment = CalendarFragment.this;
            // getCalendarColorMode is the switch for custom calendar colors.
            int colorMode = fragment.repository.getCalendarColorMode();
            Cursor cursor = null;
            HashMap customColors;
            if (colorMode == 1) {
                Context activity = fragment.getActivity();
                Context context = activity instanceof Activity ? activity.getApplicationContext() : activity;
                SQLiteOpenHelper databaseHelper = new CalendarColorStore(context).dbHelper;
                customColors = new HashMap<>();
                String[] columns = {"owner_account", "calendar_color"};
                SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();
                Cursor query = readableDatabase.query("calendar_color_table", columns, null, null, null, null, null);
                if (query != null) {
                    if (query.moveToFirst()) {
                        do {
                            customColors.put(query.getString(query.getColumnIndex("owner_account")), query.getInt(query.getColumnIndex("calendar_color")));
                        } while (query.moveToNext());
                    }
                    query.close();
                }
                readableDatabase.close();
            } else {
                customColors = new HashMap<>();
            }
            // Without the required permissions the cursor stays null and an empty map is returned.
            if (PermissionChecker.hasRequiredPermissions(fragment.getContext())) {
                cursor = fragment.getActivity().getContentResolver().query(CalendarInfo.CONTENT_URI, calendarProjection, null, null, null);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long calendarId = cursor.getLong(0);
                    String ownerAccount = cursor.getString(1);
                    int color = cursor.getInt(2);
                    Color.alpha(color);
                    Color.red(color);
                    Color.green(color);
                    Color.blue(color);
                    // A color with zero alpha is made fully opaque before use.
                    if (Color.alpha(color) == 0) {
                        color |= 0xff000000;
                        Color.alpha(color);
                        Color.red(color);
                        Color.green(color);
                        Color.blue(color);
                    }
                    // Lowers each nonzero channel by the same step until red plus green plus blue
                    // is at most 300. Example: white (255,255,255) sums to 765, the excess is 465,
                    // three channels give step 155, and the result (100,100,100) sums to 300.
                    while (true) {
                        int alpha = Color.alpha(color);
                        int red = Color.red(color);
                        int green = Color.green(color);
                        int blue = Color.blue(color);
                        int total = red + green + blue;
                        if (total <= 300) {
                            treeMap.put(calendarId, color);
                            // A custom color for the owner account replaces the darkened one, so
                            // custom colors are not darkened.
                            if (customColors.containsKey(ownerAccount)) {
                                treeMap.put(calendarId, (Integer) customColors.get(ownerAccount));
                            }
                            break;
                        }
                        total -= 300;
                        // Only nonzero channels share the reduction; the loop only gets here when
                        // the sum exceeds 300, so at least one is nonzero. Example: (255,255,0)
                        // has excess 210 over two channels, step 105, giving (150,150,0).
                        int channels = (red > 0 ? 1 : 0) + (green > 0 ? 1 : 0) + (blue > 0 ? 1 : 0);
                        // The division rounds up, so the excess is always covered; a channel
                        // smaller than the step drops to 0.
                        int step = total / channels + (total % channels > 0 ? 1 : 0);
                        color = Color.argb(alpha, step < red ? red - step : 0, step < green ? green - step : 0, step < blue ? blue - step : 0);
                        Color.alpha(color);
                        Color.red(color);
                        Color.green(color);
                        Color.blue(color);
                    }
                }
                cursor.close();
            }
            return treeMap;
        }

        /**
         * Queries calendar instances between start and end in the given calendars; returns null
         * when start > end after clamping or when calendarIds is null.
         */
        public final Cursor queryInstances(long start, long end, ArrayList calendarIds, String[] projection) {
            Arrays.toString(projection);
            // A start of 0 or less is clamped to 0, and an end past MAX_TIME_MILLIS is clamped to
            // it.
            if (0L >= start) {
                start = 0L;
            }
            long maxTime = CalendarFragment.MAX_TIME_MILLIS;
            if (maxTime < end) {
                end = maxTime;
            }
            if (start > end) {
                Logger.warn("SetCalendarEventTask", "[OUT]getCalendarEvents() Illegal Prameters.");
                return null;
            }
            if (calendarIds == null) {
                Logger.warn("SetCalendarEventTask", "[OUT]getCalendarEvents() Illegal Prameters.");
                return null;
            }
            Uri.Builder buildUpon = CalendarInstance.INSTANCES_URI.buildUpon();
            ContentUris.appendId(buildUpon, start);
            ContentUris.appendId(buildUpon, end);
            // Each id is followed by a comma, and the closing 0 completes the list: ids 5 and 7
            // give "calendar_id IN ( 5,7, 0 )", and an empty list gives "IN (  0 )".
            StringBuffer selection = new StringBuffer("calendar_id IN ( ");
            ArrayList selectionArgs = new ArrayList<>();
            Iterator it = calendarIds.iterator();
            while (it.hasNext()) {
                selection.append(((Long) it.next()).longValue());
                selection.append(",");
            }
            // Deleted instances are excluded; selectionArgs stays empty because the ids are
            // written into the text.
            StringBuffer fullSelection = selection.append(" 0 )  AND  deleted = 0 ");
            Cursor query = CalendarFragment.this.getActivity().getContentResolver().query(buildUpon.build(), projection, fullSelection.toString(), (String[]) selectionArgs.toArray(new String[0]), null);
            String.format("[OUT]getCalendarEvents() cursor=%s", query);
            return query;
        }

        /**
         * Queries photos taken between start and end, optionally only under the given folders;
         * returns null without an activity or the read storage permission.
         */
        public final Cursor queryImages(String[] projection, long start, long end, List<String> folders) {
            Arrays.toString(projection);
            StringBuilder selection = new StringBuilder("datetaken BETWEEN ? AND ?  AND mime_type IN ( ?, ? ) ");
            ArrayList selectionArgs = new ArrayList<>();
            CalendarFragment fragment = CalendarFragment.this;
            boolean includePng = fragment.repository.isIncludePngPhotos();
            selectionArgs.add(String.valueOf(start));
            selectionArgs.add(String.valueOf(end));
            selectionArgs.add("image/jpeg");
            // The two mime placeholders always get values; without PNG the second gets the text
            // "null", so only image/jpeg is matched.
            selectionArgs.add(includePng ? "image/png" : "null");
            if (folders != null && folders.size() > 0) {
                selection.append(" AND ( ");
                for (int i = 0; i < folders.size(); i++) {
                    String folder = folders.get(i);
                    if (i > 0) {
                        selection.append(" OR ");
                    }
                    selection.append(" _data LIKE ? ");
                    // Each folder matches any path below it, for example "/sdcard/DCIM" matches
                    // "/sdcard/DCIM/%".
                    selectionArgs.add(folder + "/%");
                }
                selection.append(" ) ");
            }
            Context activity = fragment.getActivity();
            if (activity != null) {
                ContentResolver contentResolver = activity.getContentResolver();
                // Returns null when there is no activity or read-storage permission is not granted.
                if (ContextCompat.checkSelfPermission(fragment.getContext(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    return contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection.toString(), (String[]) selectionArgs.toArray(new String[selectionArgs.size()]), null);
                }
            }
            return null;
        }

        /**
         * Returns null without the required permissions, which queryInstances then rejects.
         */
        public final ArrayList getSelectedCalendarIds() {
            CalendarFragment fragment = CalendarFragment.this;
            return PermissionChecker.hasRequiredPermissions(fragment.getContext()) ? fragment.repository.getCheckedCalendarIds() : null;
        }

        /**
         * Source 1 reads from GoogleTaskStore and any other value from RefillsTaskStore; each task
         * due in the range becomes an all-day type 2 event in UTC.
         */
        public final ArrayList loadTasks(int source, int color, long start, long end) {
            ArrayList arrayList = new ArrayList<>();
            Fragment fragment = CalendarFragment.this;
            for (Task2 task : (ArrayList<Task2>) (source == 1 ? new GoogleTaskStore(fragment.getActivity().getApplicationContext())
                    : new RefillsTaskStore(fragment.getActivity().getApplicationContext())).getTasksDueBetween(start, end)) {
                // The task's due date is the start; the -1 end is replaced by start plus one day
                // in the constructor.
                CalendarEvent calendarEvent = new CalendarEvent(2, task.taskId, task.title, task.dueDate, -1L, true, "UTC", -1L, color, -1, task.completed, false, false, false, 0);
                arrayList.size();
                arrayList.add(calendarEvent);
                // When the task is cancelled the loop stops and the events built so far are
                // returned.
                if (isCancelled()) {
                    break;
                }
            }
            arrayList.size();
            return arrayList;
        }
    }

    /**
     * Inner task base for reading per-day colors from the date properties provider.
     */
    public abstract class ColorLoadTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

        /** Maps each julian day in the range to the color of its stored color type. */
        public final TreeMap loadDateColors(int startJulianDay, int endJulianDay, int firstColor, int secondColor, int thirdColor) {
            TreeMap treeMap = new TreeMap<>();
            // The range URI carries both julian days as path ids, and the query keeps only
            // COLOR_TYPE rows.
            Uri.Builder builder = ExtendedDateProperties.RANGE_URI.buildUpon();
            ContentUris.appendId(builder, startJulianDay);
            ContentUris.appendId(builder, endJulianDay);
            Uri uri = builder.build();
            String[] selectionArgs = {ExtendedDateProperties.Names.COLOR_TYPE.name()};
            Fragment fragment = CalendarFragment.this;
            Cursor query = fragment.getActivity().getContentResolver().query(uri, ExtendedDateProperties.PROJECTION, "name = ? ", selectionArgs, null);
            if (query != null) {
                while (query.moveToNext()) {
                    // By position in PROJECTION, column 1 holds the julian day and column 3 the
                    // stored value.
                    int julianDay = query.getInt(1);
                    switch (query.getInt(3)) {
                        case 1:
                            treeMap.put(julianDay, firstColor);
                            break;
                        case 2:
                            treeMap.put(julianDay, secondColor);
                            break;
                        case 3:
                            treeMap.put(julianDay, thirdColor);
                            break;
                        case 4:
                            // Type 4 needs a second query for the day's COLOR row to get its
                            // custom color.
                            String[] colorArgs = {String.valueOf(julianDay), ExtendedDateProperties.Names.COLOR.name()};
                            Cursor colorCursor = fragment.getActivity().getContentResolver().query(ExtendedDateProperties.CONTENT_URI, ExtendedDateProperties.PROJECTION, "julian_day = ? AND name = ? ", colorArgs, null);
                            // If no COLOR row exists the day maps to 0; with several rows the last
                            // one read wins.
                            int color = 0;
                            if (colorCursor != null) {
                                while (colorCursor.moveToNext()) {
                                    color = colorCursor.getInt(3);
                                }
                                colorCursor.close();
                            }
                            treeMap.put(julianDay, color);
                            break;
                        default:
                            break;
                    }
                }
                query.close();
            }
            return treeMap;
        }
    }
}
