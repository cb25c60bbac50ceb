/*
 * Holds one calendar event's data as plain public fields, with nested types for its recurrence
 * rule, attendees and reminders. The no-argument constructors set starting values, while the int
 * constructors on RecurrenceRule and Reminder leave fields at Java defaults. RecurrenceRule
 * converts between its fields and a semicolon-separated rule text. parseRule fills the fields from
 * text, and toRuleString writes them back in a fixed key order, using frequency codes 1 to 7 for
 * SECONDLY through YEARLY and 0 for none.
 */
package jp.co.gartalin.refills;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * イベント内容クラス
 *
 */
public final class EventContent {
    /** イベントID */
    public long eventId;
    /** タイトル */
    public String title;
    /** 場所 */
    public String location;
    /** 詳細 */
    public String description;
    /** 開始時間 */
    public long start;
    /** 終了時間 */
    public long end;

    /** 参加者情報 */
    public ArrayList<Attendee> attendees;
    /** リマインダー情報 */
    public ArrayList<Reminder> reminders;

    /** 繰り返しルール情報 */
    public RecurrenceRule recurrenceRule;
    /** 繰り返し日付 */
    public String recurrenceDate;
    /** 除外ルール */
    public String exceptionRule;
    /** 除外日付 */
    public String exceptionDate;

    /** 終日イベントフラグ */
    public boolean allDay;
    /** 継続時間 */
    public String duration;
    /** タイムゾーン */
    public String timeZone;

    /** 可視性 */
    public int visibility;
    /** 時間の可視性 */
    public int transparency;

    /** アラームの有無 */
    public boolean hasAlarm;
    /** 参加者の有無 */
    public boolean hasAttendeeData;

    /** カレンダーID */
    public long calendarId;
    /** カレンダーの色 */
    public long calendarColor;

    /** ゲストは更新可能か？ */
    public boolean guestsCanModify;
    /** ゲストは他のゲストを招待できるか？ */
    public boolean guestsCanInviteOthers;
    /** ゲストは他のゲストを参照できるか？ */
    public boolean guestsCanSeeGuests;

    /** 同期ID */
    public String syncId;
    /** 主催者 */
    public String organizer;
    /** 同期アカウント */
    public String syncAccount;
    /** 同期アカウントタイプ */
    public String syncAccountType;
    /** オーナーアカウント */
    public String ownerAccount;

    /** 参加ステータス */
    public int selfAttendeeStatus;

    /** カレンダーの表示名 */
    public String displayName;

    /** イベントの色 */
    public int eventColor;

    /**
     * Not assigned by the constructor, so it starts at 0.
     */
    public int displayColor;

    /*** 編集フラグ　true：変更あり false：変更なし */
    public boolean isModified;

    /**
     * コンストラクタ
     */
    public EventContent() {
        // eventId starts at -1, unlike the other numeric fields, which start at 0.
        eventId = -1L;
        title = null;
        location = null;
        description = null;
        start = 0;
        end = 0;

        attendees = null;
        reminders = null;

        recurrenceRule = null;
        recurrenceDate = null;
        exceptionRule = null;
        exceptionDate = null;

        allDay = false;
        duration = null;
        timeZone = null;

        visibility = 0;
        transparency = 0;

        hasAlarm = false;
        hasAttendeeData = false;

        calendarId = 0;
        calendarColor = 0;

        // By default guests may invite others and see other guests, but may not modify the event.
        guestsCanModify = false;
        guestsCanInviteOthers = true;
        guestsCanSeeGuests = true;

        syncId = null;
        organizer = null;
        syncAccount = null;
        syncAccountType = null;
        ownerAccount = null;

        selfAttendeeStatus = 0;

        displayName = null;

        // Starts as opaque black; displayColor is not set here and stays 0.
        eventColor = Color.BLACK;

        isModified = false;
    }

