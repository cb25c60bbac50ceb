/*
 * Wraps an Android Time with a chosen first day of the week. It provides date arithmetic, week
 * alignment, conversion to and from packed yyyymmdd, yyyymm and hhmm integers, and several text
 * formats. Each mutator changes Time fields and then calls normalize(true), so values out of range
 * roll into the neighbouring month or year and weekDay stays current. The copy constructor shares
 * the Time instead of copying it. previousDay and both week-start methods work through such
 * copies, so they move this instance too.
 */
package app.ui;

import android.content.Context;
import android.text.format.Time;

import util.StringFormatter;
import text.TextFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class RefTime {
    /**
     * The day weeks begin on, from SUNDAY (0) to SATURDAY (6). mapWeekday reads it, and copyFrom
     * carries it across.
     */
    public int weekStart = Time.MONDAY;
    public final Time time;

    public RefTime() {
        time = new Time();
        weekStart = Time.MONDAY;
    }


    /**
     * Creates a RefTime that shares the given instance's Time object.
     */
    public RefTime(RefTime other) {
        time = other.time;
        weekStart = other.weekStart;
    }


    /**
     * Builds a new Time in the default time zone from epoch milliseconds, then normalizes it so
     * weekDay and the other derived fields are filled in.
     */
    public RefTime(long time) {
        this.time = new Time();

        this.time.set(time);
        this.time.normalize(true);

        weekStart = Time.MONDAY;
    }

    /**
     * Lookup tables indexed by weekday 0 to 6. Table k holds (weekday - k + 7) mod 7, which is how
     * far that weekday lies from a week starting on day k. For example, WEEK_SHIFT_1[0] is 6,
     * because Sunday is six days after Monday.
     */
    public static final int[] WEEK_SHIFT_6 = { 1, 2, 3, 4, 5, 6, 0 };
    public static final int[] WEEK_SHIFT_5 = { 2, 3, 4, 5, 6, 0, 1 };
    public static final int[] WEEK_SHIFT_4 = { 3, 4, 5, 6, 0, 1, 2 };
    public static final int[] WEEK_SHIFT_3 = { 4, 5, 6, 0, 1, 2, 3 };
    public static final int[] WEEK_SHIFT_2 = { 5, 6, 0, 1, 2, 3, 4 };
    public static final int[] WEEK_SHIFT_1 = { 6, 0, 1, 2, 3, 4, 5 };
    public static final int[] WEEK_SHIFT_0 = { 0, 1, 2, 3, 4, 5, 6 };

    /**
     * Returns how many days the given weekday lies after the configured start of the week.
     */
    public final int mapWeekday(int value) {
        // value must be from 0 to 6, or the table lookup throws. The default branch is reached
        // only when weekStart was assigned directly outside that range. For example, weekStart
        // WEDNESDAY with Monday (1) gives WEEK_SHIFT_3[1] = 5.
        switch (weekStart) {
            case Time.SUNDAY: return WEEK_SHIFT_0[value];
            case Time.MONDAY: return WEEK_SHIFT_1[value];
            case Time.TUESDAY: return WEEK_SHIFT_2[value];
            case Time.WEDNESDAY: return WEEK_SHIFT_3[value];
            case Time.THURSDAY: return WEEK_SHIFT_4[value];
            case Time.FRIDAY: return WEEK_SHIFT_5[value];
            case Time.SATURDAY: return WEEK_SHIFT_6[value];
            default: return value;
        }
    }


    /**
     * Adjusts the day by "numDays" amount. Negative numbers are valid.
     */
    public final void addDays(int numDays) {
        // normalize carries overflow into the month and year. For example, January 30 plus 3 days
        // becomes February 2, and -1 from the 1st gives the last day of the previous month.
        this.time.monthDay += numDays;
        this.time.normalize(true);
    }


    public final void addMonths(int numMonths) {
        // Month overflow carries into the year, so December (11) plus 1 gives January of the next
        // year. A day past the new month's end rolls into the month after it.
        this.time.month += numMonths;
        this.time.normalize(true);
    }


    public final void subtractDays(int numDays) {
        addDays(numDays * -1);
    }


    /**
     * Moves back monthDay - 1 days to day 1 of the current month; the 25th, for example, goes back
     * 24 days. The result shares this Time, so this instance also ends up on day 1.
     */
    public final RefTime previousDay() {
        RefTime result = new RefTime(this);
        result.subtractDays(time.monthDay - 1);

        return result;
    }


    /**
     * The temporary copy shares this Time, so subtracting the mapped weekday moves this instance
     * to the start of its week. For example, with weekStart MONDAY, a Thursday (4) maps to 3 and
     * moves back to that Monday. The time of day is kept.
     */
    public final void moveCopyToWeekStart() {
        RefTime tmp = new RefTime(this);
        int b = tmp.time.weekDay;
        b = mapWeekday(b);
        tmp.subtractDays(b);
    }


    /**
     * previousDay runs first and moves this instance to day 1; only then is time.weekDay read. The
     * result is therefore the week start on or before the 1st of the month.
     */
    public final void moveToWeekStart() {
        previousDay().subtractDays(mapWeekday(time.weekDay));
    }


    public final boolean isSameDay(RefTime other) {
        return this.time.year == other.time.year &&
                this.time.month == other.time.month &&
                this.time.monthDay == other.time.monthDay;
    }


    public final void setWeekStart(int value) {
        if((value >= Time.SUNDAY) && (value <= Time.SATURDAY)) {
            weekStart = value;
        }
    }

    public final int getJulianDay() {
        // Uses the instant and the current UTC offset, so the Julian day follows the local date
        // rather than the UTC date.
        final long millis = time.toMillis(true);
        final int day = Time.getJulianDay(millis, time.gmtoff);

        return day;
    }


    public final void setDate(int year, int month, int day) {
        time.set(day, month, year);
        time.normalize(true);
    }


    /**
     * Sets year, month and day from a date integer (yyyymmdd), at 00:00:00.
     *
     * @param date
     * yyyymmdd

     */
    public final void setFromDateInt(int date) {
        // Unpacks the packed date by division. 20101025 / 100 gives 201010 and day 25; 201010 /
        // 100 gives year 2010; and 201010 % 100 - 1 gives month 9, which is October counted from
        // zero.
        int date_month = date/100;
        int date_day = date%100;
        int date_year = date_month/100;
        date_month = date_month%100 - 1;
        setDate(date_year,date_month,date_day);
        setTimeOfDay(0,0,0);

    }


    /**
     * Sets year and month from a year-month integer (yyyymm), at day 1, 00:00:00.
     *
     * @param yearMonth
     * yyyymm
     */
    public final void setFromYearMonthInt(int yearMonth) {
        int year = yearMonth/100;
        int month = yearMonth%100 -1;
        int day = 1;

        setDate(year, month, day);
        setTimeOfDay(0,0,0);
    }


    public final void setTimeOfDay(int hour, int minute, int second) {
        // Keeps the date and replaces the hour, minute and second; values past their ranges roll
        // over when normalized.
        time.set(second, minute, hour, time.monthDay, time.month, time.year);
        time.normalize(true);
    }


    public final void copyFrom(RefTime t) {
        // Takes the source's time zone before setting the instant, so the fields come out as the
        // source's local date and time.
        String timezone = t.time.timezone;
        time.timezone = timezone;
        time.set(t.toMillis());
        time.normalize(true);
        setWeekStart(t.weekStart);
    }


    public final void setMillis(long time) {
        this.time.set(time);
        this.time.normalize(true);
    }


    public final long toMillis() {
        return time.toMillis(true);
    }


    public final void setTimezone(String timezone) {
        time.timezone = timezone;
        time.normalize(true);
    }


    public final String getDayString() {
        return String.valueOf(time.monthDay);
    }


    public final String getMonthString() {
        return String.valueOf(time.month + 1);
    }


    /**
     * Returns a formatted (short) date as a string in this format: 2010/10/25
     */
    public final String formatSlashDate() {
        // Fields are not zero-padded, so January 5, 2010 gives 2010/1/5.
        String yearStr = "" + time.year;
        String monthStr = getMonthString();
        String dayStr = getDayString();
        return yearStr + "/" + monthStr + "/" + dayStr;
    }


    public final String formatTime(Context context) {
        String strTime;
        // Follows the device's 24-hour setting. The 12-hour form adds a or p and shows midnight
        // and noon as 12, so 0:05 gives 12:05a and 13:30 gives 1:30p.
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            strTime = String.format("%d:%02d", time.hour, time.minute);
        }
        else {
            if (time.hour == 0) {
                strTime = String.format("%d:%02da", 12, time.minute);
            }
            else if (time.hour < 12) {
                strTime = String.format("%d:%02da", time.hour, time.minute);
            }
            else if (time.hour == 12) {
                strTime = String.format("%d:%02dp", 12, time.minute);
            }
            else {
                strTime = String.format("%d:%02dp", time.hour - 12, time.minute);
            }
        }

        return strTime;
    }


    /**
     * Returns the date and time formatted in the medium style of the default locale.
     */
    public final String formatDateTime() {
        DateFormat fmt = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM);
        // DateFormat uses the default zone, so a UTC Time is formatted in GMT to keep its own
        // wall-clock time. The two methods below do the same.
        if (Time.TIMEZONE_UTC.equals(time.timezone)) {
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return fmt.format(new Date(toMillis()));
    }


    /**
     * Returns the date formatted in the medium style of the default locale.
     */
    public final String formatDate() {
        DateFormat fmt = DateFormat.getDateInstance(DateFormat.MEDIUM);
        if (Time.TIMEZONE_UTC.equals(time.timezone)) {
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return fmt.format(new Date(toMillis()));
    }


    /**
     * Converts the date within the given time to YYYYMMDD format.
     */
    public final int toDateInt() {
        // For example, October 25, 2010 gives 20101025, and setFromDateInt reverses it.
        return (time.year * 10000) + ((time.month + 1) * 100) + time.monthDay;
    }


    /**
     * Converts the date within the given time to YYYYMM format.
     */
    public final int toYearMonthInt() {
        return (time.year * 100) + (time.month + 1);
    }


    /**
     * Converts the time within the given time to HHMM format.
     */
    public final int toTimeInt() {
        return (time.hour * 100) + time.minute;
    }


    /**
     * Returns a formatted (short) date as a string using the user's preferred
     * format.
     */
    public final String formatDateLocale(Context context) {
        DateFormat fmt = android.text.format.DateFormat.getDateFormat(context);
        if (Time.TIMEZONE_UTC.equals(time.timezone)) {
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return fmt.format(new Date(toMillis()));
    }


    /**
     * Formats this time with a pattern built from the given one: recognised
     * pattern letters pass through, a quote is doubled and every other
     * character is quoted.
     */
    public final String formatPattern(String pattern) {
        Date beforeDate = new Date();
        String internalPattern = "";
        // For example, yyyy/MM becomes yyyy'/'MM. Letters that are not pattern letters, such as T,
        // are quoted too, so SimpleDateFormat shows them as text.
        for (int pos = 0; pos < pattern.length(); pos++) {
            String substr = pattern.substring(pos, pos+1);
            if ("GyMwWDdFEaHkKhmsSzZ".indexOf(substr) >= 0) {
                internalPattern = TextFormatter.concat(internalPattern, substr);
            }
            else if (substr.equals("'")) {
                internalPattern = StringFormatter.concatThree(internalPattern, "'", substr);
            }
            else {
                internalPattern = StringFormatter.concatFour(internalPattern, "'", substr, "'");
            }
        }

        String result = "";
        // SimpleDateFormat formats in the default locale and time zone, not in this Time's zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(internalPattern);
        beforeDate.setTime(toMillis());
        result = simpleDateFormat.format(beforeDate);

        return result;
    }


    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RefTime [mCal=");
        builder.append(time);
        builder.append(", mMode=");
        builder.append(weekStart);
        builder.append("]");

        return builder.toString();
    }
}
