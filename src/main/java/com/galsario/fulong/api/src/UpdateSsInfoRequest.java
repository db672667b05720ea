/*
 * Builds the PUT request that updates fields of one support session, decoded as
 * FulongActionSSJson. Only the builder can create it. Each of its four setters adds one field with
 * no null check, so whatever is passed is handed to addParam.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest;
import com.galsario.fulong.json.FulongActionSSJson;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * update_ss_info. Update specified support session information
 */
public class UpdateSsInfoRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 91;
    }

    @Override
    public Type getResponseType() {
        return FulongActionSSJson.class;
    }

    @Override
    public String getActionName() {
        return "update_ss_info";
    }

    @Override
    public ExecutorRequest.HttpMethod getHttpMethod() {
        return ExecutorRequest.HttpMethod.PUT;
    }

    private UpdateSsInfoRequest(FulongContext context, String teamId, String supportSessionId) {
        super(context);

        // This path starts with a slash, so team "7" and session "12" give
        // "/teams/7/service_desk/support_sessions/12".
        setPath(String.format(Locale.getDefault(), "/teams/%s/service_desk/support_sessions/%s", teamId, supportSessionId));
    }

    public static class UpdateSsInfoRequestBuilder {

        private UpdateSsInfoRequest request;

        public UpdateSsInfoRequestBuilder(FulongContext context, String teamId, String supportSessionId) {
            request = new UpdateSsInfoRequest(context, teamId, supportSessionId);
        }

        /**
         * Returns the instance the setters have been filling, not a copy.
         */
        public UpdateSsInfoRequest build() {
            return request;
        }

        public UpdateSsInfoRequestBuilder setCardName(String cardName) {
            request.addParam("card_name", cardName);
            return this;
        }

        public UpdateSsInfoRequestBuilder setExpiresAt(String expiresAt) {
            request.addParam("expires_at", expiresAt);
            return this;
        }

        public UpdateSsInfoRequestBuilder setName(String name) {
            request.addParam("name", name);
            return this;
        }

        /**
         * Priority is taken as a string and sent unchanged; no values are checked here.
         */
        public UpdateSsInfoRequestBuilder setPriority(String priority) {
            request.addParam("priority", priority);
            return this;
        }

    }

}
