/*
 * Mutable holder for one calendar's properties, filled field by field by callers and rendered by
 * toString as a bracketed list of labeled values.
 */
package app.ui;

public final class CalendarContent {
    public long calendarId;
    public String name;
    public String displayName;
    public int color;
    public int accessLevel;
    public String timeZone;
    public String syncAccount;
    public String syncAccountType;
    public String ownerAccount;

    /**
     * Starts with calendarId -1, color and accessLevel 0, and empty strings everywhere except
     * syncAccountType, which stays null, so toString prints the text null for it until a caller
     * sets it.
     */
    public CalendarContent() {
        this.calendarId = -1;
        this.name = "";
        this.displayName = "";
        this.color = 0;
        this.accessLevel = 0;
        this.timeZone = "";
        this.syncAccount = "";
        this.syncAccountType = null;
        this.ownerAccount = "";
    }

    @Override
    public final String toString() {
        // Labels use m-prefixed names rather than the field names, for example calendarId appears
        // as mCalendarId and ownerAccount as mCalOwnerAccount, and the output starts with
        // DBCalendarContent instead of the class name.
        StringBuilder sb = new StringBuilder();
        sb.append("DBCalendarContent");

        sb.append(" [");
        sb.append("mAccessLevel=");
        sb.append(this.accessLevel);
        sb.append(", ");
        sb.append("mCalLocation=");
        sb.append(", ");
        sb.append("mCalOwnerAccount=");
        sb.append(this.ownerAccount);
        sb.append(", ");
        sb.append("mCalSyncAccount=");
        sb.append(this.syncAccount);
        sb.append(", ");
        sb.append("mCalTimeZone=");
        sb.append(this.timeZone);
        sb.append(", ");
        sb.append("mCalendarId=");
        sb.append(this.calendarId);
        sb.append(", ");
        sb.append("mColor=");
        sb.append(this.color);
        sb.append(", ");
        sb.append("mDisplayName=");
        sb.append(this.displayName);
        sb.append(", ");
        sb.append("mName=");
        sb.append(this.name);
        sb.append(", ");
        sb.append("mSyncAccountType=");
        sb.append(this.syncAccountType);
        sb.append("]");
        String result = sb.toString();
        return result;
    }
}
