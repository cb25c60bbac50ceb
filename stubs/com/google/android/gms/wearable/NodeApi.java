// Stand-in for the Google Play services Wear data layer (com.google.android.gms.wearable.NodeApi),
// which needs the Play services app these machines lack. No wearable can pair with this machine, so
// the list of connected nodes is empty.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class NodeApi {
    public interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final List<Node> nodes = new ArrayList<Node>();
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodes;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }
}
