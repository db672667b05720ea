package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.http.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Builds the token_info call for one service, which goes in the path, with the device UUID always
 * sent as dev_uuid.
 */
public class TokenInfoRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 35;
    }

    @Override
    public String getActionName() {
        return "token_info";
    }

    private TokenInfoRequest(FulongContext config, String service) {
        super(config);
        // If encoding throws (a null service, for instance), the exception is only logged and
        // setPath is never reached.
        try {
            // URLEncoder does form encoding and turns spaces into "+", which a path keeps
            // literally, so they become %20. A literal "+" was already encoded to %2B and is
            // untouched. "my svc" becomes "my%20svc".
            service = URLEncoder.encode(service, "UTF-8").replace("+",
                    "%20");
            setPath(String.format(Locale.US, "service/%s", service));

        } catch (UnsupportedEncodingException e) {
            // Required by encode's signature; every Java runtime supports UTF-8.
            log.error("Exception\n", e);
        } catch (Exception e) {
            log.error("Exception\n", e);
        }
    }

    public static class TokenInfoRequestBuilder {

        private TokenInfoRequest request;

        public TokenInfoRequestBuilder(FulongContext config, String service) {
            request = new TokenInfoRequest(config, service);
            request.addQueryParam("dev_uuid", config.getDevUuid());
        }

        /**
         * Returns the same instance each time, so setters called after build still change it.
         */
        public TokenInfoRequest build() {
            return request;
        }

        /**
         * A null category is left out. The string setters below skip null and empty values.
         */
        public TokenInfoRequestBuilder setCategory(Integer category) {
            if (category != null) {
                request.addQueryParam("category", String.valueOf(category));
            }
            return this;
        }

        public TokenInfoRequestBuilder setMultiSession(String multiSession) {
            if (!StringUtils.isEmpty(multiSession)) {
                request.addQueryParam("multi_session", multiSession);
            }
            return this;
        }

        public TokenInfoRequestBuilder setScheduleId(String scheduleId) {
            if (!StringUtils.isEmpty(scheduleId)) {
                request.addQueryParam("schedule_id", scheduleId);
            }
            return this;
        }

        public TokenInfoRequestBuilder setTargetId(String targetId) {
            if (!StringUtils.isEmpty(targetId)) {
                request.addQueryParam("target_id", targetId);
            }
            return this;
        }
    }
}
