/*
 * Holds one calendar event as public, mutable fields that cover its timing, recurrence, reminders,
 * guest permissions and sync account, and gives it value semantics over those fields. The
 * no-argument constructor assigns each field explicitly. The int constructor leaves the Java
 * defaults, which are the same values. clone makes a shallow field copy, and equals, hashCode and
 * toString each read every declared field in alphabetical order, so a new field has to be added to
 * all three to keep them in step. The class is abstract, so instances come from subclasses, and
 * because these methods are final, subclasses cannot change this behavior.
 */
package app.ui;

import java.util.List;

import util.StringFormatter;

/**
 * Implementing Cloneable is what lets Object.clone, called from clone(), copy instances instead of
 * throwing CloneNotSupportedException.
 */
public abstract class CalendarEvent implements Cloneable {

    /**
     * <b>Event Type</b>: long.
     */
    public long eventId;
    
    /**
     * <b>Event Type</b>: String.
     */
    public String title;
    
    /**
     * <b>Event Type</b>: String.
     */
    public String location;
    
    /**
     * <b>Event Type</b>: String.
     */
    public String description;
    
    /**
     * <b>Event Type</b>: long.
     */
    public long start;
    
    /**
     * <b>Event Type</b>: long.
     */
    public long end;
    
    /**
     * <b>Event Type</b>: List&lt;Attendee&gt;.
     * @see Attendee
     */
    public List<Attendee> attendees;
    
    /**
     * <b>Event Type</b>: List&lt;Reminder&gt;.
     * @see Reminder
     */
    public List<Reminder> reminders;
    
    /**
     * <b>Event Type</b>: RecurrenceRule.
     */
    public RecurrenceRule recurrenceRule;
    
    /**
     * <b>Event Type</b>: String.
     */
    public String recurrenceDate;
    
    /**
     * <b>Event Type</b>: String.
     */
    public String exceptionRule;
    
    /**
     * <b>Event Type</b>: String.
     */
    public String exceptionDate;
    
    /**
     * <b>Event Type</b>: boolean.
     */
    public boolean allDay;
    
    /**
     * <b>Event Type</b>: String.
     */
    public String duration;
    
    /**
     * <b>Event Type</b>: String.
     */
    public String timeZone;
    
    /**
     * <b>Event Type</b>: int.
     */
    public int visibility;
    
    /**
     * <b>Event Type</b>: int.
     */
    public int transparency;
    
    /**
     * <b>Event Type</b>: boolean.
     */
    public boolean hasAlarm;
    
    /**
     * <b>Event Type</b>: boolean.
     */
    public boolean hasAttendeeData;
    
    /**
     * <b>Event Type</b>: long.
     */
    public long calendarId;
    
    /**
     * <b>Event Type</b>: long.
     */
    public long calendarColor;
    
    /**
     * <b>Event Type</b>: boolean.
     */
    public boolean guestsCanModify;
    
    /**
     * <b>Event Type</b>: boolean.
     */
    public boolean guestsCanInviteOthers;
    
    /**
     * <b>Event Type</b>: boolean.
     */
    public boolean guestsCanSeeGuests;
    
    /**
     * <b>Event Type</b>: String.
     */
    public String syncId;
    
    /**
     * <b>Event Type</b>: String.
     */
    public String organizer;
    
    /**
     * <b>Event Type</b>: String.
     */
    public String syncAccount;
    
    /**
     * <b>Event Type</b>: String.
     */
    public String syncAccountType;
    
    /**
     * Sets every field to zero, false or null, the same values the CalendarEvent(int) constructor
     * leaves by default, so objects built either way compare equal under equals.
     */
    public CalendarEvent() {
        this.eventId = 0L;
        this.title = null;
        this.location = null;
        this.description = null;
        this.start = 0L;
        this.end = 0L;
        this.attendees = null;
        this.reminders = null;
        this.recurrenceRule = null;
        this.recurrenceDate = null;
        this.exceptionRule = null;
        this.exceptionDate = null;
        this.allDay = false;
        this.duration = null;
        this.timeZone = null;
        this.visibility = 0;
        this.transparency = 0;
        this.hasAlarm = false;
        this.hasAttendeeData = false;
        this.calendarId = 0L;
        this.calendarColor = 0L;
        this.guestsCanModify = false;
        this.guestsCanInviteOthers = false;
        this.guestsCanSeeGuests = false;
        this.syncId = null;
        this.organizer = null;
        this.syncAccount = null;
        this.syncAccountType = null;
    }

