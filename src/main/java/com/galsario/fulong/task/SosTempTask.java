/*
 * Fetches the SOS template data with a parameterless SosTempRequest and keeps it when the reply
 * code is 20200; four API codes set a 2000 ms delay instead.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.SosTempRequest;
import com.galsario.fulong.json.FulongSOSTempJson;
import com.galsario.fulong.response.ApiResponse;

public class SosTempTask extends FulongTask {

    private static final int SOS_TEMP_TYPE = 1;

    private FulongSOSTempJson sosTemp;

    public SosTempTask(FulongContext client) {
        super(client);
    }

    /**
     * Returns null until a 20200 reply has been processed.
     */
    public FulongSOSTempJson getSosTemp() {
        return sosTemp;
    }

    @Override
    protected boolean onResult(int result, BaseApi request, int executeResult, ApiResponse cb) {
        switch (result) {
            case 0: {
                submitRequest(1, new SosTempRequest(getConfig()));
                break;
            }
            case 1: {
                // The code is examined only when executeResult is 2.
                if (executeResult != 2) {
                    break;
                }
                switch (cb.getCode()) {
                    case 20200:
                        // The cast relies on the request's data being a FulongSOSTempJson; delay
                        // codes leave sosTemp unchanged.
                        sosTemp = (FulongSOSTempJson) cb.getData();
                        break;

                    case 40417:
                    case 41401:
                    case 41403:
                    case 41404:
                        setDoDelay(2000L);
                        break;
                }
                break;
            }
        }

        return super.onResult(result, request, executeResult, cb);
    }

}