    /**
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        // Lists fields from eventId through selfAttendeeStatus; displayName, eventColor,
        // displayColor and isModified are not included. The attendee and reminder lists print
        // through their elements' own toString methods.
        return String.format("DBEventContent [mEventId=%s, mTitle=%s, mEveLocation=%s, mDescription=%s, mStart=%s, "
                + "mEnd=%s, mAttendees=%s, mReminders=%s, mRecurrenceRule=%s, mRecurrenceDate=%s, mExceptionRule=%s, "
                + "mExceptionDate=%s, mAllDay=%s, mDuration=%s, mTimeZone=%s, mVisibility=%s, mTransparency=%s, "
                + "mHasAlarm=%s, mHasAttendeeData=%s, mCalendarId=%s, mCalendarColor=%s, mGuestsCanModify=%s, "
                + "mGuestsCanInviteOthers=%s, mGuestsCanSeeGuests=%s, mSyncId=%s, mOrganizer=%s, mSyncAccount=%s, "
                + "mSyncAccountType=%s, mOwnerAccount=%s, mSelfAttendeeStatus=%s]",
                eventId, title, location, description, start, end, attendees, reminders, recurrenceRule,
                recurrenceDate, exceptionRule, exceptionDate, allDay, duration, timeZone, visibility,
                transparency, hasAlarm, hasAttendeeData, calendarId, calendarColor, guestsCanModify,
                guestsCanInviteOthers, guestsCanSeeGuests, syncId, organizer, syncAccount, syncAccountType,
                ownerAccount, selfAttendeeStatus);
    }

    /**
     * 繰り返しルールクラス
     */
    public static final class RecurrenceRule {

        /** 頻度 （毎年、毎月 etc） */
        public int frequency;

        /** 開始曜日 */
        public String weekStart;

        /** 繰り返す曜日（SU, MO, TU など） */
        public String[] byDayNames;
        /** 各曜日の序数（1, 2, 3, 4, -1、0は指定なし） */
        public int[] byDayOrdinals;

        /** 繰り返す日付 */
        public int[] byMonthDays; // 1 - 31

        /** 繰り返す回数 */
        public int count;

        /** 間隔 */
        public int interval;

        /** 繰り返しの終了日 */
        public String until;

        public boolean parsed;

        /**
         * コンストラクタ
         */
        public RecurrenceRule() {
            // byDayOrdinals and byMonthDays are not assigned here and stay null, so this leaves
            // the same state as the int constructor.
            frequency = 0;
            weekStart = null;
            byDayNames = null;
            count = 0;
            interval = 0;
            until = null;
            parsed = false;
        }

