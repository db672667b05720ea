/*
 * Requests pin information for a session id and pin key, then keeps the returned data. onResult
 * submits a PinInfoRequest at step 0 as step 1. At step 1 it casts and stores the response data
 * when requestCode is 2 and response code is 20200; getPinInfoJson returns null before that.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.PinInfoRequest;
import com.galsario.fulong.json.FulongPinInfoJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class PinInfoTask extends FulongTask {
    private String sessionId;
    private FulongPinInfoJson pinInfoJson;
    private String pinKey;

    public PinInfoTask(FulongContext context, String sessionId, String pinKey) {
        super(context);
        this.sessionId = sessionId;
        this.pinKey = pinKey;
    }

    public FulongPinInfoJson getPinInfoJson() {
        return pinInfoJson;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int requestCode, ApiResponse response) {
        switch(step) {
            case 0:
                // sessionId and pinKey are passed as given, with no check here for null or empty
                // values.
                PinInfoRequest request = new PinInfoRequest(getConfig(), sessionId, pinKey);
                submitRequest(1, request);
                break;
            case 1:
                if (requestCode == 2) {
                    if (response.getCode() == 20200) {
                        pinInfoJson = (FulongPinInfoJson) response.getData();
                    }
                }
                break;
        }
        return super.onResult(step, api, requestCode, response);
    }

}
