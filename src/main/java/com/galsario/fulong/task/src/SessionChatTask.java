/*
 * Fetches session chat data addressed by three integer ids, using one request step and one result
 * step. At step 0 the ids become decimal strings in an SsSessionChatRequest, which is submitted as
 * step 1. At step 1 the data is cast and stored when requestCode is 2 and response code is 20200;
 * getSessionChatJson returns it, or null before then.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.SsSessionChatRequest;
import com.galsario.fulong.json.FulongSSSessionChatJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class SessionChatTask extends FulongTask {

    private final int primaryId;
    private final int secondaryId;
    private final int tertiaryId;
    private FulongSSSessionChatJson sessionChatJson;

    public SessionChatTask(FulongContext context, int primaryId, int secondaryId, int tertiaryId) {
        super(context);
        this.primaryId = primaryId;
        this.tertiaryId = tertiaryId;
        this.secondaryId = secondaryId;
    }

    public FulongSSSessionChatJson getSessionChatJson() {
        return sessionChatJson;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int requestCode, ApiResponse response) {
        switch(step) {
            case 0:
                // Arguments go in the order primary, secondary, tertiary, matching the constructor
                // parameters rather than the order in which the fields were assigned.
                SsSessionChatRequest request = new SsSessionChatRequest(getConfig(), String.valueOf(primaryId), String.valueOf(secondaryId), String.valueOf(tertiaryId));
                submitRequest(1, request);
                break;
            case 1:
                if (requestCode == 2) {
                    if (response.getCode() == 20200) {
                        sessionChatJson = (FulongSSSessionChatJson) response.getData();
                    }
                }
                break;
        }
        return super.onResult(step, api, requestCode, response);
    }
}
