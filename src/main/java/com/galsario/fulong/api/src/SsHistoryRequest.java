/*
 * Builds the request that lists the history of one support session, decoded as
 * FulongSSHistoryJson. The builder creates it with the team and session ids in the path. Its
 * setters add time range, sort order and paging as query parameters.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongSSHistoryJson;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * ss_history. Query support session history
 */
public class SsHistoryRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 103;
    }

    @Override
    public Type getResponseType() {
        return FulongSSHistoryJson.class;
    }

    @Override
    public String getActionName() {
        return "ss_history";
    }

    /**
     * The ids are ints formatted with %s, so team 7 and session 12 give
     * "teams/7/service_desk/support_sessions/12/histories".
     */
    private SsHistoryRequest(FulongContext context, int teamId, int ss_id) {
        super(context);
        setPath(String.format(
                Locale.getDefault(),
                "teams/%s/service_desk/support_sessions/%s/histories",
                teamId,
                ss_id
                )
        );
    }

    public static class SsHistoryRequestBuilder {
        private SsHistoryRequest request;

        public SsHistoryRequestBuilder(FulongContext context, int teamId, int ss_id) {
            request = new SsHistoryRequest(context, teamId, ss_id);
        }

        public SsHistoryRequest build() {
            return request;
        }

        /**
         * The start and end times are added as given, with no null check and no format conversion.
         */
        public SsHistoryRequestBuilder setEndTime(String endTime) {
            request.addQueryParam("end_time", endTime);
            return this;
        }

        public SsHistoryRequestBuilder setAscending(boolean ascending) {
            // Sends "asc" for true and "desc" for false; if this is never called, no order
            // parameter is sent.
            request.addQueryParam("order", ascending ? "asc" : "desc");
            return this;
        }

        public SsHistoryRequestBuilder setPage(Integer page) {
            // A null page is skipped, so page 2 gives "2" but null adds nothing; per_page_size
            // follows the same rule.
            if (page != null) {
                request.addQueryParam("page", String.valueOf(page));
            }
            return this;
        }

        public SsHistoryRequestBuilder setPerPageSize(Integer perPageSize) {
            if (perPageSize != null) {
                request.addQueryParam("per_page_size", String.valueOf(perPageSize));
            }
            return this;
        }

        public SsHistoryRequestBuilder setStartTime(String startTime) {
            request.addQueryParam("start_time", startTime);
            return this;
        }

    }

}
