package app.ui;

/**
 * Hands the base provider its size's service and the 2x1 update and delete actions.
 */
public final class Widget2x1Receiver extends RefillsWidgetProvider {
    public Widget2x1Receiver() {
        this.serviceClass = jp.co.gartalin.refills.RefillsWidgetService.class;
        this.updateAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET2x1_UPDATE";
        this.deleteAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET2x1_DELETED";
    }
}
