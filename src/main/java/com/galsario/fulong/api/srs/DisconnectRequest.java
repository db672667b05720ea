package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;

/**
 * PUT of "srs/disconnect": the device goes offline on the server.
 */
public class DisconnectRequest extends BaseApi {

    public DisconnectRequest(final FulongContext s) {
        super(s);
        setPath("srs/disconnect");
    }

    @Override
    public int getApiCode() {
        return API_CODE_8;
    }

    @Override
    public String getActionName() {
        return "srs_disconnect";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }
}
