package com.galsario.fulong;

/**
 * Process-wide facts about the device that requests report, given once by the app.
 */
public class FulongEnv {

    /** The device facts the app supplies. */
    public interface DeviceInfo {
        String getMacAddress();

        String getOsVersion();

        String getAppVersion();

        int getSdkVersion();

        long getUptime();
    }

    private static final FulongEnv instance = new FulongEnv();

    private volatile DeviceInfo deviceInfo;

    public static FulongEnv getInstance() {
        return instance;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
