package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongSystemAlertJson;
import com.galsario.fulong.json.FulongSystemAlertParamJson;
import com.galsario.lookup.utils.GsonHolder;

import java.lang.reflect.Type;

/**
 * POST of "system_alert": the device's new alert events as a JSON body; the answer holds the
 * server's log id of each.
 */
public class SystemAlertRequest extends BaseApi {

    public SystemAlertRequest(FulongContext s, FulongSystemAlertParamJson params) {
        super(s);
        setPath("system_alert");
        setRequestBody(GsonHolder.getGson().toJson(params));
    }

    @Override
    public String getActionName() {
        return "system_alert";
    }

    @Override
    public String getContentType() {
        return "application/json;charset=utf-8";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public Type getResponseType() {
        return FulongSystemAlertJson.class;
    }
}
