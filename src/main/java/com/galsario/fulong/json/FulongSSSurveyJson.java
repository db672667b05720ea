package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * Data of a support session's survey: the URL of the survey page.
 */
public class FulongSSSurveyJson {
    @SerializedName("survey_url")
    private String surveyUrl;

    public String getSurveyUrl() {
        return surveyUrl;
    }
}
