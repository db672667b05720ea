/*
 * Fetches relay information for a code with a single RelayClientRequest and keeps the reply data
 * on success. computeResultCode also maps two API codes returned with HTTP 200 to result 4 instead
 * of the base mapping.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.RelayClientRequest;
import com.galsario.fulong.json.FulongRelayInfoJson;
import com.galsario.fulong.response.ApiResponse;

import java.net.HttpURLConnection;

public class RelayInfoTask extends FulongTask {

    private String code;

    private FulongRelayInfoJson relayInfo;

    public RelayInfoTask(FulongContext client, String code) {
        super(client);
        this.code = code;
    }

    /**
     * Returns null until a 20200 reply has stored relayInfo.
     */
    public FulongRelayInfoJson.FulongRelayJson getRelayInfo() {
        if (relayInfo != null) {
            return relayInfo.getRelayInfo();
        }
        return null;
    }

    @Override
    protected boolean onResult(int result, BaseApi request, int executeResult, ApiResponse cb) {
        switch (result) {
            case 0: {
                submitRequest(1, new RelayClientRequest(getConfig(), code));
                break;
            }
            case 1: {
                // The reply is examined only when executeResult is 2.
                if (executeResult != 2) {
                    break;
                }
                switch (cb.getCode()) {
                    case 40402:
                    case 40417:
                    case 40422:
                    case 41401:
                    case 41403:
                    case 41404:
                    case 41416:
                    case 42404:
                        setDoDelay(2000L);
                        break;

                    case 20200:
                        // Only a 20200 reply stores data; delay codes leave relayInfo as it was.
                        relayInfo = (FulongRelayInfoJson) cb.getData();
                        break;
                }
                break;
            }
        }

        return super.onResult(result, request, executeResult, cb);
    }

    @Override
    protected int computeResultCode(int httpCode, int apiCode) {

        // Start from the base mapping and override it only in the HTTP 200 cases below. For
        // example, httpCode 200 with apiCode 41404 gives 4, while httpCode 500 with apiCode 41404
        // keeps the base value.
        int res = super.computeResultCode(httpCode, apiCode);
        if (httpCode == HttpURLConnection.HTTP_OK) {
            switch (apiCode) {
                case 40402:
                case 41404:
                    res = 4;
                    break;
            }
        }

        return res;
    }

}
