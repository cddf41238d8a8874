// Test side of the stand-ins: plays the Huawei Health app and its watches for the com.huawei.wearengine stand-ins.
package standin;

import android.util.Log;

import com.huawei.wearengine.auth.Permission;
import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.monitor.MonitorData;
import com.huawei.wearengine.monitor.MonitorItem;
import com.huawei.wearengine.monitor.MonitorListener;
import com.huawei.wearengine.notify.Action;
import com.huawei.wearengine.notify.Notification;
import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.Receiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HuaweiWatch {
    private static final String TAG = "StandIn";

    // Wear monitor events: 1 = worn, 2 = off.
    private static final int WORN = 1;
    private static final int TAKEN_OFF = 2;

    private static boolean installed;
    private static int clientLevel;
    private static int serviceLevel;
    private static final Map<String, Device> devices = new LinkedHashMap<>();
    private static final Set<String> connected = new HashSet<>();
    private static boolean deviceManagerGranted;
    private static boolean notifyGranted;
    private static boolean userAllows;
    private static String companionPackage;
    private static boolean companionRunning;
    private static final Map<String, List<Message>> inboxes = new HashMap<>();
    private static final Map<String, List<Notification>> notifications = new HashMap<>();
    private static final List<Monitor> monitors = new ArrayList<>();
    private static final List<Registered> receivers = new ArrayList<>();

    private static final class Monitor {
        final Device device;
        final List<MonitorItem> items;
        final MonitorListener listener;

        Monitor(Device device, List<MonitorItem> items, MonitorListener listener) {
            this.device = device;
            this.items = items;
            this.listener = listener;
        }
    }

    private static final class Registered {
        final Device device;
        final Receiver receiver;

        Registered(Device device, Receiver receiver) {
            this.device = device;
            this.receiver = receiver;
        }
    }

    private HuaweiWatch() {
    }

    // ---- Test side ----

    /** Installs the Health app with these Wear Engine API levels. */
    public static synchronized void install(int clientLevel, int serviceLevel) {
        installed = true;
        HuaweiWatch.clientLevel = clientLevel;
        HuaweiWatch.serviceLevel = serviceLevel;
    }

    public static synchronized void reset() {
        installed = false;
        clientLevel = 0;
        serviceLevel = 0;
        devices.clear();
        connected.clear();
        deviceManagerGranted = false;
        notifyGranted = false;
        userAllows = false;
        companionPackage = null;
        companionRunning = false;
        inboxes.clear();
        notifications.clear();
        monitors.clear();
        receivers.clear();
    }

    /** Bonds a watch, connected. */
    public static synchronized Device bond(String uuid, String name, String model) {
        Device device = new Device(uuid, name, model);
        devices.put(uuid, device);
        connected.add(uuid);
        return device;
    }

    public static void setWorn(String uuid, boolean worn) {
        fire(uuid, MonitorItem.MONITOR_ITEM_WEAR, worn ? WORN : TAKEN_OFF);
    }

    public static synchronized void grant(boolean deviceManager, boolean notify) {
        deviceManagerGranted = deviceManager;
        notifyGranted = notify;
    }

    /** How the user answers later permission requests. */
    public static synchronized void userAllows(boolean allows) {
        userAllows = allows;
    }

    /** The companion app installed on the watches, by package name (null: none). */
    public static synchronized void companion(String packageName, boolean running) {
        companionPackage = packageName;
        companionRunning = running;
    }

    /** Messages the phone sent to this watch, in order. */
    public static synchronized List<Message> inbox(String uuid) {
        List<Message> inbox = inboxes.get(uuid);
        return inbox == null ? new ArrayList<>() : new ArrayList<>(inbox);
    }

    /** The watch sends a data message to the receivers registered for it. */
    public static void send(String uuid, String description, byte[] data) {
        Message message = new Message.Builder().setDescription(description).setPayload(data).build();
        List<Receiver> targets = new ArrayList<>();
        synchronized (HuaweiWatch.class) {
            if (!connected.contains(uuid)) {
                Log.i(TAG, "HuaweiWatch: " + uuid + " is not connected, message dropped");
                return;
            }
            for (Registered r : receivers) {
                if (r.device.getUuid().equals(uuid)) {
                    targets.add(r.receiver);
                }
            }
        }
        for (Receiver receiver : targets) {
            receiver.onReceiveMessage(message);
        }
    }

    /** Notifications shown on this watch, each "title\ntext". */
    public static synchronized List<String> notifications(String uuid) {
        List<String> result = new ArrayList<>();
        List<Notification> shown = notifications.get(uuid);
        if (shown != null) {
            for (Notification n : shown) {
                result.add(n.getTitle() + "\n" + n.getText());
            }
        }
        return result;
    }

    /** The user presses a button (feedback 2, 3 or 4) on the index-th notification of this watch. */
    public static void press(String uuid, int index, int feedback) {
        Notification notification;
        synchronized (HuaweiWatch.class) {
            notification = notifications.get(uuid).get(index);
        }
        Action action = notification.getAction();
        if (action != null) {
            action.onResult(notification, feedback);
        }
    }

    // ---- Wiring for the com.huawei.wearengine stand-ins ----

    public static synchronized boolean installed() {
        return installed;
    }

    public static Exception notInstalled() {
        return new IllegalStateException("Huawei Health app is not installed");
    }

    public static Exception notConnected(Device device) {
        return new IllegalStateException("Watch " + device.getUuid() + " is not connected");
    }

    public static synchronized int clientLevel() {
        return clientLevel;
    }

    public static synchronized int serviceLevel() {
        return serviceLevel;
    }

    public static synchronized List<Device> bondedDevices() {
        return new ArrayList<>(devices.values());
    }

    public static synchronized boolean isConnected(String uuid) {
        return connected.contains(uuid);
    }

    public static synchronized boolean isGranted(Permission permission) {
        return permission == Permission.DEVICE_MANAGER ? deviceManagerGranted
                : permission == Permission.NOTIFY && notifyGranted;
    }

    /** The user's answer to a permission request; allowing grants the requested permissions. */
    public static synchronized boolean askUser(Permission[] permissions) {
        // Here the user's answer comes at once from the flag set by userAllows(boolean), and no
        // screen is shown. The real Huawei Health app asks the user on its own authorization page.
        Log.i(TAG, "HuaweiWatch: permission request " + (userAllows ? "allowed" : "canceled"));
        if (!userAllows) {
            return false;
        }
        for (Permission permission : permissions) {
            if (permission == Permission.DEVICE_MANAGER) {
                deviceManagerGranted = true;
            } else if (permission == Permission.NOTIFY) {
                notifyGranted = true;
            }
        }
        return true;
    }

    public static synchronized void addMonitor(Device device, List<MonitorItem> items, MonitorListener listener) {
        monitors.add(new Monitor(device, new ArrayList<>(items), listener));
    }

    public static synchronized void removeMonitor(MonitorListener listener) {
        monitors.removeIf(m -> m.listener == listener);
    }

    public static synchronized void show(Device device, Notification notification) {
        Log.i(TAG, "HuaweiWatch: notification on " + device.getUuid() + ": " + notification.getTitle());
        notifications.computeIfAbsent(device.getUuid(), k -> new ArrayList<>()).add(notification);
    }

    /** A null name is never installed. */
    public static synchronized boolean appInstalled(String packageName) {
        return packageName != null && packageName.equals(companionPackage);
    }

    public static synchronized boolean companionRunning() {
        return companionRunning;
    }

    public static synchronized void deliver(Device device, Message message) {
        Log.i(TAG, "HuaweiWatch: message to " + device.getUuid() + ": " + message.getDescription());
        inboxes.computeIfAbsent(device.getUuid(), k -> new ArrayList<>()).add(message);
    }

    public static synchronized void addReceiver(Device device, Receiver receiver) {
        receivers.add(new Registered(device, receiver));
    }

    public static synchronized void removeReceiver(Receiver receiver) {
        receivers.removeIf(r -> r.receiver == receiver);
    }

    private static void fire(String uuid, MonitorItem item, int value) {
        List<MonitorListener> targets = new ArrayList<>();
        synchronized (HuaweiWatch.class) {
            for (Monitor m : monitors) {
                if (m.device.getUuid().equals(uuid) && m.items.contains(item)) {
                    targets.add(m.listener);
                }
            }
        }
        for (MonitorListener listener : targets) {
            listener.onChanged(0, item, new MonitorData(value));
        }
    }
}
