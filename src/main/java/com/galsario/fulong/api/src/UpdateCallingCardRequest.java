/*
 * Builds the PUT request that updates a calling card in a team, decoded as FulongCallingCardJson.
 * Only the builder can create it, with the team and card ids in the path. Each setter adds its
 * field only when the value is non-null, so a request carries only the fields that were actually
 * set.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest;
import com.galsario.fulong.json.FulongCallingCardJson;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Update calling card
 */
public class UpdateCallingCardRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 118;
    }

    @Override
    public Type getResponseType() {
        return FulongCallingCardJson.class;
    }

    @Override
    public String getActionName() {
        return "update_cc_info";
    }

    @Override
    public ExecutorRequest.HttpMethod getHttpMethod() {
        return ExecutorRequest.HttpMethod.PUT;
    }

    /**
     * For team "7" and card "40", the path is "teams/7/service_desk/cards/40".
     */
    private UpdateCallingCardRequest(FulongContext context, String teamId, String callingCardId) {
        super(context);
        setPath(String.format(Locale.getDefault(), "teams/%s/service_desk/cards/%s", teamId, callingCardId));
    }

    public static class UpdateCallingCardRequestBuilder {

        private UpdateCallingCardRequest request;

        public UpdateCallingCardRequestBuilder(FulongContext context, String teamId, String callingCardId) {
            request = new UpdateCallingCardRequest(context, teamId, callingCardId);
        }

        public UpdateCallingCardRequestBuilder setApplicationName(String applicationName) {
            // Skipping null leaves application_name out of the request, so an omitted field is
            // distinct from one sent with a value.
            if (applicationName != null) {
                request.addParam("application_name", applicationName);
            }
            return this;
        }

        /**
         * The same instance is returned, so setters called later still modify it.
         */
        public UpdateCallingCardRequest build() {
            return request;
        }

        public UpdateCallingCardRequestBuilder setDefaultAssigneeId(String defaultAssigneeId) {
            if (defaultAssigneeId != null) {
                request.addParam("default_assignee_id", defaultAssigneeId);
            }
            return this;
        }

        public UpdateCallingCardRequestBuilder setName(String name) {
            if (name != null) {
                request.addParam("name", name);
            }
            return this;
        }

        public UpdateCallingCardRequestBuilder setStatus(Integer status) {
            // The Integer is sent as its decimal string, so 1 becomes "1"; null adds nothing.
            if (status != null) {
                request.addParam("status", String.valueOf(status));
            }
            return this;
        }

    }

}
