/*
 * Sends a ModeRequest carrying the mode given at construction and reads no data back. Step 0
 * submits it under STEP_SEND; at that step, a result of 2 with code 40417, 41401, 41403 or 41404
 * calls sleep(2000L) as the retry hook, and any other outcome does nothing here. Each call returns
 * the base class onResult value.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.ModeRequest;
import com.galsario.fulong.response.ApiResponse;

public class ModeTask extends FulongTask {
    private static final int STEP_SEND = 1;
    private int mode;

    public ModeTask(FulongContext fulongContext, int mode) {
        super(fulongContext);
        this.mode = mode;
    }

    /**
     * Returns the requested mode, not one reported by the server.
     */
    public int getMode() {
        return mode;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        switch (step) {
            case 0:
                submitRequest(STEP_SEND, new ModeRequest(getConfig(), mode));
                break;
            case STEP_SEND:
                switch (result) {
                    case 2:
                        switch (resp.getCode()) {
                            case 40417:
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
