/*
 * Fetches the outcome of an XAuth session at 'user/xauth' and reads the reply as
 * FulongXAuthResultJson (action xauth_result, code 72). It is the only request in this set that
 * overrides isTokenRequired, returning false. The builder adds the email, device id and XAuth
 * session id as query parameters in its constructor and has no setters.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongXAuthResultJson;

import java.lang.reflect.Type;

/**
 * Fulong API to get XAuth result.
 */
public class XAuthResultRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 72;
    }

    @Override
    public Type getResponseType() {
        return FulongXAuthResultJson.class;
    }

    @Override
    public String getActionName() {
        return "xauth_result";
    }

    @Override
    public boolean isTokenRequired() {
        return false;
    }

    private XAuthResultRequest(FulongContext config) {
        super(config);
        setPath("user/xauth");
    }

    public static class XAuthResultRequestBuilder {
        private XAuthResultRequest request;

        public XAuthResultRequestBuilder(FulongContext config, String email, String xAuthSessionId) {
            request = new XAuthResultRequest(config);
            // All three values are added unconditionally, with no null or empty check.
            request.addQueryParam("email", email);
            request.addQueryParam("dev_uuid", config.getDevUuid());
            request.addQueryParam("xauth_session_id", xAuthSessionId);
        }

        public XAuthResultRequest build() {
            return request;
        }
    }
}
