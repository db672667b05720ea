package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongInventoryResultJson;
import com.galsario.lookup.utils.GsonHolder;

/**
 * PUT of "srs/inventory" with the JSON FulongInventoryResultJson: how each asked-for inventory
 * report went.
 */
public class SrsInventoryRequest extends BaseApi {

    public SrsInventoryRequest(final FulongContext s, FulongInventoryResultJson results) {
        super(s);
        setPath("srs/inventory");
        setRequestBody(GsonHolder.getGson().toJson(results));
    }

    @Override
    public int getApiCode() {
        return API_CODE_16;
    }

    @Override
    public String getActionName() {
        return "srs_inventory";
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
