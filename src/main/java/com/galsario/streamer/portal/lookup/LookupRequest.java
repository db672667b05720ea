package com.galsario.streamer.portal.lookup;

/**
 * The parameters of one lookup: versions, app (OEM) code, action ("signup" / "signin"), account,
 * region code, infra generation and whether a kept answer may be used.
 */
public class LookupRequest {
    public final String productVersion;
    public final String clientVersion;
    public final String appCode;
    public final String action;
    public final String account;
    public final String regionCode;
    public final int infraGen;
    public final boolean cacheEnabled;

    private LookupRequest(Builder b) {
        productVersion = b.productVersion;
        clientVersion = b.clientVersion;
        appCode = b.appCode;
        action = b.action;
        account = b.account;
        regionCode = b.regionCode;
        infraGen = b.infraGen;
        cacheEnabled = b.cacheEnabled;
    }

    public static class Builder {
        private String productVersion;
        private String clientVersion;
        private String appCode;
        private String action;
        private String account;
        private String regionCode;
        private int infraGen;
        private boolean cacheEnabled;

        public Builder withProductVersion(String productVersion) {
            this.productVersion = productVersion;
            return this;
        }

        public Builder withClientVersion(String clientVersion) {
            this.clientVersion = clientVersion;
            return this;
        }

        public Builder withAppCode(String appCode) {
            this.appCode = appCode;
            return this;
        }

        public Builder withAction(String action) {
            this.action = action;
            return this;
        }

        public Builder withAccount(String account) {
            this.account = account;
            return this;
        }

        public Builder withRegionCode(String regionCode) {
            this.regionCode = regionCode;
            return this;
        }

        public Builder withInfraGen(int infraGen) {
            this.infraGen = infraGen;
            return this;
        }

        public Builder withCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
            return this;
        }

        public LookupRequest build() {
            return new LookupRequest(this);
        }
    }
}
