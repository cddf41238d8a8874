// Stand-in for Play services' com.google.android.gms.wearable.Wearable: clients of the in-process watches of standin.GmsWatch.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    /**
     * Shared by every caller with the context ignored, where Play services makes a client per
     * call.
     */
    private static final DataClient dataClient = new DataClient();
    private static final MessageClient messageClient = new MessageClient();
    private static final CapabilityClient capabilityClient = new CapabilityClient();
    private static final NodeClient nodeClient = new NodeClient();

    private Wearable() {
    }

    public static DataClient getDataClient(Context context) {
        return dataClient;
    }

    public static MessageClient getMessageClient(Context context) {
        return messageClient;
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return capabilityClient;
    }

    public static NodeClient getNodeClient(Context context) {
        return nodeClient;
    }
}
