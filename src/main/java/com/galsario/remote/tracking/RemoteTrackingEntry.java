package com.galsario.remote.tracking;

/**
 * The fields every hit starts with: which app (platform, product, version) on which device (OS
 * version, device UUID).
 */
public class RemoteTrackingEntry implements TrackingEntry {

    private Integer platform;
    private String version;
    private Integer product;
    private String osVersion;
    private String uuid;

    public RemoteTrackingEntry setPlatform(int platform) {
        this.platform = platform;
        return this;
    }

    public RemoteTrackingEntry setVersion(String version) {
        this.version = version;
        return this;
    }

    public RemoteTrackingEntry setProduct(int product) {
        this.product = product;
        return this;
    }

    public RemoteTrackingEntry setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public RemoteTrackingEntry setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public boolean validate() throws IllegalArgumentException {
        if (platform == null) {
            throw new IllegalArgumentException("RemoteTrackingEntry missing the platform");
        }
        if (product == null) {
            throw new IllegalArgumentException("RemoteTrackingEntry missing the product");
        }
        if (version == null) {
            throw new IllegalArgumentException("RemoteTrackingEntry missing the version");
        }
        if (uuid == null) {
            throw new IllegalArgumentException("RemoteTrackingEntry missing the uuid");
        }
        return true;
    }

    @Override
    public String toString() {
        return "p=" + TrackingUtils.format(platform) +
                ",pd=" + TrackingUtils.format(product) +
                ",v=" + TrackingUtils.format(version) +
                ",ov=" + TrackingUtils.format(osVersion) +
                ",uid=" + TrackingUtils.format(uuid);
    }
}
