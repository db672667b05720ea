/*
 * Fetches pin information for one string id and keeps the parsed reply for getPinInfo. On sequence
 * 0 it submits the request as sequence 1. On sequence 1 it stores the data only for code 2 with
 * response code 20200, and every call returns super.onResult.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.PinInfoRequest;
import com.galsario.fulong.json.FulongPinInfoJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class PinInfoTask2 extends FulongTask {
    /**
     * Not final, but the constructor is the only place that assigns it.
     */
    private String pinId;

    /**
     * Null until a 20200 reply is stored.
     */
    private FulongPinInfoJson pinInfo;

    public PinInfoTask2(FulongContext context, String pinId) {
        super(context);
        this.pinId = pinId;
    }

    public FulongPinInfoJson getPinInfo() {
        return pinInfo;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                PinInfoRequest request = new PinInfoRequest(getConfig(), pinId);
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
                                // The cast throws ClassCastException if the data is another type,
                                // and other response codes leave pinInfo unchanged.
                                pinInfo = (FulongPinInfoJson)response.getData();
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
