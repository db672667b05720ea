/*
 * Requests the details of one server, identified by the key given at construction, via
 * SrsDetailsRequest. It stores the reply data when the API code is 20200; the listed error codes
 * set a 2000 ms delay instead.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.SrsDetailsRequest;
import com.galsario.fulong.json.FulongServerDetailJson;
import com.galsario.fulong.response.ApiResponse;

public class ServerDetailTask extends FulongTask {

    private static final int SERVER_TYPE = 1;

    private String serverKey;

    private FulongServerDetailJson serverDetail;

    public ServerDetailTask(FulongContext client, String serverKey) {
        super(client);
        this.serverKey = serverKey;
    }

    /**
     * Null until a 20200 reply arrives.
     */
    public FulongServerDetailJson getServerDetail() {
        return serverDetail;
    }

    @Override
    protected boolean onResult(int result, BaseApi request, int executeResult, ApiResponse cb) {
        switch (result) {
            case 0: {
                submitRequest(1, new SrsDetailsRequest(getConfig(), serverKey));
                break;
            }
            case 1: {
                // Codes are read only when executeResult is 2; other results leave serverDetail
                // unchanged.
                if (executeResult != 2) {
                    break;
                }
                switch (cb.getCode()) {
                    case 20200:
                        // The cast relies on the request producing a FulongServerDetailJson as its
                        // data.
                        serverDetail = (FulongServerDetailJson) cb.getData();
                        break;

                    case 40416:
                    case 40417:
                    case 40422:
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
