/*
 * Builds the POST request that asks for permissions in a support session. The permissions are sent
 * as a decimal number, and an optional deadline as a formatted timestamp. The response is decoded
 * as FulongRequestPermissionJson.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest;
import com.galsario.fulong.json.FulongRequestPermissionJson;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * request_permission. Request permission
 */
public class RequestPermissionRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 109;
    }

    @Override
    public Type getResponseType() {
        return FulongRequestPermissionJson.class;
    }

    @Override
    public String getActionName() {
        return "request_permission";
    }

    @Override
    public ExecutorRequest.HttpMethod getHttpMethod() {
        return ExecutorRequest.HttpMethod.POST;
    }

    public RequestPermissionRequest(FulongContext context, String teamId, String supportSessionId, long permissions, Long unattendedUntil) {
        super(context);
        // This path begins with a slash, unlike the similar path built in PermissionResultRequest.
        setPath(String.format(
                Locale.getDefault(),
                "/teams/%s/service_desk/support_sessions/%s/permission",
                teamId,
                supportSessionId
                )
        );
        // The long is sent as its decimal string, for example 5 becomes "5".
        addParam("request_permission", String.valueOf(permissions));

        // A null deadline leaves unattended_until out entirely.
        if (unattendedUntil != null) {
            // The value is read as milliseconds since the epoch and formatted in the default time
            // zone. The US locale keeps the digits ASCII whatever the device language.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            addParam("unattended_until", dateFormat.format(new Date(unattendedUntil)));
        }
    }
}
