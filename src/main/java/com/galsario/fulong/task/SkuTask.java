/*
 * Fetches SKUs for one product and channel and keeps the reply. Step 0 submits a SkuRequest with
 * productId and channel as step 1; at step 1 with result 2, code 20200 stores the data cast to
 * FulongSkusJson, and codes 40417, 40422, 41401, 41403 and 41404 call sleep(2000L) as the retry
 * hook. getSkus returns null for any other outcome.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.SkuRequest;
import com.galsario.fulong.json.FulongSkusJson;
import com.galsario.fulong.response.ApiResponse;

public class SkuTask extends FulongTask {
    /**
     * Declared as 1, but onResult uses the literal 1 for both submit and match, so changing this
     * constant alone would not move the step.
     */
    private static final int STEP_SEND = 1;
    private String productId;
    private String channel;
    private FulongSkusJson skus;

    public SkuTask(FulongContext fulongContext, String productId, String channel) {
        super(fulongContext);
        this.channel = channel;
        this.productId = productId;
    }

    public FulongSkusJson getSkus() {
        return this.skus;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        switch (step) {
            case 0:
                this.submitRequest(1, new SkuRequest(this.getConfig(), this.productId, this.channel));
                break;
            case 1:
                switch (result) {
                    case 2:
                        switch (resp.getCode()) {
                            case 20200:
                                this.skus = (FulongSkusJson)resp.getData();
                                break;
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
