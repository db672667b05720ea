/*
 * Builds a device label from manufacturer and model, and never consults a base provider.
 */
package com.galsario.streamer.service;

import android.os.Build;

import java.util.Locale;

public class DeviceModelProvider extends ValueProvider {
    public static final String DEFAULT_NAME = "Default";

    public DeviceModelProvider() {
    }

    @Override
    public String get() {
        String model = String.format(Locale.US, "%s-%s", Build.MANUFACTURER, Build.MODEL);
        // Spaces are removed, so "Maker" and "Model 2" give "Maker-Model2".
        return model.replace(" ", "").trim();
    }
}
