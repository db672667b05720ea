package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongServerInitJson;

/**
 * PUT of "srs/network" with the JSON FulongServerInitJson holding only the device's network
 * interfaces.
 */
public class NetworkChangedRequest extends BaseApi {

    public NetworkChangedRequest(final FulongContext s, FulongServerInitJson init) {
        super(s);
        setPath("srs/network");
        setRequestBody(GsonHolder.getGson().toJson(init));
    }

    @Override
    public int getApiCode() {
        return API_CODE_5;
    }

    @Override
    public String getActionName() {
        return "srs_network";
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
