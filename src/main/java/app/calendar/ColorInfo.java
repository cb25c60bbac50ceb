/*
 * Holds one row of the calendar provider's Colors table. CalendarQueries.queryColors fills it by
 * reading columns at the positions listed in PROJECTION.
 */
package app.calendar;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public final class ColorInfo {
    public static final Uri CONTENT_URI = CalendarContract.Colors.CONTENT_URI;
    /**
     * color_index sits at position 4 and is stored in colorKey. Keep these positions in step with
     * the indexes used in queryColors.
     */
    public static final String[] PROJECTION = {"_id", "account_type", "account_name", "color_type", "color_index", "color"};
    /**
     * Same value as CalendarContract.Colors.TYPE_EVENT, which selects colors meant for events
     * rather than for calendars.
     */
    public static final int COLOR_TYPE_EVENT = 1;
    public long id;
    public String accountType;
    public String accountName;
    public int colorType;
    public String colorKey;
    public int color;

    public ColorInfo() {
        this.id = 0;
        this.accountType = null;
        this.accountName = null;
        this.colorType = 0;
        this.colorKey = null;
        this.color = 0;
    }

    // Leaves every field at its Java default
    public ColorInfo(int i) {}

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Color [_id=");
        sb.append(this.id);
        sb.append(", accountType=");
        sb.append(this.accountType);
        sb.append(", accountName=");
        sb.append(this.accountName);
        sb.append(", colorType=");
        sb.append(this.colorType);
        sb.append(", colorKey=");
        sb.append(this.colorKey);
        sb.append(", color=");
        sb.append(this.color);
        sb.append("]");
        return sb.toString();
    }
}
