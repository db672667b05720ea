/*
 * Returns the local Bluetooth adapter's name, or falls back to the base provider's value. The
 * fallback is used when there is no adapter, when the name is null or empty, or when reading it
 * throws.
 */
package com.galsario.streamer.service;

import android.bluetooth.BluetoothAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothNameProvider extends ValueProvider {
    public static final String NAME = "Bluetooth";
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    public BluetoothNameProvider() {
    }

    public BluetoothNameProvider(ValueProvider base) {
        super(base);
    }

    @Override
    public String get() {
        String name = this.getDefault();
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            String btName = adapter != null ? adapter.getName() : null;
            if (btName != null && !btName.isEmpty()) {
                name = btName;
            }
        } catch (Exception e) {
            // Any exception from the adapter is only logged, and name still holds the fallback,
            // which is then returned.
            logger.warn("Failed to get device name from BluetoothAdapter - {}", e.getMessage());
        }
        return name;
    }
}
