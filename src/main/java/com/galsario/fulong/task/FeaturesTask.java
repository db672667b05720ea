/*
 * Fetches the feature set with a single FeatureRequest and keeps the parsed reply. Step 0 submits
 * the request under STEP_SEND; at that step a result of 2 with code 20200 stores the data as
 * FulongFeaturesJson, while codes 40417, 41401, 41403 and 41404 call sleep(2000L) as the retry
 * hook. Other outcomes leave features null, and each call returns the base class onResult value.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.FeatureRequest;
import com.galsario.fulong.json.FulongFeaturesJson;
import com.galsario.fulong.response.ApiResponse;

public class FeaturesTask extends FulongTask {
    /**
     * Step id passed to submitRequest and matched in onResult; both uses must stay equal for the
     * reply to be handled.
     */
    private static final int STEP_SEND = 1;
    private FulongFeaturesJson features;

    public FeaturesTask(FulongContext fulongContext) {
        super(fulongContext);
    }

    public FulongFeaturesJson getFeatures() {
        return features;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        switch (step) {
            case 0:
                submitRequest(STEP_SEND, new FeatureRequest(getConfig()));
                break;
            case STEP_SEND:
                switch (result) {
                    case 2:
                        switch (resp.getCode()) {
                            case 20200:
                                features = (FulongFeaturesJson)resp.getData();
                                break;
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
