/*
 * Holds the parts of a recurrence rule as plain public fields: frequency, week start, day codes
 * with their numbers, month days, count, interval, until and an edit flag. It gives these
 * value-based equality, hashing, a shallow clone and a debug string. Static helpers convert
 * weekday numbers to two-letter day codes and day codes to localized labels. toDisplayString uses
 * the label helpers to turn a frequency code, an interval and day lists into one readable sentence
 * built from string resources. The static methods read only their arguments.
 */
package app.ui;

import android.content.Context;

import jp.co.gartalin.refills.R;
import util.StringFormatter;
import text.TextFormatter;

import java.io.Serializable;
import java.util.Arrays;

public final class RecurrenceRule implements Cloneable, Serializable {
    public int frequency = 0;
    public String weekStart = null;
    public String[] byDay = null;
    public int[] byDayNum = null;
    public int[] byMonthDay = null;
    public int count = 0;
    public int interval = 0;
    public String until = null;
    public boolean editRule = false;

    public RecurrenceRule() {
    }

    /**
     * The int argument is ignored, so this gives the same defaults as the no-argument form: zeros,
     * nulls and false.
     */
    public RecurrenceRule(int unused) {
    }

    /**
     * Maps 1 to MO through 6 to SA. Zero and any other value, including negatives and 7, keep the
     * initial SU. For example, dayCodeOf(3) gives WE and dayCodeOf(9) gives SU.
     */
    public static String dayCodeOf(int value) {
        String dayCode = "SU";
        switch (value) {
            case 1:
                dayCode = "MO";
                break;

            case 2:
                dayCode = "TU";
                break;

            case 3:
                dayCode = "WE";
                break;

            case 4:
                dayCode = "TH";
                break;

            case 5:
                dayCode = "FR";
                break;

            case 6:
                dayCode = "SA";
                break;

            default:
                break;
        }

        return dayCode;
    }

    /**
     * Copies every field by reference through Object.clone, so the copy shares the byDay, byDayNum
     * and byMonthDay arrays with this rule. Changing an element in one shows in the other, but
     * reassigning a field does not. Because the class implements Cloneable, the catch branch is
     * not reached and the result is not null.
     */
    @Override
    public final Object clone() {
        Object result = null;
        try {
            result = super.clone();
        }
        catch (CloneNotSupportedException cne) {
            // Not expected: this class implements Cloneable
        }

        return result;
    }


    /**
     * Two rules are equal when all nine fields match. Arrays are compared by content with
     * Arrays.equals, where two nulls are equal but null and empty are not. Strings are compared
     * with equals, with null matching only null, and primitives by value.
     */
    @Override
    public final boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        if(obj == null) {
            return false;
        }

        if(!(obj instanceof RecurrenceRule)) {
            return false;
        }

        RecurrenceRule rule = (RecurrenceRule) obj;

        if(!Arrays.equals(byDay, rule.byDay)) {
            return false;
        }

        if(!Arrays.equals(byDayNum, rule.byDayNum)) {
            return false;
        }

        if(!Arrays.equals(byMonthDay, rule.byMonthDay)) {
            return false;
        }

        if(count != rule.count) {
            return false;
        }

        if(editRule != rule.editRule) {
            return false;
        }

        if(frequency != rule.frequency) {
            return false;
        }

        if(interval != rule.interval) {
            return false;
        }

        if(until == null) {
            if(rule.until != null) {
                return false;
            }
        }
        else if(!until.equals(rule.until)) {
            return false;
        }

        if(weekStart == null) {
            if(rule.weekStart != null) {
                return false;
            }
        }
        else if(!weekStart.equals(rule.weekStart)) {
            return false;
        }

