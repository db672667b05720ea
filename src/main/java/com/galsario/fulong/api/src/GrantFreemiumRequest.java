/*
 * Sends a POST to 'user/freemium' for the grant_freemium action, code 122, with no parameters or
 * body of its own; RevokeFreemiumRequest uses the same path with DELETE.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.executor.ExecutorRequest.HttpMethod;

/**
 * Calling Grant Freemium API
 */
public class GrantFreemiumRequest extends BaseApi {

    public GrantFreemiumRequest(FulongContext config) {
        super(config);
        setPath("user/freemium");
    }

    @Override
    public int getApiCode() {
        return 122;
    }

    @Override
    public String getActionName() {
        return "grant_freemium";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }
}
