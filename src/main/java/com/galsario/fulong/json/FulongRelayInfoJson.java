package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;
import java.util.Map;

/**
 * Data of a relay answer: the relay the client connects through.
 */
public class FulongRelayInfoJson {
    @SerializedName("relay_info")
    private FulongRelayJson relayInfo;

    public FulongRelayJson getRelayInfo() {
        return relayInfo;
    }

    /** One relay: where it is, its keys, whether it is enforced, and the relay of each zone. */
    public static class FulongRelayJson {
        @SerializedName("fqdn")
        private String fqdn;
        @SerializedName("ip_addr")
        private String ipAddr;
        @SerializedName("port")
        private int port;
        @SerializedName("relay_key_srs")
        private String relayKeySrs;
        @SerializedName("relay_key_src")
        private String relayKeySrc;
        @SerializedName("enforce_srs_relay")
        private String enforceSRSRelay;
        @SerializedName("enforce_src_relay")
        private String enforceSRCRelay;
        @SerializedName("zone_relay_map")
        private Map<String, String> zoneRelayMap;

        public String getFqdn() {
            return fqdn;
        }

        public String getIpAddr() {
            return ipAddr;
        }

        public int getPort() {
            return port;
        }

        public String getRelayKeySrs() {
            return relayKeySrs;
        }

        public String getRelayKeySrc() {
            return relayKeySrc;
        }

        public String getEnforceSRSRelay() {
            return enforceSRSRelay;
        }

        public String getEnforceSRCRelay() {
            return enforceSRCRelay;
        }

        public Map<String, String> getZoneRelayMap() {
            return zoneRelayMap;
        }
    }
}
