package com.galsario.streamer.utils;

/**
 * Reads Android system properties (android.os.SystemProperties is not in the public SDK).
 */
public final class SystemProperties {

    private SystemProperties() {
    }

    /**
     * "" when the property is not set.
     */
    public static String get(String name) {
        return android.os.SystemProperties.get(name);
    }
}
