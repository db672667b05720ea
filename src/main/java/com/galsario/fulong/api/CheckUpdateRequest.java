package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongUpdateJson;

import java.lang.reflect.Type;

/**
 * GET of "check_update": asks for the newest build of a product code, given the device and the
 * version it runs; the context's extra parameter, when set, goes along.
 */
public class CheckUpdateRequest extends BaseApi {

    public CheckUpdateRequest(FulongContext s, String code, String devUuid, String version) {
        super(s);
        setPath("check_update");
        addQueryParam("code", code);
        addQueryParam("dev_uuid", devUuid);
        addQueryParam("version", version);
        if (s.getExtraParam() != null) {
            addQueryParam("extra_param", s.getExtraParam());
        }
    }

    @Override
    public String getActionName() {
        return "check_update";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public Type getResponseType() {
        return FulongUpdateJson.class;
    }
}
