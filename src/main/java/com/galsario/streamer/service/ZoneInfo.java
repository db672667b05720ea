/*
 * Immutable relay zone entry holding a name, an endpoint URL and a certificate-verification flag.
 * It is created directly or from relay JSON through its builder.
 */
package com.galsario.streamer.service;

import androidx.annotation.NonNull;

import com.galsario.streamer.json.RelayItemJson;

import java.util.Objects;

public class ZoneInfo {


    private final String name;
    private final String url;
    private final boolean verify;

    public ZoneInfo(String zone, String urlText, boolean certVerify) {
        this.name = zone;
        this.url = urlText;
        this.verify = certVerify;
    }

    public static ZoneInfo fromRelayItem(RelayItemJson relayItemJson) {
        // https://host:port/echo
        final String url = "https" + "://" + relayItemJson.getIp() + ":" + relayItemJson.getPort() + "/echo";
        return new ZoneInfoBuilder()
                .setName(relayItemJson.getZone())
                .setUrl(url)
                .setVerify(false)
                .build();
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isVerify() {
        return verify;
    }

    /**
     * True only when verify, name and url all match; hashCode uses the same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ZoneInfo zoneInfo = (ZoneInfo) o;
        return verify != zoneInfo.verify
                || !Objects.equals(name, zoneInfo.name)
                || !Objects.equals(url, zoneInfo.url)
                ? false : true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, url, verify);
    }

    @NonNull
    @Override
    public String toString() {
        return "ZoneInfo{" +
                "name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", verify=" + verify +
                '}';
    }

    /**
     * Holds the same three fields plus a port; build is package-private, so only code in this
     * package creates zones through it.
     */
    public static class ZoneInfoBuilder {
        private String name;
        private String url;
        private int port;
        private boolean verify;

        public ZoneInfoBuilder() {
        }


        ZoneInfo build() {
            return new ZoneInfo(this.name, this.url, this.verify);
        }

        public ZoneInfoBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public ZoneInfoBuilder setPort(int port) {
            this.port = port;
            return this;
        }

        public ZoneInfoBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public ZoneInfoBuilder setVerify(boolean verify) {
            this.verify = verify;
            return this;
        }

        /**
         * Copies name, url and verify from an existing zone; a null argument throws
         * NullPointerException.
         */
        public ZoneInfoBuilder(ZoneInfo from) {
            this.name = from.getName();
            this.url = from.getUrl();
            this.verify = from.isVerify();
        }
    }
}
