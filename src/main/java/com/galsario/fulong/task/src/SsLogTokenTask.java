/*
 * Requests a log token for a pair of integer ids and keeps it. At step 0 both ids become decimal
 * strings in an SsLogTokenRequest, which is submitted as step 1. At step 1 the data is stored for
 * getLogToken when requestCode is 2 and response code is 20200; otherwise it remains null.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.SsLogTokenRequest;
import com.galsario.fulong.json.FulongSSLogTokenJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class SsLogTokenTask extends FulongTask {
    private final int primaryId;
    private final int secondaryId;
    private FulongSSLogTokenJson logToken;

    public SsLogTokenTask(FulongContext context, int primaryId, int secondaryId) {
        super(context);
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
    }

    public FulongSSLogTokenJson getLogToken() {
        return logToken;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int requestCode, ApiResponse response) {
        switch(step) {
            case 0:
                // Ids are sent in constructor order, primary first; e.g. 3 and 9 become "3" and
                // "9".
                SsLogTokenRequest request = new SsLogTokenRequest(getConfig(), String.valueOf(primaryId), String.valueOf(secondaryId));
                submitRequest(1, request);
                break;
            case 1:
                if (requestCode == 2) {
                    if (response.getCode() == 20200) {
                        logToken = (FulongSSLogTokenJson) response.getData();
                    }
                }
                break;
        }
        return super.onResult(step, api, requestCode, response);
    }

}
