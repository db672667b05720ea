/*
 * Stand-in for Firebase Messaging's RemoteMessage (com.google.firebase:firebase-messaging), which
 * can't be had here: one message as the FCM intent's extras carry it. The sender is under "from";
 * every other string extra, except the library's own "google."/"gcm." keys, is a data entry.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(@NonNull Bundle bundle) {
        this.bundle = bundle;
    }

    @Nullable
    public String getFrom() {
        return bundle.getString("from");
    }

    @NonNull
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.equals("from")
                        && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                    map.put(key, (String) value);
                }
            }
            data = map;
        }
        return data;
    }
}
