package app.ui;

/**
 * Hands the base provider its size's service and the 4x4 update and delete actions.
 */
public final class Widget4x4Receiver extends RefillsWidgetProvider {
    public Widget4x4Receiver() {
        this.serviceClass = jp.co.gartalin.refills.RefillsWidgetService2.class;
        this.updateAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET4x4_UPDATE";
        this.deleteAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET4x4_DELETED";
    }
}
