package com.galsario.streamer.portal.lookup;

import com.google.gson.annotations.SerializedName;

/**
 * The lookup server that answered last and the infra generation its address list was built from.
 */
public class LookupServer {
    @SerializedName("server")
    private final String server;
    @SerializedName("infra_gen")
    private final int infraGen;

    private LookupServer(Builder builder) {
        server = builder.server;
        infraGen = builder.infraGen;
    }

    public int getInfraGen() {
        return infraGen;
    }

    public static class Builder {
        private String server;
        private int infraGen;

        /** Starts from a stored server's values (none when null). */
        public Builder(LookupServer base) {
            if (base != null) {
                server = base.server;
                infraGen = base.infraGen;
            }
        }

        public Builder setServer(String server) {
            this.server = server;
            return this;
        }

        public Builder setInfraGen(int infraGen) {
            this.infraGen = infraGen;
            return this;
        }

        public LookupServer build() {
            return new LookupServer(this);
        }
    }
}
