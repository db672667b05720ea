/*
 * Runs an arbitrary prebuilt request and records the latest result and response it is called back
 * with. Step 0 submits the given request as step 1; on every call, including step 0, resultCode
 * and response are overwritten before the base class onResult runs.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.TaskExecutor;
import com.galsario.fulong.response.ApiResponse;

public class ResponseCapturingTask extends FulongTask {
    private BaseApi request;
    private ApiResponse response;
    private int resultCode;

    public ResponseCapturingTask(FulongContext fulongContext, BaseApi request) {
        super(fulongContext);
        this.request = request;
    }

    public BaseApi getRequest() {
        return request;
    }

    public ApiResponse getResponse() {
        return response;
    }

    /**
     * Throws NullPointerException if no response has been recorded yet.
     */
    public TaskExecutor.ExecutionResult getExecutionResult() {
        return response.getExecutionResult();
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        switch (step) {
            case 0:
                submitRequest(1, request);
                break;
        }

        this.resultCode = result;
        this.response = resp;

        return super.onResult(step, api, result, resp);
    }
}
