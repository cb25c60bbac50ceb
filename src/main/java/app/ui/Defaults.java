package app.ui;

/**
 * Result codes of the calendar widgets' update tasks. A task returns 0 when it read and placed the
 * events, and 2 when it could not read them (no calendar permission, or no data).
 */
public final class Defaults {
    /** The events could not be read for lack of calendar permission. */
    public static final int RESPONSE_REFILLS_PERMISSION_ERROR = 2;

    /** The same code as read by the 4x2 widget. */
    public static final int status = RESPONSE_REFILLS_PERMISSION_ERROR;

    private Defaults() {
    }
}