        return true;
    }


    /**
     * Combines the same nine fields as equals in a 31-based running hash, so equal rules always
     * hash alike. Arrays hash by content, null strings count as 0, and the flag adds 1231 or 1237,
     * as Boolean.hashCode does.
     */
    @Override
    public final int hashCode() {
        int hash = 1;

        hash = 31 * hash + Arrays.hashCode(byDay);
        hash = 31 * hash + Arrays.hashCode(byDayNum);
        hash = 31 * hash + Arrays.hashCode(byMonthDay);
        hash = 31 * hash + count;
        hash = 31 * hash + (editRule ? 1231 : 1237);
        hash = 31 * hash + frequency;
        hash = 31 * hash + interval;
        hash = 31 * hash + ((until == null) ? 0 : until.hashCode());
        hash = 31 * hash + ((weekStart == null) ? 0 : weekStart.hashCode());

        return hash;
    }


    /**
     * The debug text labels the fields with m-prefixed names that differ from the field names.
     * byDay shows at most its first 100 codes, the int arrays print in full, and null fields print
     * as null.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("RecurrenceRule [");
        builder.append("mByDay=");
        builder.append(byDay != null ? Arrays.asList(byDay).subList(0, Math.min(byDay.length, 100)) : null);
        builder.append(", mByDayNum=");
        builder.append(byDayNum != null ? Arrays.toString(byDayNum) : null);
        builder.append(", mByMonthDay=");
        builder.append(byMonthDay != null ? Arrays.toString(byMonthDay) : null);
        builder.append(", mCount=");
        builder.append(count);
        builder.append(", mEditRule=");
        builder.append(editRule);
        builder.append(", mFreq=");
        builder.append(frequency);
        builder.append(", mInterval=");
        builder.append(interval);
        builder.append(", mUntil=");
        builder.append(until);
        builder.append(", mWkst=");
        builder.append(weekStart);
        builder.append("]");

        return builder.toString();
    }


    /**
     * Returns the localized full day name for a two-letter code. Any code other than the seven
     * known ones, such as lowercase mo, gives an empty string.
     */
    public static String getDayLabel(Context context, String day) {
        String result = "";
        // A missing day code is shown as Sunday
        if (day == null || day.equals("SU")) {
            result = context.getString(R.string.day_label_sunday);
        }
        else if(day.equals("MO")) {
            result = context.getString(R.string.day_label_monday);
        }
        else if(day.equals("TU")) {
            result = context.getString(R.string.day_label_tuesday);
        }
        else if(day.equals("WE")) {
            result = context.getString(R.string.day_label_wednesday);
        }
        else if(day.equals("TH")) {
            result = context.getString(R.string.day_label_thursday);
        }
        else if(day.equals("FR")) {
            result = context.getString(R.string.day_label_friday);
        }
        else if(day.equals("SA")) {
            result = context.getString(R.string.day_label_saturday);
        }

        return result;
    }

    /**
     * Same mapping as getDayLabel, but to short names. Here day must not be null, because
     * day.equals is called on it first; unknown codes also give an empty string.
     */
    public static String getDayShortLabel(Context context, String day) {
        String result = "";
        if(day.equals("SU")) {
            result = context.getString(R.string.day_label_sunday_short);
        }
        else if(day.equals("MO")) {
            result = context.getString(R.string.day_label_monday_short);
        }
        else if(day.equals("TU")) {
            result = context.getString(R.string.day_label_tuesday_short);
        }
        else if(day.equals("WE")) {
            result = context.getString(R.string.day_label_wednesday_short);
        }
        else if(day.equals("TH")) {
            result = context.getString(R.string.day_label_thursday_short);
        }
        else if(day.equals("FR")) {
            result = context.getString(R.string.day_label_friday_short);
        }
        else if(day.equals("SA")) {
            result = context.getString(R.string.day_label_saturday_short);
        }

        return result;
    }

    /**
     * Picks a format string by freq: 0 to 3 give plain text that ignores interval and days, 4 and
     * 7 give text with an optional interval, 5 lists weekdays, and 6 lists nth weekdays and month
     * days. Any other value gives the unknown text. An interval of 0 or 1 selects the form without
     * a number; any other interval is passed into the format.
     */
    public static String toDisplayString(Context context, int freq, int interval, String[] byDay, int[] byDayNum, int[] byMonthDay) {
        StringBuffer buf = new StringBuffer();

        switch(freq) {
            case 0: {
                buf.append(context.getString(R.string.recurrence_text_freq_daily));
            } break;

            case 1: {
                buf.append(context.getString(R.string.recurrence_text_freq_weekly));
            } break;

            case 2: {
                buf.append(context.getString(R.string.recurrence_text_freq_monthly));
            } break;

            case 3: {
                buf.append(context.getString(R.string.recurrence_text_freq_yearly));
            } break;

            case 4: {
                if (interval == 0 || interval == 1) {
                    buf.append(context.getString(R.string.recurrence_text_freq_minutely));
                }
                else {
                    String recurrenceText = context.getString(R.string.recurrence_text_freq_minutely_interval);
                    buf.append(String.format(recurrenceText, interval));
                }
            } break;

            case 5: {
                // Day
                String sDay = "";
                // One code gets its full label. Several codes get short labels joined by slashes,
                // so {MO, WE} becomes Monday's short label, a slash, then Wednesday's. A null or
                // empty byDay leaves sDay empty.
                if (byDay != null && byDay.length != 0) {
                    if (byDay.length == 1) {
                        sDay = RecurrenceRule.getDayLabel(context, byDay[0]);
                    }
                    else {
                        StringBuffer buf2 = new StringBuffer();
                        for (int i = 0; i < byDay.length; i++) {
                            buf2.append(getDayShortLabel(context, byDay[i]));
                            buf2.append("/");
                        }
                        String joined = buf2.toString();
                        // Drops the slash added after the last label; this branch has at least two
                        // codes, so joined is never empty.
                        sDay = joined.substring(0, joined.length() - 1);
                    }
                }

                // Interval

                if (interval == 0 || interval == 1) {
                    // getString has already substituted the day text, so the each-week form needs
                    // no further arguments. The n-weeks form takes the interval first and the days
                    // second.
                    String recurrenceText = context.getString(R.string.recurrence_text_freq_weekly_each_day, sDay);
                    buf.append(String.format(recurrenceText));
                }
                else {
                    String recurrenceText = context.getString(R.string.recurrence_text_freq_weekly_nday);
                    buf.append(String.format(recurrenceText, interval, sDay));
                }

            } break;

            case 6: {
                // Day
                String sDay = "";
                if (byDay != null && byDay.length != 0) {
                    // A single weekday gets its full label, preceded by its ordinal and a space
                    // when byDayNum is given. For example, byDay {TU} with byDayNum {2} gives the
                    // second-ordinal text, a space, then Tuesday's label.
                    if (byDay.length == 1) {
                        // Ordinal
                        String sOrdinal = "";
                        if (byDayNum != null) {
                            // Ordinals 1 to 4 have their own strings; every other number, such as
                            // 5 or -1, uses the shared other text. A byDayNum that is not null
                            // must have at least one entry.
                            switch (byDayNum[0]) {
                                case 1: sOrdinal = context.getString(R.string.recurrence_text_nth_day_ordinal_1); break;
                                case 2: sOrdinal = context.getString(R.string.recurrence_text_nth_day_ordinal_2); break;
                                case 3: sOrdinal = context.getString(R.string.recurrence_text_nth_day_ordinal_3); break;
                                case 4: sOrdinal = context.getString(R.string.recurrence_text_nth_day_ordinal_4); break;
                                default: sOrdinal = context.getString(R.string.recurrence_text_nth_day_ordinal_other); break;
                            }
                            sOrdinal = TextFormatter.concat(sOrdinal, " ");
                        }
                        sDay = StringFormatter.builderOf(sOrdinal).append(getDayLabel(context, byDay[0])).toString();
                    }
                    else {
                        StringBuffer buf2 = new StringBuffer();
                        for (int i = 0; i < byDay.length; i++) {
                            // byDayNum is read at the same index as byDay. When present, it needs
                            // at least as many entries as byDay, or the loop throws
                            // ArrayIndexOutOfBoundsException.
                            if (byDayNum != null) {
                                String sOrdinal = "";
                                switch (byDayNum[i]) {
                                    case 1: sOrdinal = context.getString(R.string.recurrence_text_nth_day_ordinal_1); break;
                                    case 2: sOrdinal = context.getString(R.string.recurrence_text_nth_day_ordinal_2); break;
                                    case 3: sOrdinal = context.getString(R.string.recurrence_text_nth_day_ordinal_3); break;
                                    case 4: sOrdinal = context.getString(R.string.recurrence_text_nth_day_ordinal_4); break;
                                    default: sOrdinal = context.getString(R.string.recurrence_text_nth_day_ordinal_other); break;
                                }
                                buf2.append(sOrdinal);
                                buf2.append(" ");
                            }
                            buf2.append(getDayShortLabel(context, byDay[i]));
                            buf2.append("/");
                        }
                        String joined = buf2.toString();
                        sDay = joined.substring(0, joined.length() - 1);
                    }
                }

                // Day of month
                String sDayOfMonth = "";
                if(byMonthDay != null && byMonthDay.length != 0) {
                    // Only a lone -1 is shown as the last-day text. A -1 mixed with other days is
                    // formatted as a number like the rest.
                    if(byMonthDay.length == 1 && byMonthDay[0] == -1) {
                        sDayOfMonth = context.getString(R.string.recurrence_text_last);
                    }
                    else {
                        StringBuffer buf2 = new StringBuffer();
                        for(int i = 0; i < byMonthDay.length; i++) {
                            // Each month day passes through the day format string, and the results
                            // are joined by slashes. For example, {1, 15} gives formatted 1, a
                            // slash, then formatted 15.
                            String dayOfMonth = String.format(context.getString(R.string.recurrence_text_freq_day), byMonthDay[i]);
                            buf2.append(dayOfMonth);
                            buf2.append("/");
                        }
                        String joined = buf2.toString();
                        sDayOfMonth = joined.substring(0, joined.length() - 1);
                    }
                }

                // Interval
                if (interval == 0 || interval == 1) {
                    String recurrenceText = context.getString(R.string.recurrence_text_freq_monthly_each_month);
                    buf.append(String.format(recurrenceText, TextFormatter.concat(sDay, sDayOfMonth)));
                }
                else {
                    String recurrenceText = context.getString(R.string.recurrence_text_freq_monthly_nmonth);
                    buf.append(String.format(recurrenceText, interval, TextFormatter.concat(sDay, sDayOfMonth)));
                }

            } break;

            case 7: {
                if (interval == 0 || interval == 1) {
                    buf.append(context.getString(R.string.recurrence_text_freq_hourly));
                }
                else {
                    String recurrenceText = context.getString(R.string.recurrence_text_freq_hourly_interval);
                    buf.append(String.format(recurrenceText, interval));
                }
            } break;

            // Any freq outside 0 to 7, including negatives, falls here.
            default: {
                buf.append(context.getString(R.string.recurrence_text_freq_unknown));
            } break;
        }

        return buf.toString();
    }
}
