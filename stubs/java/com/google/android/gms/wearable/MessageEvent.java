// Stand-in for Play services' com.google.android.gms.wearable.MessageEvent.
package com.google.android.gms.wearable;

/**
 * In Play services MessageEvent is an interface with no public constructor.
 */
public class MessageEvent {
    private final String path;
    private final String sourceNodeId;
    private final int requestId;
    private final byte[] data;

    public MessageEvent(String path, String sourceNodeId, int requestId, byte[] data) {
        this.path = path;
        this.sourceNodeId = sourceNodeId;
        this.requestId = requestId;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public int getRequestId() {
        return requestId;
    }

    public byte[] getData() {
        return data;
    }
}
