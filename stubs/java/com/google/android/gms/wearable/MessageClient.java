// Stand-in for Play services' com.google.android.gms.wearable.MessageClient: messages to and from the watches of standin.GmsWatch.
package com.google.android.gms.wearable;

import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import standin.GmsWatch;

public class MessageClient {
    private static final String TAG = "StandIn";
    // WearableStatusCodes.TARGET_NODE_NOT_CONNECTED
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    MessageClient() {
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        Log.i(TAG, "MessageClient.addListener: " + listener);
        GmsWatch.addMessageListener(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        Log.i(TAG, "MessageClient.removeListener: " + listener);
        return Tasks.forResult(GmsWatch.removeMessageListener(listener));
    }

    /** Puts the message into the node's inbox; fails if the node is not connected. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        int requestId = GmsWatch.receive(nodeId, path, data);
        Log.i(TAG, "MessageClient.sendMessage(" + nodeId + ", " + path + ", " + data.length + " bytes): " + requestId);
        if (requestId < 0) {
            return Tasks.forException(new ApiException(new Status(TARGET_NODE_NOT_CONNECTED, "Node not connected: " + nodeId)));
        }
        return Tasks.forResult(requestId);
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }
}
