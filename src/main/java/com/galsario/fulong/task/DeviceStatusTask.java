/*
 * Runs a two-step task for one device: at step 0 it submits a RemoveTokenApi request built from
 * the config and deviceId as step 1, and at step 1 it inspects the reply. When result is 2 and the
 * server code is one of seven listed values, it calls sleep(2000L) as the retry hook; each call
 * then returns whatever the base class onResult returns.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.RemoveTokenApi;
import com.galsario.fulong.response.ApiResponse;

public class DeviceStatusTask extends FulongTask {
    private String deviceId;

    public DeviceStatusTask(FulongContext fulongContext, String deviceId) {
        super(fulongContext);
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        switch (step) {
            case 0:
                submitRequest(1, new RemoveTokenApi(getConfig(), this.deviceId));
                break;

            case 1:
                switch (result) {
                    case 2:
                        // resp is dereferenced here, so a result of 2 at step 1 must come with a
                        // non-null response.
                        switch (resp.getCode()) {
                            case 40409:
                            case 40416:
                            case 40417:
                            case 40422:
                            case 41401:
                            case 41403:
                            case 41404:
                                // do retry
                                sleep(2000L);
                                break;
                        }
                        break;
                }
                break;
        }
        return super.onResult(step, api, result, resp);
    }
}
