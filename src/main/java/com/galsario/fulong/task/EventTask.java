/*
 * Fetches one event by numeric id and exposes its event code. Step 0 submits an EventRequest for
 * eventId as step 1; at step 1 with result 2, code 20200 stores the response data as the event,
 * and fourteen other listed codes call sleep(2000L) as the retry hook. Any other result or code
 * leaves event unset, and each call ends by returning the base class onResult value.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.EventRequest;
import com.galsario.fulong.json.FulongEventJson;
import com.galsario.fulong.response.ApiResponse;

public class EventTask extends FulongTask {
    private FulongEventJson event;
    private int eventId;

    public EventTask(FulongContext fulongContext, int eventId) {
        super(fulongContext);
        this.eventId = eventId;
    }

    /**
     * Returns null until a 20200 response has been stored, instead of throwing on the unset event.
     */
    public FulongEventJson.FulongEventCodeJson getEventCode() {
        return event != null ? event.getEventCode() : null;
    }

    public int getEventId() {
        return eventId;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        switch (step) {
            case 0:
                submitRequest(1, new EventRequest(getConfig(), eventId));
                break;
            case 1:
                switch (result) {
                    case 2:
                        switch (resp.getCode()) {
                            case 20200:
                                // The cast assumes the 20200 payload is already a FulongEventJson;
                                // any other type throws ClassCastException.
                                event = (FulongEventJson) resp.getData();
                                break;
                            case 40417:
                            case 40422:
                            case 41401:
                            case 41403:
                            case 41404:
                            case 84034:
                            case 84036:
                            case 84041:
                            case 84042:
                            case 84044:
                            case 84091:
                            case 84161:
                            case 84162:
                            case 85030:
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
