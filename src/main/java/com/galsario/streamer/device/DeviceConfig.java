package com.galsario.streamer.device;

/**
 * Device-wide options the app reads from its settings at start, for the device layer.
 */
public final class DeviceConfig {
    /** The device option bits from the settings. */
    public static int deviceOption;

    private DeviceConfig() {
    }
}
