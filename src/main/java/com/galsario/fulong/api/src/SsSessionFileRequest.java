/*
 * Pages through the file logs of one session within a team's support session and reads the reply
 * as FulongSSSessionFileJson (action ss_session_file, code 107). The private constructor fixes the
 * path from three int ids. The nested builder is its only caller: it adds the time range, order
 * and paging as query parameters, and build returns that same instance.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongSSSessionFileJson;

import java.lang.reflect.Type;
import java.util.Locale;

public class SsSessionFileRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 107;
    }

    @Override
    public Type getResponseType() {
        return FulongSSSessionFileJson.class;
    }

    @Override
    public String getActionName() {
        return "ss_session_file";
    }

    private SsSessionFileRequest(FulongContext config, int teamCode, int supportSessionId, int sessionId) {
        super(config);
        // Ints print without grouping: ids 3, 7 and 9 give
        // 'teams/3/service_desk/support_sessions/7/sessions/9/file_logs'.
        setPath(String.format(Locale.getDefault(),
                "teams/%s/service_desk/support_sessions/%s/sessions/%s/file_logs",
                teamCode, supportSessionId, sessionId));
    }

    public static class SsSessionFileRequestBuilder {
        private SsSessionFileRequest request;

        public SsSessionFileRequestBuilder(FulongContext config,
                                           int teamCode, int supportSessionId, int sessionId) {
            request = new SsSessionFileRequest(config, teamCode, supportSessionId, sessionId);
        }

        public SsSessionFileRequest build() {
            return request;
        }

        /**
         * The time bounds go to addQueryParam without a null or empty check, unlike page and
         * per_page_size, which are skipped when null.
         */
        public SsSessionFileRequestBuilder setEndTime(String endTime) {
            request.addQueryParam("end_time", endTime);
            return this;
        }

        /**
         * true sends order=asc and false sends order=desc; some order is added on every call.
         */
        public SsSessionFileRequestBuilder setOrder(boolean ascending) {
            String order = ascending ? "asc" : "desc";
            request.addQueryParam("order", order);
            return this;
        }

        public SsSessionFileRequestBuilder setPage(Integer page) {
            if (page != null) {
                request.addQueryParam("page", String.valueOf(page));
            }
            return this;
        }

        public SsSessionFileRequestBuilder setPerPageSize(Integer perPageSize) {
            if (perPageSize != null) {
                request.addQueryParam("per_page_size", String.valueOf(perPageSize));
            }
            return this;
        }

        public SsSessionFileRequestBuilder setStartTime(String startTime) {
            request.addQueryParam("start_time", startTime);
            return this;
        }
    }
}
