/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which can't be had
 * here: keeps the custom keys a crash report would carry, and logs each one.
 */
package com.google.firebase.crashlytics;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseCrashlytics {
    private static final Logger LOG = LoggerFactory.getLogger("Crashlytics");
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new ConcurrentHashMap<>();

    @NonNull
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** A later value for the same key replaces the earlier one. */
    public void setCustomKey(@NonNull String key, @NonNull String value) {
        customKeys.put(key, value);
        LOG.debug("custom key {}=<{}>", key, value);
    }
}
