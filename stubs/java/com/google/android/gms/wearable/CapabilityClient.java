// Stand-in for Play services' com.google.android.gms.wearable.CapabilityClient: capabilities of the watches of standin.GmsWatch.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import standin.GmsWatch;

public class CapabilityClient {
    private static final String TAG = "StandIn";

    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    CapabilityClient() {
    }

    /** Every connected watch is reachable, so the listener hears all changes whatever the uri and filter. */
    public Task<Void> addListener(OnCapabilityChangedListener listener, Uri uri, int filterType) {
        Log.i(TAG, "CapabilityClient.addListener: " + listener + ", " + uri + ", " + filterType);
        GmsWatch.addCapabilityListener(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener) {
        Log.i(TAG, "CapabilityClient.removeListener: " + listener);
        return Tasks.forResult(GmsWatch.removeCapabilityListener(listener));
    }

    /** The connected nodes with the capability; both filters give the same answer. */
    public Task<CapabilityInfo> getCapability(String capability, int filterType) {
        CapabilityInfo info = new CapabilityInfo(GmsWatch.nodesWith(capability));
        Log.i(TAG, "CapabilityClient.getCapability(" + capability + ", " + filterType + "): " + info.getNodes());
        return Tasks.forResult(info);
    }

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }
}
