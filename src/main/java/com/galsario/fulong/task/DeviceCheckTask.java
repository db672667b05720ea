/*
 * Sends one signup request built from the server host, device ID and auth token given to the
 * constructor, submitting it as step 1 when onResult is called with step 0. The step-1 result
 * reacts only to response codes 40417 and 40422, on which it calls sleep(2000). Every result is
 * then handed on to super.onResult.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.SignupApi;
import com.galsario.fulong.response.ApiResponse;

public class DeviceCheckTask extends FulongTask {
    private String serverHost;
    private String deviceId;
    private String authToken;

    @Override
    protected boolean onResult(int step, BaseApi api, int code, ApiResponse response) {
        switch (step) {
            case 1:
                switch (code) {
                    case 2:
                        switch (response.getCode()) {
                            // These two codes trigger the pause only when the result code is 2.
                            // Every other response passes straight through.
                            case 40417:
                            case 40422: {
                                sleep(2000);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }

        if (step == 0) {
                submitRequest(1, new SignupApi(getConfig(), serverHost, deviceId, authToken));
        }

        return super.onResult(step, api, code, response);
    }

    public DeviceCheckTask(FulongContext context, String serverHost, String deviceId, String authToken) {
        super(context);
        this.serverHost = serverHost;
        this.deviceId = deviceId;
        this.authToken = authToken;
    }
}
