/*
 * Builds an Attendee with zero passed to its constructor, the given name and email, and every
 * status, relationship and type field set to none.
 */
package app.ui;

import android.provider.CalendarContract.Attendees;
import android.text.TextUtils;

public final class NamedValue extends Attendee {
    public NamedValue(String n, String e) {
        super(0);
        name = n;
        email = e;
        status  = Attendees.ATTENDEE_STATUS_NONE;
        relation = Attendees.RELATIONSHIP_NONE;
        type = Attendees.TYPE_NONE;
        // A null or empty name or email is turned into an empty string, and the final two
        // assignments overwrite the raw values stored above.
        if (TextUtils.isEmpty(n))
            n = "";
        if (TextUtils.isEmpty(e))
            e = "";
        name = n;
        email = e;

    }

    public NamedValue() {
    }
}