        /**
         * 繰り返しルール文字列に変換
         *
         * @return 繰り返しルールの文字列表現
         */
        public String toRuleString() {
            // Builds the text in the fixed key order FREQ, UNTIL, COUNT, INTERVAL, WKST, BYDAY,
            // BYMONTHDAY, adding each optional key only when it has a value. Example: frequency 5,
            // interval 2, byDayNames {MO, WE} and ordinals {0, -1} give
            // FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,-1WE.
            StringBuilder sb = new StringBuilder();

            sb.append("FREQ=");
            // 繰り返しの頻度
            switch (frequency) {
                case 1:
                    sb.append("SECONDLY");
                    break;
                case 2:
                    sb.append("MINUTELY");
                    break;
                case 3:
                    sb.append("HOURLY");
                    break;
                case 4:
                    sb.append("DAILY");
                    break;
                case 5:
                    sb.append("WEEKLY");
                    break;
                case 6:
                    sb.append("MONTHLY");
                    break;
                case 7:
                    sb.append("YEARLY");
                    break;
                default:
                    // An unknown frequency code still writes the FREQ key, as FREQ=FREQ_NONE.
                    sb.append("FREQ_NONE");
            }

            if (!TextUtils.isEmpty(until)) {
                sb.append(";UNTIL=");
                sb.append(until);
            }
            // COUNT is written for any non-zero value, including negative ones.
            if (count != 0) {
                sb.append(";COUNT=");
                sb.append(count);
            }
            // An interval of 1 or less is left out, so both 0 and 1 produce no INTERVAL key.
            if (interval > 1) {
                sb.append(";INTERVAL=");
                sb.append(interval);
            }

            if (!TextUtils.isEmpty(weekStart)) {
                sb.append(";WKST=");
                sb.append(weekStart);
            }

            // 繰り返す曜日をカンマ区切りで連結
            if (byDayNames != null) {
                int len = byDayNames.length;
                // An empty names array writes no BYDAY key at all.
                if (len > 0) {
                    sb.append(";BYDAY=");
                    // len is reduced by one so the loop writes every name but the last with a
                    // trailing comma, and the last is appended after the loop without one. For
                    // example, {MO, FR} becomes BYDAY=MO,FR.
                    len--;
                    for (int i = 0; i < len; i++) {

                        // When ordinals are present, index i is read for every name, so that array
                        // must be at least as long as byDayNames. An ordinal of 0 writes the bare
                        // day name.
                        if (byDayOrdinals != null) {
                            int ord = byDayOrdinals[i];
                            if (ord != 0) {
                                sb.append(ord);
                            }
                        }
                        sb.append(byDayNames[i]);
                        sb.append(",");
                    }

                    if (byDayOrdinals != null) {
                        int ord = byDayOrdinals[len];
                        if (ord != 0) {
                            sb.append(ord);
                        }
                    }

                    sb.append(byDayNames[len]);
                }
            }

            // Uses the same comma joining as BYDAY: {1, 15} becomes ;BYMONTHDAY=1,15, and an empty
            // array writes no key.
            if (byMonthDays != null) {
                int len = byMonthDays.length;
                if (len > 0) {
                    sb.append(";BYMONTHDAY=");
                    len--;
                    for (int i = 0; i < len; i++) {
                        sb.append(byMonthDays[i]);
                        sb.append(",");
                    }
                    sb.append(byMonthDays[len]);
                }
            }

            return sb.toString();
        }

