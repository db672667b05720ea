package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;

/**
 * DELETE of "teams/<team>/service_desk/support_sessions/<id>/permission": withdraws the
 * permission the support session was granted.
 */
public class RevokeRequest extends BaseApi {

    public RevokeRequest(FulongContext s, String teamId, String sessionId) {
        super(s);
        setPath(String.format("teams/%s/service_desk/support_sessions/%s/permission", teamId, sessionId));
    }

    @Override
    public int getApiCode() {
        return API_CODE_104;
    }

    @Override
    public String getActionName() {
        return "ss_permission_revoke";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.DELETE;
    }
}
