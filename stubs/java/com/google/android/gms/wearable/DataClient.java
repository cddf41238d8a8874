// Stand-in for Play services' com.google.android.gms.wearable.DataClient: the watches share no data items.
package com.google.android.gms.wearable;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DataClient {
    private static final String TAG = "StandIn";

    // Kept for removeListener; no data event is ever fired.
    private final List<OnDataChangedListener> listeners = new ArrayList<>();

    DataClient() {
    }

    public synchronized Task<Void> addListener(OnDataChangedListener listener) {
        Log.i(TAG, "DataClient.addListener: " + listener);
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> removeListener(OnDataChangedListener listener) {
        Log.i(TAG, "DataClient.removeListener: " + listener);
        return Tasks.forResult(listeners.remove(listener));
    }

    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }
}
