/*
 * Posts a support session log entry as a JSON body to support_session_log under the separate
 * '/api/log/v1/' base of the configured server, action insert_ss_log, code 2001. The support
 * session id is passed as the auth token rather than as a parameter, and the reply is read as
 * FulongSSLogListJson. The nested builder only wraps the constructor and sets the body.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest.HttpMethod;
import com.galsario.fulong.json.FulongSSLogListJson;

import java.lang.reflect.Type;

public class InsertSsLogRequest extends BaseApi {

    public InsertSsLogRequest(FulongContext config, String supportSessionId) {
        super(config);
        setPath("support_session_log");
        // The server URL is joined with no separator added, so any trailing slash of its own
        // appears just before '/api/log/v1/'.
        setBaseUrl(config.getServerUrl() + "/api/log/v1/");
        setAuthToken(supportSessionId);
    }

    @Override
    public int getApiCode() {
        return 2001;
    }

    @Override
    public Type getResponseType() {
        return FulongSSLogListJson.class;
    }

    @Override
    public String getActionName() {
        return "insert_ss_log";
    }

    @Override
    public String getContentType() {
        return "application/json;charset=utf-8";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    public static class InsertSsLogRequestBuilder {
        private InsertSsLogRequest request;

        public InsertSsLogRequestBuilder(FulongContext config, String supportSessionId) {
            request = new InsertSsLogRequest(config, supportSessionId);
        }

        public InsertSsLogRequest build() {
            return request;
        }

        /**
         * The content is set as the raw body; the builder does no JSON encoding, so it must
         * already be JSON to match the declared content type.
         */
        public InsertSsLogRequestBuilder setContent(String content) {
            request.setRequestBody(content);
            return this;
        }
    }
}
