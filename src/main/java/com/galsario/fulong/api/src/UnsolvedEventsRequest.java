/*
 * Builds the POST request that reports unsolved events for a support session, with API code 129.
 * The body is a raw string supplied through the builder. The content type declares JSON, so the
 * caller's string is sent under that type.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest;

import java.util.Locale;

/**
 * Unsolved Events
 */
public class UnsolvedEventsRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 129;
    }

    @Override
    public String getActionName() {
        return "ss_set_unsolved";
    }

    @Override
    public String getContentType() {
        // The code does not check that the body set through setBody is valid JSON; it is labelled
        // as JSON regardless.
        return "application/json;charset=utf-8";
    }

    @Override
    public ExecutorRequest.HttpMethod getHttpMethod() {
        return ExecutorRequest.HttpMethod.POST;
    }

    /**
     * Public, so a request can also be made without the builder; it then has no body unless
     * setRequestBody is called.
     */
    public UnsolvedEventsRequest(FulongContext context, String teamId, String supportSessionId) {
        super(context);
        setPath(String.format(
                Locale.getDefault(),
                "teams/%s/service_desk/support_sessions/%s/unsolved_events",
                teamId,
                supportSessionId
                )
        );
    }

    public static class UnsolvedEventsRequestBuilder {

        private UnsolvedEventsRequest request;

        public UnsolvedEventsRequestBuilder(
                FulongContext context,
                String teamId,
                String supportSessionId
                                            ) {
            request = new UnsolvedEventsRequest(
                    context,
                    teamId,
                    supportSessionId
            );
        }

        public UnsolvedEventsRequest build() {
            return request;
        }

        /**
         * Stores the string as the whole body; calling this again passes the new string to
         * setRequestBody.
         */
        public UnsolvedEventsRequestBuilder setBody(String body) {
            request.setRequestBody(body);
            return this;
        }

    }

}
