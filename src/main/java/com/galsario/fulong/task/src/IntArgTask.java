/*
 * Submits one request carrying a single integer and keeps no result. On sequence 0 the request
 * goes out as sequence 1. A 20200 reply on sequence 1 is matched but stores nothing, and every
 * call returns super.onResult.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.IntArgRequest;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class IntArgTask extends FulongTask {
    private final int value;

    public IntArgTask(FulongContext context, int value) {
        super(context);
        this.value = value;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // value is passed as an int, not converted to a string as several sibling tasks
                // do.
                IntArgRequest request = new IntArgRequest(getConfig(), value);
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
                                // Matching 20200 changes nothing here, so success and failure both
                                // reach the base class alike.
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
