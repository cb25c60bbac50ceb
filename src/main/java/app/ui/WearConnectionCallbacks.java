/*
 * Once the Google API client connects, asks the Wearable node API for connected devices and
 * handles the answer asynchronously. With no device, an alert is shown whose dismissal finishes
 * SelectCalendarActivity through FinishOnDismissListener. In every case the client is then
 * disconnected and cleared from the activity, so it serves this single check.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.SelectCalendarActivity;

public final class WearConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
    private final SelectCalendarActivity activity;

    public WearConnectionCallbacks(SelectCalendarActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        final PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi
                .getConnectedNodes(activity.apiClient);

        ResultCallback<NodeApi.GetConnectedNodesResult> callback = new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult result) {
                List<Node> list = result.getNodes();
                // An empty node list is the only case that raises an alert; with one or more nodes
                // the activity just continues.
                if (list.size() == 0) {
                    // No wearable connected: show an alert and close the screen once it is dismissed
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.warning_title);
                    builder.setMessage(R.string.wear_no_device_message);
                    // A null listener still closes the dialog on tap, which fires the dismiss
                    // listener set below.
                    builder.setPositiveButton(R.string.wear_ok, null);
                    Dialog dialog = builder.create();
                    dialog.setOnDismissListener(new FinishOnDismissListener(activity));
                    dialog.show();
                }

                // Runs right after the alert is shown, not after it is dismissed, because
                // dialog.show returns immediately.
                activity.apiClient.disconnect();
                activity.apiClient = null;
            }
        };
        nodes.setResultCallback(callback);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }
}
