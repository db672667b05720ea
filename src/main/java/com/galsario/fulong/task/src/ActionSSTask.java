/*
 * Runs one request built from an integer and two strings, then keeps the parsed reply for
 * getActionSS. On sequence 0 it submits the request tagged as sequence 1. On sequence 1 it stores
 * the reply data only when the code is 2 and the response code is 20200. Every call then returns
 * super.onResult.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.ActionSSRequest;
import com.galsario.fulong.json.FulongActionSSJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class ActionSSTask extends FulongTask {
    private final String secondValue;

    private final String thirdValue;

    private final int firstValue;

    /**
     * Stays null until a 20200 reply is stored, since the sequence-1 branch is its only
     * assignment.
     */
    private FulongActionSSJson actionSS;

    public ActionSSTask(FulongContext context, int firstValue, String secondValue, String thirdValue) {
        super(context);
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    public FulongActionSSJson getActionSS() {
        return actionSS;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // firstValue is stringified, so 5 becomes "5", while the two strings pass through
                // unchanged via setSecondValue and setThirdValue.
                ActionSSRequest request = new ActionSSRequest.ActionSSRequestBuilder(getConfig(), String.valueOf(firstValue))
                            .setSecondValue(secondValue)
                            .setThirdValue(thirdValue)
                            .build();
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
                                // The cast throws ClassCastException if the data is another type,
                                // and other response codes leave the field as it was.
                                actionSS = (FulongActionSSJson) response.getData();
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
