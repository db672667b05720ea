/*
 * Builds the request that fetches the result of a permission request for one member of a support
 * session. It is decoded as FulongPermissionResultJson, and the HTTP method is left to BaseApi.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongPermissionResultJson;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * permission_result. Request permission grant result
 */
public class PermissionResultRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 111;
    }

    @Override
    public Type getResponseType() {
        return FulongPermissionResultJson.class;
    }

    @Override
    public String getActionName() {
        return "permission_result";
    }

    public PermissionResultRequest(FulongContext context, String teamId, String supportSessionId, int dst_member_id) {
        super(context);
        // For teamId "7", session "12" and member 3, the path becomes
        // "teams/7/service_desk/support_sessions/12/permission/3". The int is formatted with %s,
        // so the locale does not change its digits.
        setPath(String.format(Locale.getDefault(), "teams/%s/service_desk/support_sessions/%s/permission/%s",
                teamId,
                supportSessionId,
                dst_member_id));
    }
}
