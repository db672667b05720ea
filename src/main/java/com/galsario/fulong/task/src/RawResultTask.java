/*
 * Submits a request built from two integers and a body text and keeps the raw reply data without
 * casting it. On sequence 0 it submits the request as sequence 1. On sequence 1 it stores
 * response.getData() when the code is 2 and the response code is 20200. getResult hands that
 * object back as is.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.UnsolvedEventsRequest;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class RawResultTask extends FulongTask {
    private final int firstValue;

    private final int secondValue;

    private final String text;

    /**
     * Kept as Object, so callers must cast it themselves, and it stays null until a 20200 reply.
     */
    private Object result;

    public RawResultTask(FulongContext context, int firstValue, int secondValue, String text) {
        super(context);
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.text = text;
    }

    public Object getResult() {
        return result;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // Both integers are stringified, so 2 and 40 become "2" and "40", and text is
                // passed to setBody.
                UnsolvedEventsRequest request = new UnsolvedEventsRequest.UnsolvedEventsRequestBuilder(getConfig(), String.valueOf(firstValue), String.valueOf(secondValue))
                            .setBody(text)
                            .build();
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
                                // No cast is done here, so this assignment cannot throw
                                // ClassCastException.
                                result = response.getData();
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
