/*
 * Submits one request built from two strings and keeps no result. Only sequence 0 is handled,
 * submitting the request as sequence 1. Every other sequence goes straight to super.onResult with
 * nothing read from the reply.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.TextPairRequest;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class StringPairTask extends FulongTask {
    private final String firstText;

    private final String secondText;

    public StringPairTask(FulongContext context, String firstText, String secondText) {
        super(context);
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // Both texts are passed unchanged in constructor order.
                TextPairRequest request = new TextPairRequest(getConfig(), firstText, secondText);
                submitRequest(1, request);
            }
            break;
        }

        return super.onResult(sequence, src, code, response);
    }
}
