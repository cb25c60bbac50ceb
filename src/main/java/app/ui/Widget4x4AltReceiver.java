package app.ui;

/**
 * Uses the same update and delete actions as Widget4x4Receiver, but registers its own class.
 */
public final class Widget4x4AltReceiver extends RefillsWidgetProvider {
    public Widget4x4AltReceiver() {
        this.serviceClass = Widget4x4AltReceiver.class;
        this.updateAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET4x4_UPDATE";
        this.deleteAction = "jp.co.gartalin.refills.action.REFILLS_WIDGET4x4_DELETED";
    }
}
