package app.ui;

/**
 * Hands the base provider its size's service and the 4x2 update and delete actions.
 */
public final class Widget4x2Receiver extends RefillsWidgetProvider {
    public Widget4x2Receiver() {
        this.serviceClass = jp.co.gartalin.refills.CalendarWidgetService4.class;
        this.updateAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET4x2_UPDATE";
        this.deleteAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET4x2_DELETED";
    }
}
