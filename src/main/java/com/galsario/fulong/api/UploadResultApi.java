/*
 * Builds a PUT to "upload_log", the same path UploadLogApi posts to, carrying the device id, a
 * session code and an integer result, sent with the session token.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;

public class UploadResultApi extends BaseApi {

    public UploadResultApi(FulongContext s, String sessionCode, int result) {
        super(s);
        this.setPath("upload_log");
        addParam("dev_uuid", s.getDevUuid());
        addParam("session_code", sessionCode);
        addParam("result", String.valueOf(result));
    }

    @Override
    public int getApiCode() {
        return API_UPLOAD_RESULT;
    }

    @Override
    public String getActionName() {
        return "upload_result";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }
}
