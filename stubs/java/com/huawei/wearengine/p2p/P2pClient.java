// Stands in for com.huawei.wearengine.p2p.P2pClient (Huawei Wear Engine): talks to the companion of standin.HuaweiWatch.
package com.huawei.wearengine.p2p;

import android.util.Log;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.device.Device;

import standin.Calls;
import standin.HuaweiWatch;

public class P2pClient {
    private static final String TAG = "StandIn";

    private String peerPkgName;

    public P2pClient() {
    }

    public P2pClient setPeerPkgName(String peerPkgName) {
        Log.i(TAG, "P2pClient.setPeerPkgName " + peerPkgName);
        Calls.record("P2pClient.setPeerPkgName", peerPkgName);
        this.peerPkgName = peerPkgName;
        return this;
    }

    public P2pClient setPeerFingerPrint(String fingerPrint) {
        Log.i(TAG, "P2pClient.setPeerFingerPrint " + fingerPrint);
        Calls.record("P2pClient.setPeerFingerPrint", fingerPrint);
        // The fingerprint is only recorded; Wear Engine uses it to check the watch app's
        // signature, which nothing here does.
        return this;
    }

    /** Whether standin.HuaweiWatch has an app of this package name installed. */
    public Task<Boolean> isAppInstalled(Device device, String pkgName) {
        if (!HuaweiWatch.installed()) {
            return Task.failed(HuaweiWatch.notInstalled());
        }
        if (!device.isConnected()) {
            return Task.failed(HuaweiWatch.notConnected(device));
        }
        return Task.succeeded(HuaweiWatch.appInstalled(pkgName));
    }

    /** The callback hears before the Task is returned. */
    public Task<Void> ping(Device device, PingCallback callback) {
        if (!HuaweiWatch.installed()) {
            return Task.failed(HuaweiWatch.notInstalled());
        }
        if (!device.isConnected()) {
            return Task.failed(HuaweiWatch.notConnected(device));
        }
        int code = !HuaweiWatch.appInstalled(peerPkgName) ? 200 : !HuaweiWatch.companionRunning() ? 201 : 202;
        callback.onPingResult(code);
        return Task.succeeded(null);
    }

    /** Puts the message in the watch's inbox, then reports 207. */
    public Task<Void> send(Device device, Message message, SendCallback callback) {
        if (!HuaweiWatch.installed()) {
            return Task.failed(HuaweiWatch.notInstalled());
        }
        if (!device.isConnected()) {
            return Task.failed(HuaweiWatch.notConnected(device));
        }
        HuaweiWatch.deliver(device, message);
        // Every send reports 207 here; Wear Engine reports a failure code when delivery fails.
        callback.onSendResult(207);
        return Task.succeeded(null);
    }

    public Task<Void> registerReceiver(Device device, Receiver receiver) {
        if (!HuaweiWatch.installed()) {
            return Task.failed(HuaweiWatch.notInstalled());
        }
        HuaweiWatch.addReceiver(device, receiver);
        return Task.succeeded(null);
    }

    public Task<Void> unregisterReceiver(Receiver receiver) {
        if (!HuaweiWatch.installed()) {
            return Task.failed(HuaweiWatch.notInstalled());
        }
        HuaweiWatch.removeReceiver(receiver);
        return Task.succeeded(null);
    }
}
