package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongSessionASPJson;

import java.lang.reflect.Type;

/**
 * GET of "srs/session_asp": the access permissions (ASP) the backend has cached for this device's
 * session sources, as FulongSessionASPJson.
 */
public class SessionAspApi extends BaseApi {

    public SessionAspApi(final FulongContext s) {
        super(s);
        setPath("srs/session_asp");
    }

    @Override
    public String getActionName() {
        return "srs_session_asp";
    }

    @Override
    public Type getResponseType() {
        return FulongSessionASPJson.class;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }
}
