package app.ui;

/**
 * Hands the base provider this class and the 2x1 update and delete actions.
 */
public final class Widget2x1Receiver extends RefillsWidgetProvider {
    public Widget2x1Receiver() {
        this.serviceClass = Widget2x1Receiver.class;
        this.updateAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET2x1_UPDATE";
        this.deleteAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET2x1_DELETED";
    }
}
