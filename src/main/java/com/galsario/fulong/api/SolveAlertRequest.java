package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongAlertSolveParamJson;
import com.galsario.lookup.utils.GsonHolder;

/**
 * PUT of "system_alert/bk2normal": the alerts that went back to normal, as a JSON body.
 */
public class SolveAlertRequest extends BaseApi {

    public SolveAlertRequest(FulongContext s, FulongAlertSolveParamJson params) {
        super(s);
        setPath("system_alert/bk2normal");
        setRequestBody(GsonHolder.getGson().toJson(params));
    }

    @Override
    public String getActionName() {
        return "system_alert_bk2normal";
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
