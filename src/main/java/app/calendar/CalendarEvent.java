/*
 * Holds one row of the Android calendar provider's events table as public fields and passes it
 * between components as a Parcelable. PROJECTION lists the provider columns in the same order as
 * the fields, and EVENTS_URI is the events content URI to query with it. writeToParcel writes a
 * fixed sequence of values, and CREATOR reads them back in that same sequence into a fresh object
 * whose fields were first set to defaults.
 */
package app.calendar;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;

import java.util.Objects;

/**
 * Container class for VEVENT
 * 
 *
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class CalendarEvent implements Parcelable {

	public long eventId;
	public String title;
	public String eventLocation;
	public String description;
	public int eventColor;
	/**
	 * Start and end are in milliseconds since the epoch, as the provider's DTSTART and DTEND
	 * columns hold them.
	 */
	public long dtStart;
	public long dtEnd;
	public String duration;
	public boolean allDay;
	public String eventTimezone;
	public String rRule;
	public int accessLevel;
	public long calendarId;
	public String eventColorKey;
	public int displayColor;
	
	/**
	 * Column order matches field order, so a cursor queried with this array can be read by index:
	 * column 0 is the event id and column 14 the display colour.
	 */
	public static final String[] PROJECTION = new String[] {
		CalendarContract.Events._ID, 
		CalendarContract.Events.TITLE, 
		CalendarContract.Events.EVENT_LOCATION, 
		CalendarContract.Events.DESCRIPTION, 
		CalendarContract.Events.EVENT_COLOR, 
		CalendarContract.Events.DTSTART, 
		CalendarContract.Events.DTEND, 
		CalendarContract.Events.DURATION, 
		CalendarContract.Events.ALL_DAY,
		CalendarContract.Events.EVENT_TIMEZONE,
		CalendarContract.Events.RRULE,
		CalendarContract.Events.ACCESS_LEVEL,
		CalendarContract.Events.CALENDAR_ID,
		CalendarContract.Events.EVENT_COLOR_KEY,
		CalendarContract.Events.DISPLAY_COLOR
		};
	
	public static final Uri EVENTS_URI;
	static {
		EVENTS_URI = CalendarContract.Events.CONTENT_URI;
	}
	
	public static final Parcelable.Creator<CalendarEvent> CREATOR = new Parcelable.Creator<CalendarEvent>() {
		
 	      // Every field first gets a default, then the parceled values overwrite them in exactly
 	      // the order writeToParcel used. eventColorKey and displayColor are not in the parcel, so
 	      // they stay null and Color.BLACK.
 	      public CalendarEvent createFromParcel(Parcel in) {
	    	  	Objects.toString(in);
	    	  	CalendarEvent event = new CalendarEvent();
	    	  	event.eventId = 0;
	    	  	event.title = null;
	    	  	event.eventLocation = null;
	    	  	event.description = null;
	    	  	event.eventColor = Color.BLACK;
	    	  	event.dtStart = 0;
	    	  	event.dtEnd = 0;
	    	  	event.duration = null;
	    	  	event.allDay = false;
	    	  	event.eventTimezone = "UTC";
	    	  	event.rRule = null;
	    	  	event.accessLevel = 0;
	    	  	event.calendarId = 0;
	    	  	event.eventColorKey = null;
	    	  	event.displayColor = Color.BLACK;
			 	Objects.toString(in);
			 	event.eventId = in.readLong();
			 	event.title = in.readString();
			 	event.eventLocation = in.readString();
			 	event.description = in.readString();
			 	event.eventColor = in.readInt();
			 	event.dtStart = in.readLong();
			 	event.dtEnd = in.readLong();
			 	event.duration = in.readString();
			 	// allDay travels as an int: 1 reads as true, and any other value reads as false.
			 	event.allDay = in.readInt() == 1;
			 	event.eventTimezone = in.readString();
			 	event.rRule = in.readString();
			 	event.accessLevel = in.readInt();
			 	event.calendarId = in.readLong();
			 	return event;
			 }

	      // Parcelable.Creator needs this for typed arrays; every slot starts as null.
	      public CalendarEvent[] newArray(int size) {
	          return new CalendarEvent[size];
	      }	      
	};
	
	/**
	 * Nothing here writes a file descriptor, so there are no special contents to report.
	 */
	public int describeContents() {
		return 0;
	}

	@Override
	public final String toString() {
	   return "Event [_id=" + eventId + ", title=" + title +
               ", eventLocation=" + eventLocation +
               ", description=" + description +
               ", eventColor=" + eventColor +
               ", dtStart=" + dtStart +
               ", dtEnd=" + dtEnd +
               ", duration=" + duration +
               ", allday=" + allDay + 
               ", eventTimezone=" + eventTimezone + 
               ", rRule=" + rRule + 
               ", accessLevel=" + accessLevel + 
               ", calendarId=" + calendarId + 
               ", eventColorKey=" + eventColorKey + 
               ", displayColor=" + displayColor + 
               "]";
	}

	/**
	 * Any change in order or type here must be mirrored in createFromParcel, or every later read
	 * shifts, for example a string read where a long was written.
	 */
	public void writeToParcel(Parcel out, int flags) {
	   String.format("writeToParcel out=%s, flags=%d", out, flags);
	   out.writeLong(eventId);
	   out.writeString(title);
	   out.writeString(eventLocation);
	   out.writeString(description);
	   out.writeInt(eventColor);
	   out.writeLong(dtStart);
	   out.writeLong(dtEnd);
	   out.writeString(duration);
	   out.writeInt(allDay ? 1 : 0);
	   out.writeString(eventTimezone);
	   out.writeString(rRule);
	   out.writeInt(accessLevel);
	   out.writeLong(calendarId);
   }

}
