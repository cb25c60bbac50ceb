/*
 * Holds one row of the Android calendar provider's Calendars table and carries it between
 * components as a Parcelable. PROJECTION lists the nine columns in the order that
 * CalendarQueries.queryCalendar reads them by index. writeToParcel and CREATOR move the same nine
 * fields through a Parcel in one fixed order. equals and hashCode both cover all nine fields, so
 * two instances holding the same row values compare equal and hash alike.
 */
package app.calendar;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class CalendarInfo implements Parcelable {
    public static final Creator<CalendarInfo> CREATOR;
    /**
     * Column order is a contract: index 0 is _id and index 8 is calendar_timezone, and readers use
     * these positions rather than names, so reordering or inserting a column shifts every read
     * after it.
     */
    public static final String[] PROJECTION = {"_id", "account_type", "account_name", "ownerAccount", "name",
            "calendar_displayName", "calendar_color", "calendar_access_level", "calendar_timezone"};
    public static final Uri CONTENT_URI = CalendarContract.Calendars.CONTENT_URI;
    /**
     * Same value as CalendarContract.ACCOUNT_TYPE_LOCAL, the account type for calendars not tied
     * to any synced account.
     */
    public static final String ACCOUNT_TYPE_LOCAL;
    /**
     * 400 and 500 are the values CalendarContract.Calendars uses for CAL_ACCESS_OVERRIDE and
     * CAL_ACCESS_CONTRIBUTOR, so they can be compared directly with calendarAccessLevel.
     */
    public static final int ACCESS_LEVEL_OVERRIDE;
    public static final int ACCESS_LEVEL_CONTRIBUTOR;
    public long id;
    public String accountType;
    public String accountName;
    public String ownerAccount;
    public String name;
    public String calendarDisplayName;
    /**
     * Packed ARGB int as read from the provider's calendar_color column.
     */
    public int calendarColor;
    public int calendarAccessLevel;
    public String calendarTimezone;

    static {
        ACCOUNT_TYPE_LOCAL = "LOCAL";
        ACCESS_LEVEL_OVERRIDE = 400;
        ACCESS_LEVEL_CONTRIBUTOR = 500;
        CREATOR = new Creator() {
            @Override
            public final Object createFromParcel(Parcel parcel) {
                CalendarInfo calendarInfo = new CalendarInfo();
                calendarInfo.id = 0;
                calendarInfo.accountType = null;
                calendarInfo.accountName = null;
                calendarInfo.ownerAccount = null;
                calendarInfo.name = null;
                calendarInfo.calendarDisplayName = null;
                calendarInfo.calendarColor = Color.BLACK;
                calendarInfo.calendarAccessLevel = 0;
                calendarInfo.calendarTimezone = null;
                // Each read below replaces the default set just above it.
                calendarInfo.id = parcel.readLong();
                calendarInfo.accountType = parcel.readString();
                calendarInfo.accountName = parcel.readString();
                calendarInfo.ownerAccount = parcel.readString();
                calendarInfo.name = parcel.readString();
                calendarInfo.calendarDisplayName = parcel.readString();
                calendarInfo.calendarColor = parcel.readInt();
                calendarInfo.calendarAccessLevel = parcel.readInt();
                calendarInfo.calendarTimezone = parcel.readString();
                return calendarInfo;
            }

            @Override
            public final Object[] newArray(int size) {
                return new CalendarInfo[size];
            }
        };
    }

    /**
     * Sets the starting values used before a cursor row is copied in. calendarColor starts as
     * opaque black, while the int constructor leaves it at 0, which is fully transparent.
     */
    public CalendarInfo() {
        this.id = 0;
        this.accountType = null;
        this.accountName = null;
        this.ownerAccount = null;
        this.name = null;
        this.calendarDisplayName = null;
        this.calendarColor = Color.BLACK;
        this.calendarAccessLevel = 0;
        this.calendarTimezone = null;
    }

    // Leaves every field at its Java default
    public CalendarInfo(int i) {}

    @Override
    public final int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CalendarInfo other = (CalendarInfo) obj;
        if (this.id != other.id) {
            return false;
        }
        if (this.accountName == null) {
            if (other.accountName != null) {
                return false;
            }
        } else if (!this.accountName.equals(other.accountName)) {
            return false;
        }
        if (this.accountType == null) {
            if (other.accountType != null) {
                return false;
            }
        } else if (!this.accountType.equals(other.accountType)) {
            return false;
        }
        if (this.calendarAccessLevel != other.calendarAccessLevel) {
            return false;
        }
        if (this.calendarColor != other.calendarColor) {
            return false;
        }
        if (this.calendarDisplayName == null) {
            if (other.calendarDisplayName != null) {
                return false;
            }
        } else if (!this.calendarDisplayName.equals(other.calendarDisplayName)) {
            return false;
        }
        if (this.calendarTimezone == null) {
            if (other.calendarTimezone != null) {
                return false;
            }
        } else if (!this.calendarTimezone.equals(other.calendarTimezone)) {
            return false;
        }
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        if (this.ownerAccount == null) {
            if (other.ownerAccount != null) {
                return false;
            }
        } else if (!this.ownerAccount.equals(other.ownerAccount)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        long idValue = this.id;
        // Folds the long id into an int by XORing its high 32 bits onto the low ones, then
        // continues the usual chain of multiplying by 31. For id 5 this gives (5 + 31) * 31 =
        // 1116, and a null accountName then gives 1116 * 31 = 34596. The fields are the same set
        // that equals checks, so equal objects hash equally.
        int result = (((int) (idValue ^ (idValue >>> 32))) + 31) * 31;
        result = (result + (accountName == null ? 0 : accountName.hashCode())) * 31;
        result = (((((result + (accountType == null ? 0 : accountType.hashCode())) * 31) + this.calendarAccessLevel) * 31)
                + this.calendarColor) * 31;
        result = (result + (calendarDisplayName == null ? 0 : calendarDisplayName.hashCode())) * 31;
        result = (result + (calendarTimezone == null ? 0 : calendarTimezone.hashCode())) * 31;
        result = (result + (name == null ? 0 : name.hashCode())) * 31;
        int ownerHash = 0;
        if (ownerAccount != null) {
            ownerHash = ownerAccount.hashCode();
        }
        return result + ownerHash;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Calendar [_id=");
        sb.append(this.id);
        sb.append(", accountType=");
        sb.append(this.accountType);
        sb.append(", accountName=");
        sb.append(this.accountName);
        sb.append(", ownerAccount=");
        sb.append(this.ownerAccount);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", calendarDisplayName=");
        sb.append(this.calendarDisplayName);
        sb.append(", calendarColor=");
        sb.append(this.calendarColor);
        sb.append(", calendarAccessLevel=");
        sb.append(this.calendarAccessLevel);
        sb.append(", calendarTimezone=");
        sb.append(this.calendarTimezone);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.id);
        parcel.writeString(this.accountType);
        parcel.writeString(this.accountName);
        parcel.writeString(this.ownerAccount);
        parcel.writeString(this.name);
        parcel.writeString(this.calendarDisplayName);
        parcel.writeInt(this.calendarColor);
        parcel.writeInt(this.calendarAccessLevel);
        parcel.writeString(this.calendarTimezone);
    }
}
