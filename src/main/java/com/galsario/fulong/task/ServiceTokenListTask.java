/*
 * Lists service tokens and client sessions for one token, with optional paging and filters, and
 * maps several server codes to task-specific results. A task is obtained only through Builder,
 * which rejects an empty token and writes the optional fields through package-level static
 * setters. Step 0 passes those fields to a TokenInfoRequest submitted as step 1; at step 1 with
 * result 2, codes 20200 and 43409 parse the JSON data into tokens, and eight other codes call
 * sleep(2000L) as the retry hook. The getters that read tokens return null until a parse has
 * happened.
 */
package com.galsario.fulong.task;

import com.google.gson.JsonObject;
import com.galsario.fulong.FulongContext;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.TokenInfoRequest;
import com.galsario.fulong.json.FulongClientSessionsJson;
import com.galsario.fulong.json.FulongServiceTokenJson;
import com.galsario.fulong.json.FulongServiceTokensJson;
import com.galsario.fulong.response.ApiResponse;
import util2.StringUtils;

import java.util.List;

public class ServiceTokenListTask extends FulongTask {
    /**
     * Results 30 to 33 replace the base result only for HTTP 200; computeResultCode shows which
     * status code gives which.
     */
    public static final int RESULT_EXPIRED = 30;
    public static final int RESULT_NOT_FOUND = 31;
    public static final int RESULT_QUOTA_EXCEEDED = 32;
    public static final int RESULT_DEVICE_LIMIT = 33;

    /**
     * Parsed from the reply on codes 20200 or 43409 and null otherwise, which the three getters
     * reading it check.
     */
    private FulongServiceTokensJson tokens;

    private String deviceName;
    private String clientId;
    private Integer page;
    private String groupId;
    private String token;

    public static class Builder {
        private ServiceTokenListTask task;

        /**
         * The task is created before the token check, so a token that StringUtils.isEmpty accepts
         * throws IllegalArgumentException and the new task is dropped.
         */
        public Builder(FulongContext fulongContext, String token) {
            this.task = new ServiceTokenListTask(fulongContext);
            if(StringUtils.isEmpty(token)) {
                throw new IllegalArgumentException("token is null");
            }
            ServiceTokenListTask.setToken(task, token);
        }

        public ServiceTokenListTask build() {
            return task;
        }

        public Builder setPage(Integer page) {
            ServiceTokenListTask.setPage(task, page);
            return this;
        }

        public Builder setClientId(String clientId) {
            ServiceTokenListTask.setClientId(task, clientId);
            return this;
        }

        public Builder setGroupId(String groupId) {
            ServiceTokenListTask.setGroupId(task, groupId);
            return this;
        }

        public Builder setDeviceName(String deviceName) {
            ServiceTokenListTask.setDeviceName(task, deviceName);
            return this;
        }
    }

    /**
     * Private, so any task comes from Builder and has passed its token check.
     */
    private ServiceTokenListTask(FulongContext fulongContext) {
        super(fulongContext);
    }

    static void setPage(ServiceTokenListTask task, Integer page) {
        task.page = page;
    }

    static void setClientId(ServiceTokenListTask task, String clientId) {
        task.clientId = clientId;
    }

    static void setGroupId(ServiceTokenListTask task, String groupId) {
        task.groupId = groupId;
    }

    static void setDeviceName(ServiceTokenListTask task, String deviceName) {
        task.deviceName = deviceName;
    }

    static void setToken(ServiceTokenListTask task, String token) {
        task.token = token;
    }

    public List<FulongClientSessionsJson> getClientSessions() {
        return tokens != null ? tokens.getClientSessions(): null;
    }

    public String getToken() {
        return token;
    }

    public FulongServiceTokenJson getServiceToken() {
        return tokens != null ? tokens.getToken() : null;
    }

    public List<FulongServiceTokenJson> getTokens() {
        return tokens != null ? tokens.getTokens(): null;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        switch (step) {
            case 0:
                // Field-to-setter pairing as written: page goes to setCategory, clientId to
                // setMultiSession, deviceName to setTargetId and groupId to setScheduleId;
                // optionals never set are passed as null.
                submitRequest(1, new TokenInfoRequest.TokenInfoRequestBuilder(getConfig(), this.token)
                    .setCategory(page)
                    .setMultiSession(clientId)
                    .setTargetId(deviceName)
                    .setScheduleId(groupId)
                    .build()
                );
                break;

            case 1:
                switch (result) {
                    case 2:
                        switch (resp.getCode()) {
                            case 20200:
                            case 43409:
                                // Both 20200 and 43409 parse the same payload; resp.getData() must
                                // be a JsonObject or the cast throws ClassCastException.
                                tokens = GsonHolder.getGson().fromJson((JsonObject) resp.getData(), FulongServiceTokensJson.class);
                                break;
                            case 40409:
                            case 40416:
                            case 40417:
                            case 40422:
                            case 41401:
                            case 41403:
                            case 41404:
                            case 43416:
                                // do retry
                                sleep(2000L);
                                break;
                        }
                        break;
                }
                break;
        }
        return super.onResult(step, api, result, resp);
    }

    @Override
    protected int computeResultCode(int httpStatus, int statusCode) {
        // Worked example: httpStatus 200 with 43409 gives RESULT_DEVICE_LIMIT (33) and with 43416
        // gives RESULT_QUOTA_EXCEEDED (32); any other HTTP status, or an unlisted code, keeps the
        // base value.
        int result = super.computeResultCode(httpStatus, statusCode);
        if (httpStatus == 200) {
            switch (statusCode) {
                case 40409:
                    result = RESULT_NOT_FOUND;
                    break;
                case 40416:
                    result = RESULT_EXPIRED;
                    break;
                case 43409:
                    result = RESULT_DEVICE_LIMIT;
                    break;
                case 43416:
                    result = RESULT_QUOTA_EXCEEDED;
                    break;
            }
        }
        return result;
    }


}