    /** Leaves every field at its Java default. */
    public CalendarEvent(int unused) {
    }

    /**
     * Object.clone copies fields one by one, so the copy shares the attendees and reminders lists
     * and the recurrenceRule object with the original, and a change to one of those is seen
     * through both events.
     */
    @Override
    public final Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        // Same reference is equal at once, which skips the field-by-field comparison.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The instanceof test accepts any subclass, so two events of different concrete subclasses
        // are equal when all their fields match.
        if (!(obj instanceof CalendarEvent))
            return false;
        CalendarEvent other = (CalendarEvent) obj;
        // Primitive fields compare with ==, and long timestamps such as start and end must match
        // exactly to the millisecond value.
        if (allDay != other.allDay)
            return false;
        // Null-safe pattern repeated for each reference field: two nulls match, null against
        // non-null does not, and otherwise the field's own equals decides. For lists this is the
        // List contract, with the same elements in the same order.
        if (attendees == null) {
            if (other.attendees != null)
                return false;
        } else if (!attendees.equals(other.attendees))
            return false;
        if (calendarColor != other.calendarColor)
            return false;
        if (calendarId != other.calendarId)
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (duration == null) {
            if (other.duration != null)
                return false;
        } else if (!duration.equals(other.duration))
            return false;
        if (end != other.end)
            return false;
        if (eventId != other.eventId)
            return false;
        if (exceptionDate == null) {
            if (other.exceptionDate != null)
                return false;
        } else if (!exceptionDate.equals(other.exceptionDate))
            return false;
        if (exceptionRule == null) {
            if (other.exceptionRule != null)
                return false;
        } else if (!exceptionRule.equals(other.exceptionRule))
            return false;
        if (guestsCanInviteOthers != other.guestsCanInviteOthers)
            return false;
        if (guestsCanModify != other.guestsCanModify)
            return false;
        if (guestsCanSeeGuests != other.guestsCanSeeGuests)
            return false;
        if (hasAlarm != other.hasAlarm)
            return false;
        if (hasAttendeeData != other.hasAttendeeData)
            return false;
        if (location == null) {
            if (other.location != null)
                return false;
        } else if (!location.equals(other.location))
            return false;
        if (organizer == null) {
            if (other.organizer != null)
                return false;
        } else if (!organizer.equals(other.organizer))
            return false;
        if (recurrenceDate == null) {
            if (other.recurrenceDate != null)
                return false;
        } else if (!recurrenceDate.equals(other.recurrenceDate))
            return false;
        // The recurrence rules match only as far as RecurrenceRule.equals says they do.
        if (recurrenceRule == null) {
            if (other.recurrenceRule != null)
                return false;
        } else if (!recurrenceRule.equals(other.recurrenceRule))
            return false;
        if (reminders == null) {
            if (other.reminders != null)
                return false;
        } else if (!reminders.equals(other.reminders))
            return false;
        if (start != other.start)
            return false;
        if (syncAccount == null) {
            if (other.syncAccount != null)
                return false;
        } else if (!syncAccount.equals(other.syncAccount))
            return false;
        if (syncAccountType == null) {
            if (other.syncAccountType != null)
                return false;
        } else if (!syncAccountType.equals(other.syncAccountType))
            return false;
        if (syncId == null) {
            if (other.syncId != null)
                return false;
        } else if (!syncId.equals(other.syncId))
            return false;
        if (timeZone == null) {
            if (other.timeZone != null)
                return false;
        } else if (!timeZone.equals(other.timeZone))
            return false;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        if (transparency != other.transparency)
            return false;
        if (visibility != other.visibility)
            return false;
        // Reached only after all 28 fields matched.
        return true;
    }

    /**
     * Built from exactly the fields equals compares, so equal events hash alike, provided the list
     * elements and RecurrenceRule keep their own hashCode in line with equals. Since every field
     * is public and mutable, changing an event while it sits in a HashSet or is a HashMap key
     * leaves it filed under its old hash.
     */
    @Override
    public final int hashCode() {
        // Starts at 1 and multiplies by 31 before each field is added, so field order affects the
        // result and int overflow simply wraps around.
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = 31 * result + (allDay ? 1231 : 1237);
        result = 31 * result + ((attendees == null) ? 0 : attendees.hashCode());
        // Folds the 64-bit long into 32 bits the way Long.hashCode does. For example, 0x100000001
        // gives high word 1 XOR low word 1, which is 0.
        result = 31 * result + (int) (calendarColor ^ (calendarColor >>> 32));
        result = 31 * result + (int) (calendarId ^ (calendarId >>> 32));
        result = 31 * result + ((description == null) ? 0 : description.hashCode());
        result = 31 * result + ((duration == null) ? 0 : duration.hashCode());
        result = 31 * result + (int) (end ^ (end >>> 32));
        result = 31 * result + (int) (eventId ^ (eventId >>> 32));
        result = 31 * result + ((exceptionDate == null) ? 0 : exceptionDate.hashCode());
        result = 31 * result + ((exceptionRule == null) ? 0 : exceptionRule.hashCode());
        result = 31 * result + (guestsCanInviteOthers ? 1231 : 1237);
        result = 31 * result + (guestsCanModify ? 1231 : 1237);
        result = 31 * result + (guestsCanSeeGuests ? 1231 : 1237);
        result = 31 * result + (hasAlarm ? 1231 : 1237);
        result = 31 * result + (hasAttendeeData ? 1231 : 1237);
        result = 31 * result + ((location == null) ? 0 : location.hashCode());
        result = 31 * result + ((organizer == null) ? 0 : organizer.hashCode());
        result = 31 * result + ((recurrenceDate == null) ? 0 : recurrenceDate.hashCode());
        result = 31 * result + ((recurrenceRule == null) ? 0 : recurrenceRule.hashCode());
        result = 31 * result + ((reminders == null) ? 0 : reminders.hashCode());
        result = 31 * result + (int) (start ^ (start >>> 32));
        result = 31 * result + ((syncAccount == null) ? 0 : syncAccount.hashCode());
        result = 31 * result + ((syncAccountType == null) ? 0 : syncAccountType.hashCode());
        result = 31 * result + ((syncId == null) ? 0 : syncId.hashCode());
        result = 31 * result + ((timeZone == null) ? 0 : timeZone.hashCode());
        result = 31 * result + ((title == null) ? 0 : title.hashCode());
        // The int fields are added as they are, with no mixing.
        result = 31 * result + transparency;
        result = 31 * result + visibility;
        return result;
    }

    /**
     * Returns a string representing this {@link CalendarEvent}; the attendee and
     * reminder lists show at most their first 100 entries.
     */
    @Override
    public final String toString() {
        // Labels carry an m prefix and the text opens with Event, so the output uses those names,
        // not the field names.
        StringBuilder builder = new StringBuilder("Event [mAllDay=")
        		.append(allDay)
        		.append(", mAttendees=")
        		.append(attendees!=null ? attendees.subList(0, Math.min(attendees.size(), 100)) : null)
        		.append(", mCalendarColor=")
        		.append(calendarColor)
        		.append(", mCalendarId=")
        		.append(calendarId)
        		.append(", mDescription=")
        		.append(description)
        		.append(", mDuration=")
        		.append(duration)
        		.append(", mEnd=")
        		.append(end)
        		.append(", mEventId=")
        		.append(eventId)
        		.append(", mExceptionDate=")
        		.append(exceptionDate)
        		.append(", mExceptionRule=")
        		.append(exceptionRule)
        		.append(", mGuestsCanInviteOthers=")
        		.append(guestsCanInviteOthers)
        		.append(", mGuestsCanModify=")
        		.append(guestsCanModify)
        		.append(", mGuestsCanSeeGuests=")
        		.append(guestsCanSeeGuests)
        		.append(", mHasAlarm=")
        		.append(hasAlarm)
        		.append(", mHasAttendeeData=")
        		.append(hasAttendeeData)
        		.append(", mLocation=")
        		.append(location)
        		.append(", mOrganizer=")
        		.append(organizer)
        		.append(", mRecurrenceDate=")
        		.append(recurrenceDate)
        		.append(", mRecurrenceRule=")
        		.append(recurrenceRule)
        		.append(", mReminders=")
        		.append(reminders!=null ? reminders.subList(0, Math.min(reminders.size(), 100)) : null)
        		.append(", mStart=")
        		.append(start)
        		.append(", mSyncAccount=")
        		.append(syncAccount)
        		.append(", mSyncAccountType=")
        		.append(syncAccountType)
        		.append(", mSyncId=")
        		.append(syncId)
        		.append(", mTimeZone=")
        		.append(timeZone)
        		.append(", mTitle=")
        		.append(title)
        		.append(", mTransparency=")
        		.append(transparency)
        		.append(", mVisibility=");
        // The last field value and the closing bracket go to StringFormatter.build with the
        // builder, and its result is what toString returns.
        return StringFormatter.build(builder, visibility, "]");
    }
}
