/*
 * Builds a PUT to "use_event_code" with the code and device id, parsed into FulongEventJson;
 * unlike UseActivationKeyApi, it is sent with the session token.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongEventJson;

import java.lang.reflect.Type;

public class UseEventCodeApi extends BaseApi {

    public UseEventCodeApi(final FulongContext s, String key) {
        super(s);
        this.setPath("use_event_code");
        addParam("code", key);
        addParam("dev_uuid", s.getDevUuid());
    }


    /**
     * Same code as UseActivationKeyApi returns.
     */
    @Override
    public int getApiCode() {
        return API_EVENT;
    }

    @Override
    public Type getResponseType() {
        return FulongEventJson.class;
    }


    @Override
    public String getActionName() {
        return "use_code";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }
}
