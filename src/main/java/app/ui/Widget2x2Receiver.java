package app.ui;

/**
 * Hands the base provider its size's service and the 2x2 update and delete actions.
 */
public final class Widget2x2Receiver extends RefillsWidgetProvider {
    public Widget2x2Receiver() {
        this.serviceClass = jp.co.gartalin.refills.CalendarWidgetService3.class;
        this.updateAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET2x2_UPDATE";
        this.deleteAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET2x2_DELETED";
    }
}
