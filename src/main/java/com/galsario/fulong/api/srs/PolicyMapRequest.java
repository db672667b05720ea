package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;

/**
 * PUT of "srs/policy_map": applies the policy items of the bitmap now.
 */
public class PolicyMapRequest extends BaseApi {

    public PolicyMapRequest(final FulongContext s, String policyMap) {
        super(s);
        setPath("srs/policy_map");
        addParam("policy_map", policyMap);
    }

    @Override
    public int getApiCode() {
        return API_CODE_7;
    }

    @Override
    public String getActionName() {
        return "srs_policy_map";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }
}
