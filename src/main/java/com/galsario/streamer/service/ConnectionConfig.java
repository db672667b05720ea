/*
 * Holds the settings for one connection: target address, keys, source host, address and port,
 * enforce URLs, region, category, tier, heartbeat and verify flag. The outer class has getters but
 * no setters; values are set through the nested Builder, which keeps a private working instance
 * that its setters change and return themselves for chaining. Each build() hands out a
 * field-by-field copy, so later builder calls leave configs already built unchanged. A Builder can
 * also start from an existing config by copying it first. Category and Tier turn strings into enum
 * constants, while Event only lists two constants.
 */
package com.galsario.streamer.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.InetSocketAddress;

public class ConnectionConfig {
    public enum Category {
        COMMAND("command"),
        REMOTE("remote"),
        FILE("file"),
        CHAT("chat"),
        CMPT("cmpt"),
        DIAGNOSIS("diagnosis"),
        FTC("fileop"),
        REMOTE_RECORDING("remote-recording");

        @NonNull
        private final String value;

        Category(@NonNull String value) {
            this.value = value;
        }

        /**
         * Matches the string exactly and case-sensitively against each constant's value, so
         * "fileop" gives FTC, while "FILE" or "ftc" give null; a null argument also gives null.
         */
        public static Category fromValue(@Nullable String value) {
            if (value != null) {
                for (Category e : values()) {
                    if (value.equals(e.value)) {
                        return e;
                    }
                }
            }

            return null;
        }

        @NonNull
        public String getValue() {
            return value;
        }
    }

    public enum Tier {
        DEFAULT,
        PREMIUM;

        public static Tier parse(@Nullable String str) {
            // equalsIgnoreCase is false for null, so null or any string other than a case variant
            // of "premium" falls back to DEFAULT; "Premium" gives PREMIUM.
            if ("premium".equalsIgnoreCase(str)) {
                return PREMIUM;
            }
            return DEFAULT;
        }
    }

    public enum Event {
        HEARTBEAT,
        CONNECT,
    }

    private InetSocketAddress address;
    private String licenseKey;
    private String authKey;
    private String srcHost;
    private String srcAddr;
    private int srcPort;
    private String srsEnforceUrl;
    private String srcEnforceUrl;
    private String region;
    /**
     * Starting values when nothing is set: category COMMAND, tier DEFAULT, verify true, and
     * heartbeat and srcPort 0.
     */
    private Category category = Category.COMMAND;
    private Tier tier = Tier.DEFAULT;
    private int heartbeat;
    private boolean verify = true;

    public InetSocketAddress getAddress() {
        return address;
    }

    public Category getCategory() {
        return category;
    }

    public int getHeartbeat() {
        return heartbeat;
    }

    public String getRegion() {
        return region;
    }

    public String getSrcAddr() {
        return srcAddr;
    }

    public String getSrcEnforceUrl() {
        return srcEnforceUrl;
    }

    public String getSrcHost() {
        return srcHost;
    }

    @Override
    @NonNull
    public String toString() {
        // Prefixes the identity hash in hex so two configs with equal fields can still be told
        // apart in logs; licenseKey and authKey are not part of the output.
        return new StringBuffer()
                .append("<@").append(Integer.toHexString(hashCode()))
                .append(" category:").append(category)
                .append(" tier:").append(tier)
                .append(" address:").append(address)
                .append(" verify:").append(verify)
                .append(" region:").append(region)
                .append(" srcHost:").append(srcHost)
                .append(" srcAddr:").append(srcAddr)
                .append(" srcPort:").append(srcPort)
                .append(" srsEnforceUrl:").append(srsEnforceUrl)
                .append(" srcEnforceUrl:").append(srcEnforceUrl)
                .append(" heartbeat:").append(heartbeat)
                .append(">").toString();
    }

    public String getAuthKey() {
        return authKey;
    }

    public int getSrcPort() {
        return srcPort;
    }

    public String getSrsEnforceUrl() {
        return srsEnforceUrl;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public Tier getTier() {
        return tier;
    }

    public boolean isVerify() {
        return verify;
    }

    private ConnectionConfig() {
    }

    /**
     * Field initializers run before this body, so a null argument leaves the defaults in place,
     * which makes Builder(null) give the same result as Builder().
     */
    private ConnectionConfig(@Nullable ConnectionConfig value) {
        if (value != null) {
            address = value.address;
            licenseKey = value.licenseKey;
            authKey = value.authKey;
            srcHost = value.srcHost;
            srcAddr = value.srcAddr;
            srcPort = value.srcPort;
            srsEnforceUrl = value.srsEnforceUrl;
            srcEnforceUrl = value.srcEnforceUrl;
            region = value.region;
            category = value.category;
            tier = value.tier;
            heartbeat = value.heartbeat;
            verify = value.verify;
        }
    }

    public static class Builder {
        /**
         * Working instance owned by this builder; it is never returned directly, only copied, so
         * callers cannot change it after build().
         */
        private final ConnectionConfig config;

        public Builder() {
            this.config = new ConnectionConfig();
        }

        /**
         * Copies the given config rather than keeping it, so setters on this builder never alter
         * the original.
         */
        public Builder(ConnectionConfig config) {
            this.config = new ConnectionConfig(config);
        }

        public Builder setAddress(InetSocketAddress address) {
            config.address = address;
            return this;
        }

        public ConnectionConfig build() {
            // Returns a new copy each time, so one builder can be reused: changing the region
            // after one build and building again yields two separate configs.
            return new ConnectionConfig(config);
        }

        /**
         * The value is stored as given with no check, so passing null replaces the COMMAND default
         * with null.
         */
        public Builder setCategory(Category category) {
            config.category = category;
            return this;
        }

        /**
         * No range check is made; zero, negative or any other value is stored unchanged.
         */
        public Builder setHeartbeat(int heartbeat) {
            config.heartbeat = heartbeat;
            return this;
        }

        public Builder setRegion(String region) {
            config.region = region;
            return this;
        }

        public Builder setSrcAddr(String srcAddr) {
            config.srcAddr = srcAddr;
            return this;
        }

        public Builder setSrcEnforceUrl(String srcEnforceUrl) {
            config.srcEnforceUrl = srcEnforceUrl;
            return this;
        }

        public Builder setSrcHost(String srcHost) {
            config.srcHost = srcHost;
            return this;
        }

        public Builder setAuthKey(String authKey) {
            config.authKey = authKey;
            return this;
        }

        public Builder setSrcPort(int srcPort) {
            config.srcPort = srcPort;
            return this;
        }

        public Builder setSrsEnforceUrl(String srsEnforceUrl) {
            config.srsEnforceUrl = srsEnforceUrl;
            return this;
        }

        public Builder setLicenseKey(String licenseKey) {
            config.licenseKey = licenseKey;
            return this;
        }

        public Builder setTier(Tier tier) {
            config.tier = tier;
            return this;
        }

        public Builder setVerify(boolean verify) {
            config.verify = verify;
            return this;
        }
    }
}
