/*
 * Requests notifications for one category and reads them back through the inherited
 * getLastResponse. Step 0 builds a NotifiesRequest with the category and submits it as step 1; at
 * step 1 with result 2, codes 40417, 41401, 41403 and 41404 call sleep(2000L) as the retry hook.
 * No field of this class holds the reply.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.NotifiesRequest;
import com.galsario.fulong.json.FulongNotifiesJson;
import com.galsario.fulong.response.ApiResponse;

public class NotifiesTask extends FulongTask {
    private String category;

    public NotifiesTask(FulongContext fulongContext, String category) {
        super(fulongContext);
        this.category = category;
    }

    public FulongNotifiesJson getNotifies() {
        // Casts whatever the last response carries, so data that is not a FulongNotifiesJson
        // throws ClassCastException; returns null when there is no last response.
        return this.getLastResponse() != null ? (FulongNotifiesJson)this.getLastResponse().getData(): null;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        switch (step) {
            case 0:
                submitRequest(1, new NotifiesRequest.Builder(this.getConfig()).setCategory(category).build());
                break;
            case 1:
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
