/*
 * Builds a token-less PUT to "use_activation_code" with the key and device id, and parses the
 * response into FulongEventJson.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongEventJson;

import java.lang.reflect.Type;

public class UseActivationKeyApi extends BaseApi {


    public UseActivationKeyApi(final FulongContext s, String key) {
        super(s);
        this.setPath("use_activation_code");
        addParam("code", key);
        addParam("dev_uuid", s.getDevUuid());
    }


    /**
     * Shares API_EVENT with UseEventCodeApi, so a caller can tell the two apart only by
     * getActionName or by instance type.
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
        return "use_key";
    }

    @Override
    public boolean isTokenRequired() {
        return false;
    }


    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }
}
