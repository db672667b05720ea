package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongSessionNodeJson;

import java.lang.reflect.Type;

/**
 * POST of "srs/session_log": a session's start (type 1), stop or file transfer (type 2) and update
 * (type 3) log; the answer carries the log id (FulongSessionNodeJson).
 */
public class SessionLogApi extends BaseApi {

    public enum LogStatus {
        IN_PROGRESS(0),
        SUCCESS(1),
        FAILURE(2);

        final int code;

        LogStatus(int code) {
            this.code = code;
        }
    }

    private SessionLogApi(final FulongContext s) {
        super(s);
        setPath("srs/session_log");
    }

    public static class Builder {
        private final SessionLogApi api;

        public Builder(final FulongContext s) {
            api = new SessionLogApi(s);
        }

        public Builder setType(String value) {
            if (value != null) {
                api.addParam("type", value);
            }
            return this;
        }

        public Builder setStatus(LogStatus value) {
            api.addParam("status", String.valueOf(value.code));
            return this;
        }

        public Builder setCategory(String value) {
            if (value != null) {
                api.addParam("category", value);
            }
            return this;
        }

        public Builder setSubCode(String value) {
            if (value != null) {
                api.addParam("sub_code", value);
            }
            return this;
        }

        public Builder setUuid(String value) {
            if (value != null) {
                api.addParam("uuid", value);
            }
            return this;
        }

        public Builder setLogId(String value) {
            if (value != null) {
                api.addParam("log_id", value);
            }
            return this;
        }

        public Builder setItem(String value) {
            if (value != null) {
                api.addParam("item", value);
            }
            return this;
        }

        public Builder setName(String value) {
            if (value != null) {
                api.addParam("name", value);
            }
            return this;
        }

        public Builder setAccount(String value) {
            if (value != null) {
                api.addParam("account", value);
            }
            return this;
        }

        public Builder setDeviceId(String value) {
            if (value != null) {
                api.addParam("dev_uuid", value);
            }
            return this;
        }

        public Builder setClientVersion(String value) {
            if (value != null) {
                api.addParam("client_version", value);
            }
            return this;
        }

        public Builder setRelayRecordId(String value) {
            if (value != null) {
                api.addParam("relay_record_id", value);
            }
            return this;
        }

        public Builder setSrsRelayKey(String value) {
            if (value != null) {
                api.addParam("srs_relay_key", value);
            }
            return this;
        }

        public Builder setRelayMasterKey(String value) {
            if (value != null) {
                api.addParam("relay_master_key", value);
            }
            return this;
        }

        public Builder setDetail(String value) {
            if (value != null) {
                api.addParam("detail", value);
            }
            return this;
        }

        public Builder setDuration(long value) {
            api.addParam("duration", String.valueOf(value));
            return this;
        }

        public Builder setSession(String value) {
            if (value != null) {
                api.addParam("session", value);
            }
            return this;
        }

        public SessionLogApi build() {
            return api;
        }
    }
    @Override
    public int getApiCode() {
        return API_CODE_15;
    }

    @Override
    public String getActionName() {
        return "srs_session_log";
    }

    @Override
    public Type getResponseType() {
        return FulongSessionNodeJson.class;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }
}
