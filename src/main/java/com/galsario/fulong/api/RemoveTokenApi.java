/*
 * Builds a DELETE to "service/<token>", with the token URL-encoded as one path segment, sent with
 * the session token.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RemoveTokenApi extends BaseApi {

    public RemoveTokenApi(FulongContext s, String token) {
        super(s);

        try {
            // Spaces become %20 rather than "+"; a null token makes encode throw, which is caught
            // and logged, so no path is set.
            String pair = URLEncoder.encode(token, "UTF-8").replace("+", "%20");
            String path = String.format("service/%s", pair);
            this.setPath(path);
        } catch (UnsupportedEncodingException e) {
            log.error("Exception\n", e);
        } catch (Exception e) {
            log.error("Exception\n", e);
        }

    }


    @Override
    public int getApiCode() {
        return API_RM_TOKEN;
    }

    @Override
    public String getActionName() {
        return "rm_token";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.DELETE;
    }


}
