// Stand-in for Firebase Cloud Messaging's RemoteMessage (served nowhere): a message read from a Bundle whose metadata keys are the ones the app reports, notification fields under "gcm.notification.", the rest data.
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private static final String NOTIFICATION_PREFIX = "gcm.notification.";
    private static final String[] META_KEYS = {"collapse_key", "from", "message_type", "priority",
            "sender_id", "to", "google.message_id", "google.original_priority", "google.sent_time",
            "google.ttl"};

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getCollapseKey() {
        return bundle.getString("collapse_key");
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageType() {
        return bundle.getString("message_type");
    }

    public int getPriority() {
        return priority(bundle.getString("priority"));
    }

    public String getSenderId() {
        return bundle.getString("sender_id");
    }

    public String getTo() {
        return bundle.getString("to");
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    public int getOriginalPriority() {
        return priority(bundle.getString("google.original_priority"));
    }

    public long getSentTime() {
        // A value that is not a number throws NumberFormatException here and in getTtl; the real
        // class logs it and returns 0.
        String value = bundle.getString("google.sent_time");
        return value == null ? 0 : Long.parseLong(value);
    }

    public int getTtl() {
        String value = bundle.getString("google.ttl");
        return value == null ? 0 : Integer.parseInt(value);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only the listed metadata keys and notification-prefixed keys are left out. The real
            // class leaves out every key starting with "google." or "gcm.", so other such keys end
            // up in this map here.
            if (value instanceof String && !key.startsWith(NOTIFICATION_PREFIX) && !isMetaKey(key)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification();
            }
        }
        return null;
    }

    private static boolean isMetaKey(String key) {
        for (String meta : META_KEYS) {
            if (meta.equals(key)) {
                return true;
            }
        }
        return false;
    }

    private static int priority(String value) {
        return "high".equals(value) ? PRIORITY_HIGH : "normal".equals(value) ? PRIORITY_NORMAL : PRIORITY_UNKNOWN;
    }

    public class Notification {
        private String get(String name) {
            return bundle.getString(NOTIFICATION_PREFIX + name);
        }

        private Uri getUri(String name) {
            String value = get(name);
            return value == null ? null : Uri.parse(value);
        }

        public String getTitle() {
            return get("title");
        }

        public String getBody() {
            return get("body");
        }

        public String getChannelId() {
            return get("channel_id");
        }

        public String getIcon() {
            return get("icon");
        }

        public Uri getImageUrl() {
            return getUri("image");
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

        public String getClickAction() {
            return get("click_action");
        }

        public Uri getLink() {
            return getUri("link");
        }

        public String getTicker() {
            return get("ticker");
        }
    }
}
