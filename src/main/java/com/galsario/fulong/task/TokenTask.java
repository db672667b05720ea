/*
 * Sends one UnlinkSrsApi request for the code given at construction and keeps no response data.
 * When executeResult is 2, six API codes set a 2000 ms delay before the base class handles the
 * result.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.UnlinkSrsApi;
import com.galsario.fulong.response.ApiResponse;

public class TokenTask extends FulongTask {

    /**
     * Passed unchanged to UnlinkSrsApi at step 0.
     */
    private String code;
    public TokenTask(FulongContext client, String code) {
        super(client);
        this.code = code;
    }

    @Override
    protected boolean onResult(int result, BaseApi request, int executeResult, ApiResponse cb) {
        switch (result) {
            case 0: {
                submitRequest(1, new UnlinkSrsApi(getConfig(), code));
                break;
            }
            case 1: {
                // Any other executeResult skips the code check.
                if (executeResult != 2) {
                    break;
                }
                switch (cb.getCode()) {
                    case 40417:
                    case 40422:
                    case 41401:
                    case 41403:
                    case 41404:
                    case 42404:
                        setDoDelay(2000L);
                        break;
                }
                break;
            }
        }

        return super.onResult(result, request, executeResult, cb);
    }

}
