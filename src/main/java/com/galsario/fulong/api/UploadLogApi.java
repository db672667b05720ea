/*
 * Builds a POST to "upload_log" carrying the device id and a numeric upload reason, and parses the
 * response into FulongUploadLogJson. The request can only be created through UploadLogBuilder,
 * which supplies the reason code from the UploadReason enum.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongUploadLogJson;

import java.lang.reflect.Type;

public class UploadLogApi extends BaseApi {

    @Override
    public int getApiCode() {
        return API_UPLOAD_LOG;
    }

    @Override
    public Type getResponseType() {
        return FulongUploadLogJson.class;
    }

    @Override
    public String getActionName() {
        return "upload_log";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    private UploadLogApi(FulongContext s) {
        super(s);
        this.setPath("upload_log");
        addParam("dev_uuid", s.getDevUuid());
    }

    /**
     * Maps each reason to the integer sent as "reason": user is 1, backend is 2.
     */
    public enum UploadReason {
        UPLOAD_RESON_USER(1), UPLOAD_RESON_BACKEND(2);

        private final int value;

        UploadReason(int reason) {
            value = reason;
        }

        /**
         * A null reason throws NullPointerException here, so the builder needs a non-null reason.
         */
        static int getCode(UploadReason reason) {
            return reason.value;
        }

        /**
         * Inverse of getCode for 1 and 2; any other code returns null. Because it is an instance
         * method, it must be called on an existing constant.
         */
        public UploadReason fromCode(int code) {
            switch (code) {
                case 1:
                    return UPLOAD_RESON_USER;
                case 2:
                    return UPLOAD_RESON_BACKEND;

            }
            return null;
        }
    }

    public static class UploadLogBuilder {
        private UploadLogApi api;

        public UploadLogBuilder(FulongContext s, UploadReason reason) {
            api = new UploadLogApi(s);
            api.addParam("reason", String.valueOf(UploadReason.getCode(reason)));
        }

        public UploadLogApi build() {
            return api;
        }
    }
}
