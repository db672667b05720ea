/*
 * Sends one unlink request that needs only the configuration and keeps no result. On sequence 0 it
 * submits the request as sequence 1. A 20200 reply is matched but stores nothing, and every call
 * ends by returning super.onResult.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.UnlinkSrcRequest;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class BareTask extends FulongTask {
    public BareTask(FulongContext context) {
        super(context);
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // Built from getConfig() alone, since the task has no fields of its own.
                UnlinkSrcRequest request = new UnlinkSrcRequest(getConfig());
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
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
