// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): a received message, read from the extras the host delivers.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Made from the start command's extras, as in the library: long "google.sent_time" is the time the
 * message was sent (ms); the other "google." / "gcm." keys and "from", "collapse_key" are the
 * envelope; every other string extra is the message data.
 */
public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();
    private final long sentTime;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        sentTime = bundle.getLong("google.sent_time");
    }

    public Map<String, String> getData() {
        return data;
    }

    public long getSentTime() {
        return sentTime;
    }
}
