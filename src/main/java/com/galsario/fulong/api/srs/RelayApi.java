package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongRelayInfoJson;

import java.lang.reflect.Type;

/**
 * GET of "srs/relay": the relay for a session category, tier and zone, as FulongRelayInfoJson.
 */
public class RelayApi extends BaseApi {

    private RelayApi(final FulongContext s) {
        super(s);
        setPath("srs/relay");
    }

    public static class Builder {
        private final RelayApi api;

        public Builder(final FulongContext s) {
            api = new RelayApi(s);
        }

        public Builder setCategory(String value) {
            if (value != null) {
                api.addParam("category", value);
            }
            return this;
        }

        public Builder setInfraGen(int value) {
            api.addParam("infra_gen", String.valueOf(value));
            return this;
        }

        public Builder setTier(String value) {
            if (value != null) {
                api.addParam("tier", value);
            }
            return this;
        }

        public Builder setZoneId(String value) {
            if (value != null) {
                api.addParam("zone_id", value);
            }
            return this;
        }

        public Builder setViewUuid(String value) {
            if (value != null) {
                api.addParam("view_uuid", value);
            }
            return this;
        }

        public Builder setApiRelay(String value) {
            if (value != null) {
                api.addParam("api_relay", value);
            }
            return this;
        }

        public Builder setApiRfe(String value) {
            if (value != null) {
                api.addParam("api_rfe", value);
            }
            return this;
        }

        public RelayApi build() {
            return api;
        }
    }
    @Override
    public int getApiCode() {
        return API_CODE_10;
    }

    @Override
    public String getActionName() {
        return "srs_relay";
    }

    @Override
    public Type getResponseType() {
        return FulongRelayInfoJson.class;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }
}
