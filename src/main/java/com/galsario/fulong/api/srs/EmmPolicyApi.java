package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongEMMStreamerPolicyJson;

import java.lang.reflect.Type;

/**
 * GET of "srs/emm_policy": the team's EMM streamer policy when it differs from the id and version
 * the device holds.
 */
public class EmmPolicyApi extends BaseApi {

    private EmmPolicyApi(final FulongContext s) {
        super(s);
        setPath("srs/emm_policy");
    }

    public static class Builder {
        private final EmmPolicyApi api;

        public Builder(final FulongContext s) {
            api = new EmmPolicyApi(s);
        }

        public Builder setTeamId(String value) {
            if (value != null) {
                api.addParam("team_id", value);
            }
            return this;
        }

        public Builder setPolicyId(String value) {
            if (value != null) {
                api.addParam("policy_id", value);
            }
            return this;
        }

        public Builder setVersion(String value) {
            if (value != null) {
                api.addParam("version", value);
            }
            return this;
        }

        public Builder setDeviceUuid(String value) {
            if (value != null) {
                api.addParam("dev_uuid", value);
            }
            return this;
        }

        public EmmPolicyApi build() {
            return api;
        }
    }
    @Override
    public int getApiCode() {
        return API_CODE_13;
    }

    @Override
    public String getActionName() {
        return "srs_emm_policy";
    }

    @Override
    public Type getResponseType() {
        return FulongEMMStreamerPolicyJson.class;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }
}
