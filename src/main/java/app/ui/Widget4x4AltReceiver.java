package app.ui;

/**
 * Hands the base provider the calendar widget's service and its update and delete actions, which
 * WidgetUpdateService names "6x6".
 */
public final class Widget4x4AltReceiver extends RefillsWidgetProvider {
    public Widget4x4AltReceiver() {
        this.serviceClass = jp.co.gartalin.refills.CalendarWidgetService.class;
        this.updateAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET6x6_UPDATE";
        this.deleteAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET6x6_DELETED";
    }
}
