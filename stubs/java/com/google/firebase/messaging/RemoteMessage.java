// Stand-in for Firebase Cloud Messaging's RemoteMessage: a view of the received intent extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Not Parcelable here, unlike Firebase's RemoteMessage, so it cannot be put into an intent or a
 * bundle.
 */
public final class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = new Bundle(bundle);
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public String getTo() {
        return mBundle.getString("google.to");
    }

    public String getMessageId() {
        return mBundle.getString("google.message_id");
    }

    public String getMessageType() {
        return mBundle.getString("message_type");
    }

    /** The extras carry the time to live either as an int or as a decimal string; 0 when absent. */
    public int getTtl() {
        final Object ttl = mBundle.get("google.ttl");
        if (ttl instanceof Integer) {
            return (Integer) ttl;
        }
        if (ttl instanceof String) {
            try {
                return Integer.parseInt((String) ttl);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** The String extras other than the ones read above and the google.*, gcm.* and collapse_key keys. */
    public Map<String, String> getData() {
        final Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            final Object value = mBundle.get(key);
            if (value instanceof String
                    && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("collapse_key") && !key.equals("from") && !key.equals("message_type")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** Null unless the extras hold gcm.notification.* keys. */
    public Notification getNotification() {
        for (String key : mBundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification(mBundle);
            }
        }
        return null;
    }

    /** Names only the ids, not the contents. */
    @Override
    public String toString() {
        return "RemoteMessage{messageId=" + getMessageId() + ", from=" + getFrom() + "}";
    }

    /**
     * Only seven getters here; Firebase's RemoteMessage.Notification also has getChannelId,
     * getImageUrl, the localization-key getters and others.
     */
    public static class Notification {
        private final Bundle mBundle;

        Notification(Bundle bundle) {
            mBundle = bundle;
        }

        private String get(String name) {
            return mBundle.getString(NOTIFICATION_PREFIX + name);
        }

        public String getTitle() {
            return get("title");
        }

        public String getBody() {
            return get("body");
        }

        public String getClickAction() {
            return get("click_action");
        }

        public String getIcon() {
            return get("icon");
        }

        public String getSound() {
            return get("sound");
        }

        public String getTag() {
            return get("tag");
        }

        public String getColor() {
            return get("color");
        }
    }
}
