package app.ui;

/**
 * Hands the base provider this class and the 4x1 update and delete actions.
 */
public final class Widget4x1Receiver extends RefillsWidgetProvider {
    public Widget4x1Receiver() {
        this.serviceClass = Widget4x1Receiver.class;
        this.updateAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET4x1_UPDATE";
        this.deleteAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET4x1_DELETED";
    }
}
