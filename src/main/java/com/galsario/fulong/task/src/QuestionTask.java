/*
 * Submits a questionnaire request built from three strings and keeps the parsed reply for
 * getQuestion. On sequence 0 the request is submitted as sequence 1. On sequence 1 the data is
 * stored only when the code is 2 and the response code is 20200. Every call returns
 * super.onResult.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.QuestionnaireRequest;
import com.galsario.fulong.json.FulongQuestionJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class QuestionTask extends FulongTask {
    private String firstText;

    private String secondText;

    private String thirdText;

    /**
     * Null until a 20200 reply is stored.
     */
    private FulongQuestionJson question;

    public QuestionTask(FulongContext context, String firstText, String secondText, String thirdText) {
        super(context);
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
    }

    public FulongQuestionJson getQuestion() {
        return question;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // The three texts are passed in constructor order, unchanged.
                QuestionnaireRequest request = new QuestionnaireRequest(getConfig(), firstText, secondText, thirdText);
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
                                // The cast throws ClassCastException if the data is another type,
                                // and other response codes leave question unchanged.
                                question = (FulongQuestionJson)response.getData();
                                break;
                        }
                    }
                    break;
                }
            }
            break;
        }

        return super.onResult(sequence, src, code, response);
    }
}
