/*
 * Requests a permission result from three integers and keeps the parsed reply for
 * getPermissionResult. On sequence 0 it submits the request as sequence 1. On sequence 1, with
 * code 2 and response code 20200, it stores the data. adjustResultCode replaces the result code
 * with 31 for one status and inner-code pair and leaves every other case to the base class.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.PermissionResultRequest;
import com.galsario.fulong.json.FulongPermissionResultJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class PermissionResultTask extends FulongTask {
    /**
     * Returned by adjustResultCode instead of the computed result when the status is 200 and the
     * inner code is 43404.
     */
    public  static final int RETRY_CODE_RESULT = 31;

    private final int firstValue;

    private final int secondValue;

    private final int thirdValue;

    /**
     * Null until a 20200 reply is stored.
     */
    private FulongPermissionResultJson permissionResult;

    public PermissionResultTask(FulongContext context, int firstValue, int secondValue, int thirdValue) {
        super(context);
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    public FulongPermissionResultJson getPermissionResult() {
        return permissionResult;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // The first two integers are stringified, so 8 becomes "8", while thirdValue is
                // passed as an int.
                PermissionResultRequest request = new PermissionResultRequest(getConfig(), String.valueOf(firstValue), String.valueOf(secondValue), thirdValue);
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
                                permissionResult = (FulongPermissionResultJson)response.getData();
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

    @Override
    protected int adjustResultCode(int result, int statusCode, int innerCode, ApiResponse response) {
        if (statusCode == 200 && innerCode == 43404) {
            return RETRY_CODE_RESULT;
        }
        return super.adjustResultCode(result, statusCode, innerCode, response);
    }
}
