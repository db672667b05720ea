package com.galsario.fulong.tracking;

/**
 * The fields every Fulong tracking record starts with: which app (platform, product, version) on
 * which device (OS version, device UUID). The app fills them in at start and renews the UUID when
 * it changes.
 */
public class FulongTrackingEntry {

    private volatile String uuid;
    private volatile String platform;
    private volatile String product;
    private volatile String osVersion;
    private volatile String version;

    public FulongTrackingEntry setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public FulongTrackingEntry setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public FulongTrackingEntry setProduct(String product) {
        this.product = product;
        return this;
    }

    public FulongTrackingEntry setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public FulongTrackingEntry setVersion(String version) {
        this.version = version;
        return this;
    }
}
