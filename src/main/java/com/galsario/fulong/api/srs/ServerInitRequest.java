package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongServerInitJson;

/**
 * PUT of "srs/init" with the JSON FulongServerInitJson: registers this device (identity,
 * interfaces, capability, public key, team, policy) with the server.
 */
public class ServerInitRequest extends BaseApi {

    public ServerInitRequest(final FulongContext s, FulongServerInitJson init) {
        super(s);
        setPath("srs/init");
        setRequestBody(GsonHolder.getGson().toJson(init));
    }

    @Override
    public int getApiCode() {
        return API_CODE_4;
    }

    @Override
    public String getActionName() {
        return "srs_init";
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
