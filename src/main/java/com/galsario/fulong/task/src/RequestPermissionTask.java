/*
 * Requests a permission from two integers, a long and an optional Long, and keeps the parsed reply
 * for getRequestPermission. On sequence 0 the request is submitted as sequence 1. On sequence 1
 * the data is stored only when the code is 2 and the response code is 20200, and every call
 * returns super.onResult.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.RequestPermissionRequest;
import com.galsario.fulong.json.FulongRequestPermissionJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class RequestPermissionTask extends FulongTask {
    private final int firstValue;

    private final int secondValue;

    private final long longValue;

    /**
     * May be null, because the constructor accepts any Long and passes it on unchanged.
     */
    private final Long optionalValue;

    /**
     * Null until a 20200 reply is stored.
     */
    private FulongRequestPermissionJson requestPermission;

    public RequestPermissionTask(FulongContext context, int firstValue, int secondValue, long longValue, Long optionalValue) {
        super(context);
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.longValue = longValue;
        this.optionalValue = optionalValue;
    }

    public FulongRequestPermissionJson getRequestPermission() {
        return requestPermission;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // The two ints are stringified, so 6 becomes "6", while longValue and
                // optionalValue are passed in their own types.
                RequestPermissionRequest request = new RequestPermissionRequest(getConfig(), String.valueOf(firstValue), String.valueOf(secondValue), longValue, optionalValue);
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
                                // The cast throws ClassCastException if the data is another type.
                                requestPermission = (FulongRequestPermissionJson)response.getData();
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
