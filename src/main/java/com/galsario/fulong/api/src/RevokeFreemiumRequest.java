/*
 * Sends a DELETE to 'user/freemium' for the revoke_freemium action, code 123, with no parameters;
 * it mirrors the grant request, which uses POST on the same path.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.executor.ExecutorRequest.HttpMethod;

/**
 * Calling Revoke Freemium API
 */

public class RevokeFreemiumRequest extends BaseApi {

    public RevokeFreemiumRequest(FulongContext config) {
        super(config);
        setPath("user/freemium");
    }

    @Override
    public int getApiCode() {
        return 123;
    }

    @Override
    public String getActionName() {
        return "revoke_freemium";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.DELETE;
    }

}
