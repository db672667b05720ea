/*
 * Pages through the session logs of one support session of a team and reads the reply as
 * FulongSSSessionJson (action ss_session, code 104). It works like the file log request: the
 * private constructor sets the path from two int ids. The builder's setters add query parameters
 * to the one instance that build returns.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongSSSessionJson;

import java.lang.reflect.Type;
import java.util.Locale;

public class SsSessionRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 104;
    }

    @Override
    public Type getResponseType() {
        return FulongSSSessionJson.class;
    }

    @Override
    public String getActionName() {
        return "ss_session";
    }

    private SsSessionRequest(FulongContext config, int teamCode, int supportSessionId) {
        super(config);
        // Team 5 and support session 80 give
        // 'teams/5/service_desk/support_sessions/80/session_logs'.
        setPath(String.format(Locale.getDefault(),
                "teams/%s/service_desk/support_sessions/%s/session_logs",
                teamCode, supportSessionId));
    }

    public static class SsSessionRequestBuilder {

        private SsSessionRequest request;

        public SsSessionRequestBuilder(FulongContext config, int teamCode, int supportSessionId) {
            request = new SsSessionRequest(config, teamCode, supportSessionId);
        }

        public SsSessionRequest build() {
            return request;
        }

        /**
         * start_time and end_time are passed on as unchecked strings, whereas page and
         * per_page_size are left out when null and a 0 is sent as "0".
         */
        public SsSessionRequestBuilder setEndTime(String endTime) {
            request.addQueryParam("end_time", endTime);
            return this;
        }

        /**
         * Always adds an order: 'asc' for true and 'desc' for false.
         */
        public SsSessionRequestBuilder setOrder(boolean ascending) {
            String order = ascending ? "asc" : "desc";
            request.addQueryParam("order", order);
            return this;
        }

        public SsSessionRequestBuilder setPage(Integer page) {
            if (page != null) {
                request.addQueryParam("page", String.valueOf(page));
            }
            return this;
        }

        public SsSessionRequestBuilder setPerPageSize(Integer perPageSize) {
            if (perPageSize != null) {
                request.addQueryParam("per_page_size", String.valueOf(perPageSize));
            }
            return this;
        }

        public SsSessionRequestBuilder setStartTime(String startTime) {
            request.addQueryParam("start_time", startTime);
            return this;
        }
    }
}
