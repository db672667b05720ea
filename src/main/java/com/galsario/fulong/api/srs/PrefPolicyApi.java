package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongPrefPolicyJson;

import java.lang.reflect.Type;

/**
 * GET of "srs/preference_policy": the team's preference policy when it differs from the id and md5
 * the device holds.
 */
public class PrefPolicyApi extends BaseApi {

    private PrefPolicyApi(final FulongContext s) {
        super(s);
        setPath("srs/preference_policy");
    }

    public static class Builder {
        private final PrefPolicyApi api;

        public Builder(final FulongContext s) {
            api = new PrefPolicyApi(s);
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

        public Builder setPolicyMd5(String value) {
            if (value != null) {
                api.addParam("policy_md5", value);
            }
            return this;
        }

        public PrefPolicyApi build() {
            return api;
        }
    }
    @Override
    public int getApiCode() {
        return API_CODE_12;
    }

    @Override
    public String getActionName() {
        return "srs_pref_policy";
    }

    @Override
    public Type getResponseType() {
        return FulongPrefPolicyJson.class;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }
}
