package com.galsario.fulong.api.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongSSSurveyJson;

import java.lang.reflect.Type;

/**
 * GET of "teams/<team>/service_desk/support_sessions/<id>/survey": the session's survey page.
 */
public class SurveyRequest extends BaseApi {

    public SurveyRequest(FulongContext s, String teamId, String sessionId) {
        super(s);
        setPath(String.format("teams/%s/service_desk/support_sessions/%s/survey", teamId, sessionId));
    }

    @Override
    public int getApiCode() {
        return API_CODE_105;
    }

    @Override
    public Type getResponseType() {
        return FulongSSSurveyJson.class;
    }

    @Override
    public String getActionName() {
        return "ss_survey";
    }
}
