// Stand-in for Play services' com.google.android.gms.wearable.NodeClient: the watches connected in standin.GmsWatch.
package com.google.android.gms.wearable;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

import standin.GmsWatch;

public class NodeClient {
    private static final String TAG = "StandIn";

    NodeClient() {
    }

    public Task<List<Node>> getConnectedNodes() {
        List<Node> nodes = GmsWatch.connectedNodes();
        Log.i(TAG, "NodeClient.getConnectedNodes: " + nodes);
        return Tasks.forResult(nodes);
    }
}
