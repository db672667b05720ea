/*
 * Fetches one SOS temp item with a single request built from the token, nonce and key given to the
 * constructor, submitted as step 1 when onResult is called with step 0. A 20200 response stores
 * the item for getSosTempItem, and four other codes call sleep(2000).
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.SosTempItemRequest;
import com.galsario.fulong.json.FulongSOSTempItemJson;
import com.galsario.fulong.response.ApiResponse;

public class SosTempItemTask extends FulongTask {
    private static final int STEP_FETCH = 1;

    private String sosToken;
    private String sosNonce;
    private String sosKey;
    private FulongSOSTempItemJson sosTempItem;

    public SosTempItemTask(FulongContext context, String sosToken, String sosNonce, String sosKey) {
        super(context);
        this.sosToken = sosToken;
        this.sosNonce = sosNonce;
        this.sosKey = sosKey;
    }

    /**
     * Null until a 20200 fetch response has arrived.
     */
    public FulongSOSTempItemJson getSosTempItem() {
        return sosTempItem;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int code, ApiResponse response) {
        switch (step) {
            case STEP_FETCH:
                // Only result code 2 is looked at. The inner switches have no default, so other
                // result and response codes do nothing before super.onResult.
                switch (code) {
                    case 2:
                        switch (response.getCode()) {
                            case 20200:
                                sosTempItem = (FulongSOSTempItemJson) response.getData();
                                break;
                            case 40417:
                            case 41401:
                            case 41403:
                            case 41404:
                                sleep(2000);
                                break;
                        }
                }
                break;
        }

        if (step == 0) {
            submitRequest(STEP_FETCH, new SosTempItemRequest(getConfig(), sosToken, sosNonce, sosKey));
        }

        return super.onResult(step, api, code, response);
    }
}
