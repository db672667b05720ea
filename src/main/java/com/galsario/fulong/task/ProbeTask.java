/*
 * Submits a GrantFreemiumRequest as its single step and maps two server codes to task-specific
 * results. Step 0 submits the request under STEP_SEND, and each call ends in the base class
 * onResult. computeResultCode starts from the base mapping and, only when the HTTP status is 200,
 * replaces it for status codes 40409 and 40416.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.GrantFreemiumRequest;
import com.galsario.fulong.response.ApiResponse;

public class ProbeTask extends FulongTask {
    private static final int STEP_SEND = 1;
    /**
     * RESULT_NOT_FOUND and RESULT_LOCKED take values 30 and 31; PingTask.RESULT_EXPIRED also uses
     * 30, so these values only mean something relative to the task class that produced them.
     */
    public static final int RESULT_NOT_FOUND = 30;
    public static final int RESULT_LOCKED = 31;

    public ProbeTask(FulongContext fulongContext) {
        super(fulongContext);
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        switch (step) {
            case 0:
                submitRequest(STEP_SEND, new GrantFreemiumRequest(getConfig()));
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

    // Maps server status codes to the task-specific result codes
    @Override
    protected int computeResultCode(int httpStatus, int statusCode) {
        int result = super.computeResultCode(httpStatus, statusCode);
        if (httpStatus == 200) {
            switch (statusCode) {
                case 40409:
                    result = RESULT_NOT_FOUND;
                    break;

                case 40416:
                    result = RESULT_LOCKED;
                    break;
            }
        }
        return result;
    }
}
