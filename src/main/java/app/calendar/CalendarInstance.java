/*
 * Extends the event container with the fields of one occurrence of an event and points
 * INSTANCES_URI at the provider's instances table. It replaces both Parcelable halves with its own
 * sequence, so an instance parcel has a different layout from an event parcel and must be read
 * with this class's CREATOR.
 */
package app.calendar;

import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;

/**
 * Container class for an instance of a VEVENT
 * 
 *
 */
public final class CalendarInstance extends CalendarEvent {

	public long begin;

	public long end;

	public long originalBegin;

	public long originalEnd;

	public int startDay;

	public int endDay;

	public int startMinute;

	public int endMinute;

	public static final Uri INSTANCES_URI;
	static {
		INSTANCES_URI = CalendarContract.Instances.CONTENT_URI;
	}

	/**
	 * This static CREATOR hides CalendarEvent.CREATOR; Android looks up CREATOR on the parceled
	 * object's own class, so instances are rebuilt here.
	 */
	public static final Parcelable.Creator<CalendarInstance> CREATOR =
			new Parcelable.Creator<CalendarInstance>() {
		
 	      // Defaults are set first, then values are read in writeToParcel's order, with begin and
 	      // end first. eventId, dtStart, dtEnd, duration, eventColorKey and displayColor are never
 	      // read, so they keep 0, null or Color.BLACK.
 	      public CalendarInstance createFromParcel(Parcel in) {
	    	  	CalendarInstance instance = new CalendarInstance();
	    	  	instance.eventId = 0;
	    	  	instance.title = null;
	    	  	instance.eventLocation = null;
	    	  	instance.description = null;
	    	  	instance.eventColor = Color.BLACK;
	    	  	instance.dtStart = 0;
	    	  	instance.dtEnd = 0;
	    	  	instance.duration = null;
	    	  	instance.allDay = false;
	    	  	instance.eventTimezone = "UTC";
	    	  	instance.rRule = null;
	    	  	instance.accessLevel = 0;
	    	  	instance.calendarId = 0;
	    	  	instance.eventColorKey = null;
	    	  	instance.displayColor = Color.BLACK;
	    	  	instance.begin = 0;
	    	  	instance.end = 0;
	    	  	instance.originalBegin = 0;
	    	  	instance.originalEnd = 0;
	    	  	instance.startDay = 0;
	    	  	instance.endDay = 0;
	    	  	instance.startMinute = 0;
	    	  	instance.endMinute = 0;
			 	instance.begin = in.readLong();
			 	instance.end = in.readLong();
			 	instance.title = in.readString();
			 	instance.eventLocation = in.readString();
			 	instance.description = in.readString();
			 	instance.eventColor = in.readInt();
			 	instance.originalBegin = in.readLong();
			 	instance.originalEnd = in.readLong();
			 	instance.startDay = in.readInt();
			 	instance.endDay = in.readInt();
			 	instance.startMinute = in.readInt();
			 	instance.endMinute = in.readInt();
			 	// 1 means all-day; any other int reads as false.
			 	instance.allDay = in.readInt() == 1;
			 	instance.eventTimezone = in.readString();
			 	instance.rRule = in.readString();
			 	instance.accessLevel = in.readInt();
			 	instance.calendarId = in.readLong();
			 	return instance;
			 }

	      public CalendarInstance[] newArray(int size) {
	          return new CalendarInstance[size];
	      }	      
	};

	public final int describeContents() {
		return 0;
	}

	/**
	 * Keep each write paired with the read at the same position in createFromParcel, since the
	 * parcel carries no field names.
	 */
	public final void writeToParcel(Parcel out, int flags) {
		out.writeLong(begin);
		out.writeLong(end);
		out.writeString(title);
		out.writeString(eventLocation);
		out.writeString(description);
		out.writeInt(eventColor);
		out.writeLong(originalBegin);
		out.writeLong(originalEnd);
		out.writeInt(startDay);
		out.writeInt(endDay);
		out.writeInt(startMinute);
		out.writeInt(endMinute);
		out.writeInt(allDay ? 1 : 0);
		out.writeString(eventTimezone);
		out.writeString(rRule);
		out.writeInt(accessLevel);
		out.writeLong(calendarId);
	}

}
