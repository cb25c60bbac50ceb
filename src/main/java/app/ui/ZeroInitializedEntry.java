/*
 * CalendarEvent subclass whose no-argument constructor always passes 0 to the parent constructor.
 */
package app.ui;

public final class ZeroInitializedEntry extends CalendarEvent {
    public ZeroInitializedEntry() {
        super(0);
    }
}
