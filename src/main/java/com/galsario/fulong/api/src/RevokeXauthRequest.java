/*
 * Builds a DELETE request to "user/xauth" that revokes a session for an email address and device.
 * It reports that no token is required, and it carries its inputs as query parameters added by its
 * builder.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest;

public class RevokeXauthRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 73;
    }

    @Override
    public String getActionName() {
        return "revoke_xauth";
    }

    /**
     * Returns false, so the request is flagged as not needing a token, as a revocation may be sent
     * without one.
     */
    @Override
    public boolean isTokenRequired() {
        return false;
    }

    @Override
    public ExecutorRequest.HttpMethod getHttpMethod() {
        return ExecutorRequest.HttpMethod.DELETE;
    }

    private RevokeXauthRequest(FulongContext context) {
        super(context);
        setPath("user/xauth");
    }

    public static class RevokeXauthRequestBuilder {
        private RevokeXauthRequest request;

        /**
         * Adds email, the context's device id, and the session id to the query string; none of
         * them is checked for null.
         */
        public RevokeXauthRequestBuilder(FulongContext context, String email, String xauthSessionId) {
            request = new RevokeXauthRequest(context);

            request.addQueryParam("email", email);
            request.addQueryParam("dev_uuid", context.getDevUuid());
            request.addQueryParam("xauth_session_id", xauthSessionId);
        }

        public RevokeXauthRequest build() {
            return request;
        }

    }

}
