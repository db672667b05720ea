/*
 * Immutable device identity record, built only through its nested builder, which can start empty
 * or from an existing record so a few fields can be changed. The device type arrives either as an
 * int or as text parsed with a fallback. isValid decides whether the identity is complete enough
 * to use. Equality, hashing and the string form all cover the same five fields.
 */
package com.galsario.streamer.service;

import android.text.TextUtils;

import java.util.Objects;

public final class DeviceInfo {
    public final String udid;
    public final String version;
    public final Integer deviceType;
    public final String spid;
    public final String displayName;

    /**
     * Turns text into a device type; any parse failure, such as "abc" or a number beyond int
     * range, yields 65535 instead of throwing.
     */
    private static int parseDeviceType(String str) {
        int val;
        try {
            val = Integer.parseInt(str);
        } catch (Throwable e) {
            val = 65535;
        }
        return val;
    }

    /**
     * Requires a non-empty udid, version and spid plus a set device type; displayName is optional,
     * and a type of 65535 from a failed parse still counts as set.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(udid)
                && deviceType != null
                && !TextUtils.isEmpty(version)
                && !TextUtils.isEmpty(spid);
    }

    /**
     * True only when all five fields match, nulls included; the negated-or chain returns false at
     * the first difference.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceInfo that = (DeviceInfo) o;
        return !Objects.equals(udid, that.udid)
                || !Objects.equals(version, that.version)
                || !Objects.equals(deviceType, that.deviceType)
                || !Objects.equals(spid, that.spid)
                || !Objects.equals(displayName, that.displayName)
                ? false : true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                udid, version, deviceType, spid, displayName
        );
    }

    /**
     * The leading hex number is the content hash, so two equal records print the same prefix.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<").append(Integer.toHexString(hashCode()));
        sb.append(" udid:[" + udid + "]");
        sb.append(" ver:" + version);
        sb.append(" deviceType:" + deviceType);
        sb.append(" spid:" + spid);
        sb.append(" displayName:" + displayName);
        sb.append(">");
        return sb.toString();
    }

    private DeviceInfo(DeviceInfoBuilder builder) {
        this.udid = builder.udid;
        this.version = builder.version;
        this.deviceType = builder.deviceType;
        this.spid = builder.spid;
        this.displayName = builder.displayName;
    }

    public static class DeviceInfoBuilder {

        private String udid;
        private String version;
        private Integer deviceType;
        private String spid;
        private String displayName;

        public DeviceInfoBuilder() {
        }

        /**
         * Copies every field of the given record; passing null gives an empty builder.
         */
        public static DeviceInfoBuilder from(DeviceInfo tracking) {
            return new DeviceInfoBuilder(tracking);
        }

        public DeviceInfo build() {
            return new DeviceInfo(this);
        }

        public DeviceInfoBuilder setDeviceType(int type) {
            this.deviceType = type;
            return this;
        }

        /**
         * A null string leaves any earlier type in place, while unparsable text stores 65535.
         */
        public DeviceInfoBuilder setDeviceTypeString(String type) {
            if (type != null) {
                this.deviceType = DeviceInfo.parseDeviceType(type);
            }
            return this;
        }

        public DeviceInfoBuilder setDisplayName(String name) {
            this.displayName = name;
            return this;
        }

        public DeviceInfoBuilder setSpid(String _spid) {
            this.spid = _spid;
            return this;
        }

        public DeviceInfoBuilder setUdid(String _uuid) {
            this.udid = _uuid;
            return this;
        }

        public DeviceInfoBuilder setVersion(String _version) {
            this.version = _version;
            return this;
        }

        private DeviceInfoBuilder(DeviceInfo tracking) {
            if (tracking == null) return;
            this.udid = tracking.udid;
            this.version = tracking.version;
            this.deviceType = tracking.deviceType;
            this.spid = tracking.spid;
            this.displayName = tracking.displayName;
        }
    }
}
