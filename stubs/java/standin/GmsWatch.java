// Test side of the stand-ins: the host of the Wear OS watches that Play services' wearable clients reach.
package standin;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Connected watches, what the app sent them and the app's listeners. Listeners are called on the
 * caller's thread, outside the lock, because the wearable clients are used from worker threads too.
 */
public final class GmsWatch {
    // The source node id of the messages the app sends.
    private static final String LOCAL_NODE = "local";

    private static final Object lock = new Object();
    private static final Map<String, Node> nodes = new LinkedHashMap<>();
    private static final Map<String, List<String>> capabilities = new HashMap<>();
    private static final Map<String, List<MessageEvent>> inboxes = new HashMap<>();
    private static final List<MessageClient.OnMessageReceivedListener> messageListeners = new ArrayList<>();
    private static final List<CapabilityClient.OnCapabilityChangedListener> capabilityListeners = new ArrayList<>();
    private static int lastRequestId = 0;

    private GmsWatch() {
    }

    /** Connects a watch (replacing one with the same id); capability listeners hear each of its capabilities. */
    public static void connect(String node, boolean nearby, String... nodeCapabilities) {
        synchronized (lock) {
            nodes.put(node, new Node(node, nearby));
            capabilities.put(node, new ArrayList<>(Arrays.asList(nodeCapabilities)));
        }
        announce(Arrays.asList(nodeCapabilities));
    }

    /** What the app sent to the node, oldest first. */
    public static List<MessageEvent> inbox(String node) {
        synchronized (lock) {
            return new ArrayList<>(inboxes.getOrDefault(node, Collections.emptyList()));
        }
    }

    /** A message from the watch, delivered at once to the app's message listeners. */
    public static void send(String fromNode, String path, byte[] data) {
        MessageEvent event;
        List<MessageClient.OnMessageReceivedListener> listeners;
        synchronized (lock) {
            event = new MessageEvent(path, fromNode, ++lastRequestId, data);
            listeners = new ArrayList<>(messageListeners);
        }
        for (MessageClient.OnMessageReceivedListener listener : listeners) {
            listener.onMessageReceived(event);
        }
    }

    /** Forgets the watches and inboxes; the app's listener registrations stay. */
    public static void reset() {
        synchronized (lock) {
            nodes.clear();
            capabilities.clear();
            inboxes.clear();
            lastRequestId = 0;
        }
    }

    // Wiring for the wearable stand-ins.

    public static void addMessageListener(MessageClient.OnMessageReceivedListener listener) {
        synchronized (lock) {
            messageListeners.add(listener);
        }
    }

    public static boolean removeMessageListener(MessageClient.OnMessageReceivedListener listener) {
        synchronized (lock) {
            return messageListeners.remove(listener);
        }
    }

    public static void addCapabilityListener(CapabilityClient.OnCapabilityChangedListener listener) {
        synchronized (lock) {
            capabilityListeners.add(listener);
        }
    }

    public static boolean removeCapabilityListener(CapabilityClient.OnCapabilityChangedListener listener) {
        synchronized (lock) {
            return capabilityListeners.remove(listener);
        }
    }

    /** Puts an app message into the node's inbox: its request id, or -1 if the node is not connected. */
    public static int receive(String node, String path, byte[] data) {
        synchronized (lock) {
            if (!nodes.containsKey(node)) {
                return -1;
            }
            MessageEvent event = new MessageEvent(path, LOCAL_NODE, ++lastRequestId, data);
            inboxes.computeIfAbsent(node, key -> new ArrayList<>()).add(event);
            return event.getRequestId();
        }
    }

    public static List<Node> connectedNodes() {
        synchronized (lock) {
            return new ArrayList<>(nodes.values());
        }
    }

    public static Set<Node> nodesWith(String capability) {
        synchronized (lock) {
            Set<Node> result = new LinkedHashSet<>();
            for (Node node : nodes.values()) {
                if (capabilities.get(node.getId()).contains(capability)) {
                    result.add(node);
                }
            }
            return result;
        }
    }

    /** Whether the node, or for null any node, is connected to get a remote activity intent. */
    public static boolean startRemoteActivity(String node) {
        synchronized (lock) {
            return node == null ? !nodes.isEmpty() : nodes.containsKey(node);
        }
    }

    private static void announce(List<String> changedCapabilities) {
        List<CapabilityClient.OnCapabilityChangedListener> listeners;
        synchronized (lock) {
            listeners = new ArrayList<>(capabilityListeners);
        }
        for (String capability : changedCapabilities) {
            CapabilityInfo info = new CapabilityInfo(nodesWith(capability));
            for (CapabilityClient.OnCapabilityChangedListener listener : listeners) {
                listener.onCapabilityChanged(info);
            }
        }
    }
}
