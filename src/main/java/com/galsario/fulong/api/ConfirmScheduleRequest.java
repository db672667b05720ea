package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongActionJson;

import java.lang.reflect.Type;

/**
 * GET of "schedule/<action id>": asks whether a schedule due at the timestamp still runs; the
 * answer is the action to run.
 */
public class ConfirmScheduleRequest extends BaseApi {

    public ConfirmScheduleRequest(FulongContext s, String actionId, String timestamp) {
        super(s);
        setPath("schedule/" + actionId);
        addQueryParam("timestamp", timestamp);
    }

    @Override
    public String getActionName() {
        return "confirm_schedule";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public Type getResponseType() {
        return FulongActionJson.class;
    }
}
