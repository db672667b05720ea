/*
 * Runs one update request built from two integers and a text, then keeps the parsed reply.
 * onResult drives it: on sequence 0 it builds the request and submits it tagged as sequence 1, and
 * on sequence 1 it stores the reply data when the code is 2 and the response code is 20200.
 * Afterwards, getActionSS returns that stored value.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.UpdateSsInfoRequest;
import com.galsario.fulong.json.FulongActionSSJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class ActionSSRefTask extends FulongTask {
    private final String refText;

    private final int firstValue;

    private final int secondValue;

    /**
     * Stays null until a sequence-1 call with code 2 and response code 20200 arrives, because no
     * other path assigns it.
     */
    private FulongActionSSJson actionSS;

    public ActionSSRefTask(FulongContext context, int firstValue, int secondValue, String refText) {
        super(context);
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.refText = refText;
    }

    public FulongActionSSJson getActionSS() {
        return actionSS;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // Both integers are sent as decimal strings, so 7 and 12 become "7" and "12", and
                // refText is passed to setName.
                UpdateSsInfoRequest request = new UpdateSsInfoRequest.UpdateSsInfoRequestBuilder(getConfig(), String.valueOf(firstValue), String.valueOf(secondValue))
                                                    .setName(refText)
                                                    .build();
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
                                // The cast throws ClassCastException if the data has another type,
                                // and any other response code leaves actionSS unchanged.
                                actionSS = (FulongActionSSJson)response.getData();
                                break;
                        }
                    }
                    break;
                }
            }
            break;
        }

        // Every path ends here, so the base class always decides the return value.
        return super.onResult(sequence, src, code, response);
    }
}
