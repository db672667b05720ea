/*
 * Submits an upgrade-trial request for the email given at construction and keeps the returned
 * FulongUpgradeTrialJson when the API answers 20200; six listed codes set a 2000 ms delay instead.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.UpgradeTrialRequest;
import com.galsario.fulong.json.FulongUpgradeTrialJson;
import com.galsario.fulong.response.ApiResponse;

public class UpgradeTrialTask extends FulongTask {

    private static final int TRIAL_TYPE = 1;

    /**
     * Final, so every request this task sends uses the same email.
     */
    private final String email;

    private FulongUpgradeTrialJson upgradeTrial;

    public UpgradeTrialTask(FulongContext client, String email) {
        super(client);
        this.email = email;
    }

    /**
     * Null until a 20200 reply is stored.
     */
    public FulongUpgradeTrialJson getUpgradeTrial() {
        return upgradeTrial;
    }

    @Override
    protected boolean onResult(int result, BaseApi request, int executeResult, ApiResponse cb) {
        switch (result) {
            case 0: {
                submitRequest(1, new UpgradeTrialRequest(getConfig(), email));
                break;
            }
            case 1: {
                // The code is read only when executeResult is 2.
                if (executeResult != 2) {
                    break;
                }
                switch (cb.getCode()) {
                    case 20200:
                        // The cast relies on the request's data being a FulongUpgradeTrialJson;
                        // delay codes leave upgradeTrial unchanged.
                        upgradeTrial = (FulongUpgradeTrialJson) cb.getData();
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