        /**
         * 繰り返しルールをパース ※形式に従ってるかは確認していない
         *
         * @param rule 繰り返しルール
         * @return パースに成功したらtrue
         */
        public boolean parseRule(String rule) {
            // Null or empty text fails before any field is touched.
            if (rule == null || rule.equals("")) {
                return false;
            }
            // Each semicolon part is matched by searching for its key anywhere in the part, and
            // the value is read from just after the key to the end of the part. Fields not named
            // in the rule keep their prior values. A failure partway leaves fields set by earlier
            // parts in place.
            String[] parts = rule.split(";");
            for (int i = 0, partsLen = parts.length; i < partsLen; i++) {
                int index = parts[i].indexOf("FREQ="); //$NON-NLS-1$
                if (index != -1) {
                    // 繰り返しの頻度
                    if (parts[i].indexOf("SECONDLY", index) != -1) { //$NON-NLS-1$
                        frequency = 1;
                    } else if (parts[i].indexOf("MINUTELY", index) != -1) { //$NON-NLS-1$
                        frequency = 2;
                    } else if (parts[i].indexOf("HOURLY", index) != -1) { //$NON-NLS-1$
                        frequency = 3;
                    } else if (parts[i].indexOf("DAILY", index) != -1) { //$NON-NLS-1$
                        frequency = 4;
                    } else if (parts[i].indexOf("WEEKLY", index) != -1) { //$NON-NLS-1$
                        frequency = 5;
                    } else if (parts[i].indexOf("MONTHLY", index) != -1) { //$NON-NLS-1$
                        frequency = 6;
                    } else if (parts[i].indexOf("YEARLY", index) != -1) { //$NON-NLS-1$
                        frequency = 7;
                    } else {
                        frequency = 0;
                        return false;
                    }
                    continue;
                }

                index = parts[i].indexOf("UNTIL="); //$NON-NLS-1$
                if (index != -1) {
                    // 6 is the length of UNTIL=, so the value starts right after the key. The
                    // other keys skip their own lengths: COUNT= 6, INTERVAL= 9, WKST= 5, BYDAY= 6,
                    // BYMONTHDAY= 11.
                    int startIndex = index + 6;
                    int endIndex = parts[i].length();
                    String s = parts[i].substring(startIndex, endIndex);
                    // UNTIL is stored as raw text with no format check.
                    until = s;
                    continue;
                }

                index = parts[i].indexOf("COUNT="); //$NON-NLS-1$
                if (index != -1) {
                    int startIndex = index + 6;
                    int endIndex = parts[i].length();
                    String s = parts[i].substring(startIndex, endIndex);
                    // Integer.valueOf throws NumberFormatException on non-numeric text, so a bad
                    // COUNT ends the parse with an exception rather than false.
                    count = Integer.valueOf(s);
                    continue;
                }

                index = parts[i].indexOf("INTERVAL="); //$NON-NLS-1$
                if (index != -1) {
                    int startIndex = index + 9;
                    int endIndex = parts[i].length();
                    String s = parts[i].substring(startIndex, endIndex);
                    // As with COUNT, a non-numeric INTERVAL throws instead of returning false.
                    interval = Integer.valueOf(s);
                    continue;
                }

                index = parts[i].indexOf("WKST="); //$NON-NLS-1$
                if (index != -1) {
                    int startIndex = index + 5;
                    int endIndex = parts[i].length();
                    String s = parts[i].substring(startIndex, endIndex);
                    weekStart = s;
                    continue;
                }

                index = parts[i].indexOf("BYDAY="); //$NON-NLS-1$
                if (index != -1) {
                    int startIndex = index + 6;
                    int endIndex = parts[i].length();
                    String s = parts[i].substring(startIndex, endIndex);
                    String[] bits = s.split(","); //$NON-NLS-1$
                    // This local count shadows the field, so a BYDAY part never changes the COUNT
                    // field.
                    int count = bits.length;
                    // Both arrays are replaced with new ones sized to the comma items, so a later
                    // BYDAY part overwrites an earlier one.
                    byDayNames = new String[count];
                    byDayOrdinals = new int[count];
                    for (int j = 0; j < count; j++) {
                        int offset;
                        // The ordinal is found by searching the item for -1 and then for the
                        // digits 1 to 5 in turn, and offset ends just past it, where the day name
                        // begins. For -1FR, -1 is found at index 0, offset becomes 2 and the name
                        // text is FR. An item with no digit keeps ordinal 0 and offset 0.
                        if ((offset = bits[j].indexOf("-1")) != -1) { //$NON-NLS-1$
                            offset+=2;
                            byDayOrdinals[j] = -1;
                        } else if ((offset = bits[j].indexOf("1")) != -1) { //$NON-NLS-1$
                            offset++;
                            byDayOrdinals[j] = 1;
                        } else if ((offset = bits[j].indexOf("2")) != -1) { //$NON-NLS-1$
                            offset++;
                            byDayOrdinals[j] = 2;
                        } else if ((offset = bits[j].indexOf("3")) != -1) { //$NON-NLS-1$
                            offset++;
                            byDayOrdinals[j] = 3;
                        } else if ((offset = bits[j].indexOf("4")) != -1) { //$NON-NLS-1$
                            offset++;
                            byDayOrdinals[j] = 4;
                            // 第5曜日は-1と同一意味
                        } else if ((offset = bits[j].indexOf("5")) != -1) { //$NON-NLS-1$
                            offset++;
                            byDayOrdinals[j] = -1;
                        } else {
                            offset = 0;
                            byDayOrdinals[j] = 0;
                        }

                        // A leading minus turns a positive digit negative. For -2MO, the 2 is
                        // found at index 1, offset becomes 2 and the ordinal becomes -2.
                        if (bits[j].startsWith("-") && byDayOrdinals[j] > 0) { //$NON-NLS-1$
                            byDayOrdinals[j] = -byDayOrdinals[j];
                        }

                        String s1 = bits[j].substring(offset, bits[j].length());
                        // An item containing none of the seven two-letter day names fails the
                        // parse, while names already stored for earlier items stay.
                        if (s1.indexOf("SU") != -1) { //$NON-NLS-1$
                            byDayNames[j] = "SU"; //$NON-NLS-1$
                        } else if (bits[j].indexOf("MO") != -1) { //$NON-NLS-1$
                            byDayNames[j] = "MO"; //$NON-NLS-1$
                        } else if (bits[j].indexOf("TU") != -1) { //$NON-NLS-1$
                            byDayNames[j] = "TU"; //$NON-NLS-1$
                        } else if (bits[j].indexOf("WE") != -1) { //$NON-NLS-1$
                            byDayNames[j] = "WE"; //$NON-NLS-1$
                        } else if (bits[j].indexOf("TH") != -1) { //$NON-NLS-1$
                            byDayNames[j] = "TH"; //$NON-NLS-1$
                        } else if (bits[j].indexOf("FR") != -1) { //$NON-NLS-1$
                            byDayNames[j] = "FR"; //$NON-NLS-1$
                        } else if (bits[j].indexOf("SA") != -1) { //$NON-NLS-1$
                            byDayNames[j] = "SA"; //$NON-NLS-1$
                        } else {
                            return false;
                        }
                    }
                    continue;
                }

                index = parts[i].indexOf("BYMONTHDAY="); //$NON-NLS-1$
                if (index != -1) {
                    int startIndex = index + 11;
                    int endIndex = parts[i].length();
                    String s = parts[i].substring(startIndex, endIndex);
                    String[] bits = s.split(","); //$NON-NLS-1$
                    // As in BYDAY, this local count shadows the COUNT field.
                    int count = bits.length;
                    byMonthDays = new int[count];
                    for (int j = 0; j < count; j++) {
                        // Non-numeric items throw NumberFormatException. Numbers outside 1 to 31,
                        // negatives included, return false with earlier items already stored in
                        // the new array.
                        byMonthDays[j] = Integer.valueOf(bits[j]);
                        if (byMonthDays[j] < 1 || byMonthDays[j] > 31) {
                            // Illegal value for BYMONTHDAY
                            return false;
                        }
                    }
                    continue;
                }

                // This rule part is not recognized
                return false;
            }
            // Reached only when every part matched a known key, so one unrecognized key anywhere
            // gives false.
            return true;
        }

