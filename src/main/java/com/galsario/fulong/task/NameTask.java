/*
 * Submits a ResetPasswordApi request built from the config and the name given at construction,
 * then checks only its error codes. Step 0 submits it as step 1; at step 1 with result 2, codes
 * 40417, 40422 and 41404 call sleep(2000L) as the retry hook. Nothing from the reply is stored,
 * and each call returns the base class onResult value.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.ResetPasswordApi;
import com.galsario.fulong.response.ApiResponse;

public class NameTask extends FulongTask {
    private String name;

    public NameTask(FulongContext fulongContext, String name) {
        super(fulongContext);
        this.name = name;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        switch (step) {
            case 0:
                submitRequest(1, new ResetPasswordApi(getConfig(), name));
                break;
            case 1:
                switch (result) {
                    case 2:
                        switch (resp.getCode()) {
                            case 40417:
                            case 40422:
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
