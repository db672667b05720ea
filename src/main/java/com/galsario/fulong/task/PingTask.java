/*
 * Submits a RevokeFreemiumRequest as its single step and turns one server code into a
 * task-specific result. Step 0 submits the request under STEP_SEND, and every call ends in the
 * base class onResult. computeResultCode keeps the base mapping except for HTTP 200 with status
 * 40416, which becomes RESULT_EXPIRED.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.RevokeFreemiumRequest;
import com.galsario.fulong.response.ApiResponse;

public class PingTask extends FulongTask {
    private static final int STEP_SEND = 1;
    /**
     * Worked example: httpStatus 200 with statusCode 40416 gives 30 whatever the base class
     * computed, while HTTP 500 with 40416 keeps the base value.
     */
    public static final int RESULT_EXPIRED = 30;

    public PingTask(FulongContext fulongContext) {
        super(fulongContext);
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        switch (step) {
            case 0:
                submitRequest(STEP_SEND, new RevokeFreemiumRequest(getConfig()));
                break;

            case STEP_SEND:
                switch (result) {
                    case 2:
                        resp.getCode();
                        break;
                }
                break;
        }

        return super.onResult(step, api, result, resp);
    }

    @Override
    protected int computeResultCode(int httpStatus, int statusCode) {
        int result = super.computeResultCode(httpStatus, statusCode);
        if (httpStatus == 200 && statusCode == 40416) {
            result = RESULT_EXPIRED;
        }
        return result;
    }
}
