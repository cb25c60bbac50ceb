package app.ui;

/**
 * Hands the base provider its size's service and the 4x1 update and delete actions.
 */
public final class Widget4x1Receiver extends RefillsWidgetProvider {
    public Widget4x1Receiver() {
        this.serviceClass = jp.co.gartalin.refills.RefillsWidget4x1Service.class;
        this.updateAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET4x1_UPDATE";
        this.deleteAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET4x1_DELETED";
    }
}
