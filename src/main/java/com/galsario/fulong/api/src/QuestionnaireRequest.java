/*
 * Builds the request that fetches a questionnaire, decoded as FulongQuestionJson. All of its
 * inputs travel as query parameters on the "questionnaire" path, and the HTTP method is left to
 * BaseApi.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongQuestionJson;

import java.lang.reflect.Type;

/**
 * get_questionnaire. get questionnaire
 */
public class QuestionnaireRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 81;
    }

    @Override
    public Type getResponseType() {
        return FulongQuestionJson.class;
    }

    @Override
    public String getActionName() {
        return "questionnaire";
    }

    public QuestionnaireRequest(FulongContext context,String questionnaire_id,String sid,String first_sid) {
        super(context);
        setPath("questionnaire");
        // The device id comes from the context; the other three values are taken from the
        // arguments as given, with no null checks.
        addQueryParam("dev_uuid", context.getDevUuid());
        addQueryParam("questionnaire_id", questionnaire_id);
        addQueryParam("session_id", sid);
        addQueryParam("first_session_id", first_sid);

    }

}
