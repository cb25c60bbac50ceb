/*
 * Base service holding the state a calendar widget needs to build its RemoteViews: view-id tables
 * for weekday cells, week rows, column backgrounds, more cells and cell layouts, plus theme,
 * settings, holiday and time fields. The nested types carry event data. WidgetEvent turns an
 * event's start and end millis into Julian days and time ints. EventCellData places one event in a
 * column with a layout weight, and FixedRowData gathers events for one integer day. These types
 * only hold and convert values; nothing here draws.
 */
package jp.co.gartalin.refills;

import app.ui.Holiday;
import app.ui.RefTime;
import util.StringFormatter;
import androidx.collection.SparseArrayCompat;

import android.app.Service;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public abstract class CalendarWidgetService2 extends Service {

    /**
     * Seven ids, index 0 to 6, the same length as columnIds and moreCellIds, so one column index
     * can address all three tables.
     */
    public final int cellIds[] = {
            R.id.calendar_weekday0, R.id.calendar_weekday1, R.id.calendar_weekday2, R.id.calendar_weekday3, R.id.calendar_weekday4, R.id.calendar_weekday5, R.id.calendar_weekday6
    };
    public final RefTime today = new RefTime();
    public RefillsApplication application = null;
    public RemoteViews remoteViews;
    public Resources resources;
    public ThemeLoader.MonthDesign monthDesign;
    public ThemeLoader theme = null;
    public AppSettings settings = null;
    public RefTime time;
    public int backgroundAlpha;
    public int colorMask;
    /**
     * Six ids, one per week row, index 0 to 5.
     */
    public static final int rowIds[] = {
            R.id.calendar_week_row0, R.id.calendar_week_row1, R.id.calendar_week_row2, R.id.calendar_week_row3, R.id.calendar_week_row4, R.id.calendar_week_row5
    };
    public static final int columnIds[] = {
            R.id.calendar_column_bg0, R.id.calendar_column_bg1, R.id.calendar_column_bg2, R.id.calendar_column_bg3, R.id.calendar_column_bg4, R.id.calendar_column_bg5, R.id.calendar_column_bg6
    };
    public static final int moreCellIds[] = {
            R.id.calendar_more_cell0, R.id.calendar_more_cell1, R.id.calendar_more_cell2, R.id.calendar_more_cell3, R.id.calendar_more_cell4, R.id.calendar_more_cell5, R.id.calendar_more_cell6
    };
    /**
     * Seven layout ids, in the order of their names 1 to 7.
     */
    public static final int cellLayoutIds[] = {
            R.layout.calendar_widget_cell_1, R.layout.calendar_widget_cell_2, R.layout.calendar_widget_cell_3, R.layout.calendar_widget_cell_4, R.layout.calendar_widget_cell_5, R.layout.calendar_widget_cell_6, R.layout.calendar_widget_cell_7
    };

    /**
     * Holidays keyed by an int. It stays null until something assigns it.
     */
    public SparseArrayCompat<Holiday> holidays = null;
    public int widgetId = 0;

    public Bitmap bitmap = null;

    /**
     * Events for one day, held in eventList under int keys. integerDay is fixed in the constructor
     * and never changes.
     */
    public static final class FixedRowData {

        public final SparseArrayCompat<WidgetEvent> eventList = new SparseArrayCompat<WidgetEvent>();
        public final int integerDay;

        public FixedRowData(int i) {
            integerDay = i;
        }

        public final java.lang.String toString() {
            // hasPhotos is always printed as the constant false, because the class holds no photo
            // data.
            return "FixedRowEventData{integerDay=" + integerDay + ", hasPhotos=" + false + ", eventList=" + eventList + "}";
        }
    }

    /**
     * One event placed in a column. Only layoutWeight can change after construction.
     */
    public static final class EventCellData {

        public int layoutWeight;
        public final WidgetEvent event;
        public final int julianDay;
        public final int column;

        /**
         * The no-argument form gives an empty cell: no event, weight 0, day 0 and column 0.
         */
        public EventCellData() {
            layoutWeight = 0;
            event = null;
            julianDay = 0;
            column = 0;
        }

        public final java.lang.String toString() {
            return (new StringBuilder()).append("CalendarEventCellData{mLayoutWeight=").append(layoutWeight).append(", mEvent=").append(event).append(", mJulianDay=").append(julianDay).append(", mColumn=").append(column).append("}").toString();
        }

        public EventCellData(int layoutWeight, WidgetEvent event, int julianDay, int column) {
            this.layoutWeight = layoutWeight;
            this.event = event;
            this.julianDay = julianDay;
            this.column = column;
        }
    }

    /**
     * Inner rather than static, so a WidgetEvent can only be created through a service instance.
     */
    public final class WidgetEvent
    {

        public final java.lang.String toString()
        {
            // Event type 1 and completedTask false are fixed text. The builder, the attendee
            // status and the closing text are handed to StringFormatter.build.
            return StringFormatter.build((new StringBuilder("WidgetCommonEvent{mEventType=1, mEventId=")).append(eventId).append(", mTitle='").append(title).append("', mStart=").append(startMillis).append(", mStartDate=").append(startDate).append(", mStartTime=").append(startTime).append(", mEnd=").append(endMillis).append(", mEndDate=").append(endDate).append(", mEndTime=").append(endTime).append(", mAllDay=").append(allDay).append(", mCalendarId=").append(calendarId).append(", mEventColor=").append(eventColor).append(", mSelfAttendeeStatus="), selfAttendeeStatus, ", mCompletedTask=false}");
        }

        public final long eventId;
        public final java.lang.String title;
        public final long startMillis;
        public int startDate;
        public int startTime;
        public final long endMillis;
        public int endDate;
        public int endTime;
        public final boolean allDay;
        public final long calendarId;
        public final int eventColor;
        public final int selfAttendeeStatus;

        /**
         * timezone is used only to convert the two millis values and is not stored. It is ignored
         * for all-day events.
         */
        public WidgetEvent(long eventId, java.lang.String title, long startMillis, long endMillis, boolean allDay, java.lang.String timezone, long calendarId, int eventColor, int selfAttendeeStatus)
        {
            // -1 marks a value not yet computed. The conversions below always overwrite all four.
            startDate = -1;
            startTime = -1;
            endDate = -1;
            endTime = -1;
            this.eventId = eventId;
            this.title = title;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.allDay = allDay;
            this.calendarId = calendarId;
            this.eventColor = eventColor;
            this.selfAttendeeStatus = selfAttendeeStatus;
            // All-day events are read in UTC so their dates don't shift with the device's zone.
            // Timed events use the given timezone.
            RefTime o = new RefTime();
            if(allDay)
            {
                o.setTimezone("UTC");
            } else
            {
                o.setTimezone(timezone);
            }
            // One RefTime is reused for start and end, so both are read in the zone chosen above.
            o.setMillis(startMillis);
            startDate = o.getJulianDay();
            startTime = o.toTimeInt();
            o.setMillis(endMillis);
            endDate = o.getJulianDay();
            endTime = o.toTimeInt();
            // An end exactly at midnight counts as 24:00 of the previous day
            if(endTime == 0)
            {
                // Going back one millisecond lands in the previous day. For example, an end at
                // 00:00 of Julian day D gives endTime 0, so endDate becomes D-1 and endTime
                // becomes 0x960, which is 2400.
                o.setMillis(endMillis - 1L);
                endDate = o.getJulianDay();
                endTime = 0x960;
            }
        }
    }


}
