package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;

/**
 * POST of "srs/event": one event of a session (start, command, duration of a permission, result)
 * under the session's log id.
 */
public class SrsEventApi extends BaseApi {

    public enum Result {
        SUCCESS(1),
        FAILURE(2);

        final int code;

        Result(int code) {
            this.code = code;
        }
    }

    private SrsEventApi(final FulongContext s) {
        super(s);
        setPath("srs/event");
    }

    public static class Builder {
        private final SrsEventApi api;

        public Builder(final FulongContext s) {
            api = new SrsEventApi(s);
        }

        private Builder put(String key, String value) {
            if (value != null) {
                api.addParam(key, value);
            }
            return this;
        }

        public Builder setLogId(String value) {
            return put("log_id", value);
        }

        public Builder setCategory(String value) {
            return put("category", value);
        }

        public Builder setType(String value) {
            return put("type", value);
        }

        public Builder setValue(String value) {
            return put("value", value);
        }

        public Builder setCommand(String value) {
            return put("command", value);
        }

        public Builder setResult(Result value) {
            return put("result", String.valueOf(value.code));
        }

        public Builder setPeerUuid(String value) {
            return put("peer_uuid", value);
        }

        public Builder setDeviceUuid(String value) {
            return put("dev_uuid", value);
        }

        public Builder setDuration(String value) {
            return put("duration", value);
        }

        /** Seconds since the client started. */
        public Builder setUptime(long value) {
            return put("uptime", String.valueOf(value));
        }

        public SrsEventApi build() {
            return api;
        }
    }

    @Override
    public int getApiCode() {
        return API_CODE_16;
    }

    @Override
    public String getActionName() {
        return "srs_event";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }
}
