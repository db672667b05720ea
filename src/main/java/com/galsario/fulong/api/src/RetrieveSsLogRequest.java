package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest.HttpMethod;
import com.galsario.fulong.json.FulongSSLogListJson;
import com.galsario.http.utils.StringUtils;

import java.lang.reflect.Type;

/**
 * GET against the log service, using the support session id as the auth token. build() refuses
 * unless setSupportSessionId was called.
 */
public class RetrieveSsLogRequest extends BaseApi {

    public RetrieveSsLogRequest(FulongContext config, String supportSessionId) {
        super(config);
        setPath("support_session_log");
        // Replaces the default base URL with the log service path on the configured server.
        setAuthToken(supportSessionId);
        setBaseUrl(config.getServerUrl() + "/api/log/v1/");
    }

    @Override
    public int getApiCode() {
        return 2002;
    }

    @Override
    public Type getResponseType() {
        return FulongSSLogListJson.class;
    }

    @Override
    public String getActionName() {
        return "retrieve_ss_log";
    }

    @Override
    public String getContentType() {
        return "application/json;charset=utf-8";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    public static class RetrieveSsLogRequestBuilder {

        private RetrieveSsLogRequest request;
        /**
         * Set only by setSupportSessionId and checked by build().
         */
        private boolean hasSessionId;

        public RetrieveSsLogRequestBuilder(FulongContext config, String supportSessionId) {
            request = new RetrieveSsLogRequest(config, supportSessionId);
        }

        public RetrieveSsLogRequest build() {
            // Throws IllegalArgumentException if setSupportSessionId was never called on this
            // builder.
            if (!hasSessionId) {
                throw new IllegalArgumentException("support_session_id is null");
            }
            return request;
        }

        public RetrieveSsLogRequestBuilder setEndTime(String endTime) {
            if (!StringUtils.isEmpty(endTime)) {
                request.addQueryParam("end_time", endTime);
            }
            return this;
        }

        /**
         * max_number is sent as the caller's string without parsing. Null or empty leaves it out,
         * as in the time and team setters.
         */
        public RetrieveSsLogRequestBuilder setMaxNumber(String maxNumber) {
            if (!StringUtils.isEmpty(maxNumber)) {
                request.addQueryParam("max_number", maxNumber);
            }
            return this;
        }

        /**
         * Order is always sent: true gives "asc", false gives "desc".
         */
        public RetrieveSsLogRequestBuilder setOrder(boolean ascending) {
            String order = ascending ? "asc" : "desc";
            request.addQueryParam("order", order);
            return this;
        }

        public RetrieveSsLogRequestBuilder setStartTime(String startTime) {
            if (!StringUtils.isEmpty(startTime)) {
                request.addQueryParam("start_time", startTime);
            }
            return this;
        }

        public RetrieveSsLogRequestBuilder setSupportSessionId(String supportSessionId) {
            request.addQueryParam("support_session_id", supportSessionId);
            hasSessionId = true;
            return this;
        }

        public RetrieveSsLogRequestBuilder setTeamCode(String teamCode) {
            if (!StringUtils.isEmpty(teamCode)) {
                request.addQueryParam("team_code", teamCode);
            }
            return this;
        }
    }

}
