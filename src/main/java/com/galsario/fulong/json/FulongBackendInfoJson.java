package com.galsario.fulong.json;

import com.galsario.fulong.Capability;
import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;

/**
 * What the backend supports: the capability bits of its SRS and SRC sides, sent as hex.
 */
public class FulongBackendInfoJson {
    @SerializedName("srs_capability")
    private String srsCapability;
    @SerializedName("src_capability")
    private String srcCapability;
    /** The on-premise hosts of an enterprise backend, or null. */
    @SerializedName("on_prem_fqdns")
    private FulongFqdnsJson onPremFqdns;

    public FulongFqdnsJson getOnPremFqdns() {
        return onPremFqdns;
    }

    public Capability getSrsCapability() {
        return fromHex(srsCapability);
    }

    public Capability getSrcCapability() {
        return fromHex(srcCapability);
    }

    public static class FulongFqdnsJson {
        @SerializedName("log")
        private String log;

        /** The log service host. */
        public String getLog() {
            return log;
        }
    }

    private static Capability fromHex(String hex) {
        Capability capability = new Capability();
        if (hex == null || hex.isEmpty()) {
            return capability;
        }
        BigInteger bits = new BigInteger(hex, 16);
        for (int bit = bits.getLowestSetBit(); bit >= 0 && bit < bits.bitLength(); bit++) {
            if (bits.testBit(bit)) {
                capability.add(bit);
            }
        }
        return capability;
    }
}
