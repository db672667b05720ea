package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongHeartbeatJson;

import java.lang.reflect.Type;

/**
 * PUT of "srs/heartbeat": tells the server the device is online; the answer carries notices and
 * intervals.
 */
public class HeartbeatRequest extends BaseApi {

    public HeartbeatRequest(final FulongContext s, String subUuid) {
        super(s);
        setPath("srs/heartbeat");
        if (subUuid != null) {
            addParam("sub_uuid", subUuid);
        }
    }

    @Override
    public int getApiCode() {
        return API_CODE_6;
    }

    @Override
    public String getActionName() {
        return "srs_heartbeat";
    }

    @Override
    public Type getResponseType() {
        return FulongHeartbeatJson.class;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }
}
