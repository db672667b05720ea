package com.galsario.lookup.json;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of GET /api/v1/region: the servers of one region.
 */
public class RegionInfoJson extends BaseResponse {

    /**
     * The servers of one region: API, relay, premium API, tracking and log hosts.
     */
    public static class Fqdn {
        @SerializedName("region_code")
        private String regionCode;
        @SerializedName("api")
        private String api;
        @SerializedName("api_relay")
        private String apiRelay;
        @SerializedName("api_premium")
        private String apiPremium;
        @SerializedName("tracking_api")
        private String trackingApi;
        @SerializedName("tracking_cas")
        private String trackingCas;
        @SerializedName("log")
        private String log;

        public String getRegionCode() {
            return regionCode;
        }

        public String getApi() {
            return api;
        }

        public String getApiRelay() {
            return apiRelay;
        }

        public String getApiPremium() {
            return apiPremium;
        }

        public String getTrackingApi() {
            return trackingApi;
        }

        public String getTrackingCas() {
            return trackingCas;
        }

        public String getLog() {
            return log;
        }
    }

    @SerializedName("data")
    private Fqdn data;

    @Override
    public Fqdn getData() {
        return data;
    }
}
