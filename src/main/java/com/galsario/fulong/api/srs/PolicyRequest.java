package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongPolicysJson;

import java.lang.reflect.Type;

/**
 * PUT of "srs/policy" with the device's policy (FulongPolicysJson) as JSON; the server answers
 * with its own policy to merge.
 */
public class PolicyRequest extends BaseApi {

    public PolicyRequest(final FulongContext s, FulongPolicysJson policy) {
        super(s);
        setPath("srs/policy");
        setRequestBody(GsonHolder.getGson().toJson(policy));
    }

    @Override
    public int getApiCode() {
        return API_CODE_9;
    }

    @Override
    public String getActionName() {
        return "srs_policy";
    }

    @Override
    public Type getResponseType() {
        return FulongPolicysJson.class;
    }

    @Override
    public String getContentType() {
        return "application/json;charset=utf-8";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }
}
