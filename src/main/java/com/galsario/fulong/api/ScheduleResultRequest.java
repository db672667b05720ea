package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongScheduleResultParamJson;
import com.galsario.lookup.utils.GsonHolder;

/**
 * PUT of "schedule/result": the stage and result of a schedule action, as a JSON body.
 */
public class ScheduleResultRequest extends BaseApi {

    public ScheduleResultRequest(FulongContext s, FulongScheduleResultParamJson params) {
        super(s);
        setPath("schedule/result");
        setRequestBody(GsonHolder.getGson().toJson(params));
    }

    @Override
    public String getActionName() {
        return "schedule_result";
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