        /**
         * フィールドを明示的に初期化しないコンストラクタ
         *
         * @param ignored 使用しない
         */
        public RecurrenceRule(int ignored) {}
    }
    /**
     * 参加者情報クラス
     *
     */
    public static final class Attendee {
        /** 参加者名 */
        public String name;
        /** 参加者アドレス */
        public String email;
        /** 参加ステータス */
        public int status;
        /** 参加者関係 */
        public int relation;
        /** 参加者種類 */
        public int type;

        /**
         * コンストラクタ
         */
        public Attendee() {
            name = null;
            email = null;
            status = 0;
            relation = 0;
            type = 0;
        }

        /**
         * コンストラクタ
         *
         * @param aRelation 参加者関係
         * @param aName 参加者名
         * @param aEmail 参加者アドレス
         */
        public Attendee(int aRelation, String aName, String aEmail) {
            // Sets relation, name and email from the arguments and leaves status and type at 0.
            name = aName;
            email = aEmail;
            status = 0;
            relation = aRelation;
            type = 0;
        }

        /**
         * 文字列に変換
         *
         * @return 参加者情報文字列
         */
        @Override
        public String toString() {
            return "Attendee [mEmail=" + email + ", mName=" + name + ", mRelation=" + relation + ", mStatus=" + status
                    + ", mType=" + type + "]";
        }
    }
    /**
     * リマインダー情報クラス
     *
     */
    public static final class Reminder {
        /** リマインダーを送信する方法 */
        public int method;

        /** イベント開始前の分数 */
        public int minutes;

        /**
         * コンストラクタ
         */
        public Reminder() {
            // The int constructor below leaves both fields at Java's default 0, the same values
            // set here.
            minutes = 0;
            method = 0;
        }

        /**
         * 文字列に変換
         *
         * @return 文字列
         */
        @Override
        public String toString() {
            return "Reminder [mMethod=" + method + ", mMinutes=" + minutes + "]";
        }

        /**
         * フィールドを明示的に初期化しないコンストラクタ
         *
         * @param ignored 使用しない
         */
        public Reminder(int ignored) {}
    }
}
