// Stand-in for Google Play services' GoogleApiClient: connects at once, without a service.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private static final String TAG = "StandIn";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
    private boolean mConnected;

    private GoogleApiClient() {
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        // A listener added after connect() is never told, unlike Play services, which calls
        // onConnected at once when the client is already connected.
        mCallbacks.add(callbacks);
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Connecting takes no time here. */
    public boolean isConnecting() {
        return false;
    }

    /** Connects and posts onConnected(null) to the registered callbacks. */
    public void connect() {
        Log.i(TAG, "GoogleApiClient.connect");
        mConnected = true;
        final List<ConnectionCallbacks> callbacks = new ArrayList<>(mCallbacks);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        Log.i(TAG, "GoogleApiClient.disconnect");
        mConnected = false;
    }

    /** No default account is kept here, so this only reconnects. */
    public void clearDefaultAccountAndReconnect() {
        Log.i(TAG, "GoogleApiClient.clearDefaultAccountAndReconnect");
        disconnect();
        connect();
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            Log.i(TAG, "GoogleApiClient.Builder.addApi " + api.mName);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
