package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;

/**
 * PUT of "teams/<team>/service_desk/support_sessions/<id>/permission" with the JSON
 * FulongUpdatePermissionParam: the device's answer to a permission request.
 */
public class PermissionUpdateRequest extends BaseApi {

    public PermissionUpdateRequest(FulongContext s, String teamId, String sessionId, String content) {
        super(s);
        setPath(String.format("teams/%s/service_desk/support_sessions/%s/permission", teamId, sessionId));
        setRequestBody(content);
    }

    @Override
    public int getApiCode() {
        return API_CODE_103;
    }

    @Override
    public String getActionName() {
        return "ss_permission_update";
    }

    @Override
    public String getContentType() {
        return "application/json;charset=utf-8";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }
}
