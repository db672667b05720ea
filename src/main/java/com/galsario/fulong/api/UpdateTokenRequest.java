/*
 * Builds the PUT request for update_token, code 34, on the fixed path 'service', passing its
 * fields through addParam rather than the query parameters used for token_info. The nested builder
 * creates the request with the token and a start_time for the current moment, then its setters add
 * fields. The string setters skip null or empty values, while the int setters always add, so 0 is
 * sent as "0".
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.executor.ExecutorRequest.HttpMethod;
import util2.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdateTokenRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 34;
    }

    @Override
    public String getActionName() {
        return "update_token";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }

    private UpdateTokenRequest(FulongContext config) {
        super(config);
        setPath("service");
    }

    public static class UpdateTokenRequestBuilder {

        private UpdateTokenRequest request;

        public UpdateTokenRequestBuilder(FulongContext config, String token) {
            request = new UpdateTokenRequest(config);
            request.addParam("token", token);
            // Seeds start_time with the construction moment; calling setStartTime later passes a
            // second start_time value to addParam.
            setStartTime(new Date());
        }

        public UpdateTokenRequest build() {
            return request;
        }

        public UpdateTokenRequestBuilder setDesc(String desc) {
            if (!StringUtils.isEmpty(desc)) {
                request.addParam("desc", desc);
            }
            return this;
        }

        public UpdateTokenRequestBuilder setDuration(int duration) {
            request.addParam("duration", Integer.toString(duration));
            return this;
        }

        public UpdateTokenRequestBuilder setKind(int kind) {
            request.addParam("kind", Integer.toString(kind));
            return this;
        }

        public UpdateTokenRequestBuilder setName(String name) {
            if (!StringUtils.isEmpty(name)) {
                request.addParam("name", name);
            }
            return this;
        }

        public UpdateTokenRequestBuilder setStartTime(Date startTime) {
            // A null date is ignored, leaving the start_time added earlier as it was.
            if (startTime != null) {
                // The pattern is 24-hour and the formatter uses the JVM default time zone, so the
                // same Date can give different strings on hosts in different zones.
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.US);
                String date = formatter.format(startTime);
                request.addParam("start_time", date);
            }
            return this;
        }

        public UpdateTokenRequestBuilder setStatus(int status) {
            request.addParam("status", Integer.toString(status));
            return this;
        }
    }
}
