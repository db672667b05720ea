/*
 * Supplies the device values that PlaceholderTemplate substitutes into its template. Brand, model,
 * manufacturer and product come from Build, serial and IMEI from DeviceInfo, system properties
 * from SystemProperties, and %DEVICE% from a DeviceNameProvider chain.
 */
package com.galsario.streamer.service;

import android.content.Context;
import android.os.Build;

import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.streamer.utils.SystemProperties;

public class DeviceInfoTemplate extends PlaceholderTemplate {
    private final Context context;
    private final ValueProvider nameProvider;

    public DeviceInfoTemplate(Context context) {
        this.context = context;
        // %DEVICE% takes the system device name when set, otherwise DeviceNameProvider's default;
        // BluetoothNameProvider is passed as its base.
        this.nameProvider = new DeviceNameProvider(new BluetoothNameProvider(), context);
    }

    @Override
    public String brand() {
        return Build.BRAND;
    }

    @Override
    public String model() {
        return Build.MODEL;
    }

    @Override
    public String manufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String product() {
        return Build.PRODUCT;
    }

    @Override
    public String serial() {
        return DeviceInfo.resolveSerial();
    }

    @Override
    public String systemProperty(String name) {
        // Receives the text after the colon of a placeholder, for example "ro.build.id" for
        // %PROP:ro.build.id%.
        return SystemProperties.get(name);
    }

    @Override
    public String device() {
        return nameProvider.get();
    }

    @Override
    public String imei() {
        // Unlike the Build-backed getters, this one reads through the stored Context.
        return DeviceInfo.getImei(context);
    }
}
