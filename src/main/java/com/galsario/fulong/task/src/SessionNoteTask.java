/*
 * Fetches session notes named by three integers and keeps the parsed reply for getSessionNote. On
 * sequence 0 it submits the request as sequence 1. On sequence 1 it stores the data only for code
 * 2 with response code 20200. Every call returns super.onResult.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.SessionNotesRequest;
import com.galsario.fulong.json.FulongSSSessionNoteJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class SessionNoteTask extends FulongTask {
    private final int firstValue;

    private final int secondValue;

    private final int thirdValue;

    /**
     * Null until a 20200 reply is stored.
     */
    private FulongSSSessionNoteJson sessionNote;

    public SessionNoteTask(FulongContext context, int firstValue, int secondValue, int thirdValue) {
        super(context);
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    public FulongSSSessionNoteJson getSessionNote() {
        return sessionNote;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // All three integers are sent as decimal strings in order, so 4, 9 and 2 become
                // "4", "9" and "2".
                SessionNotesRequest request = new SessionNotesRequest(getConfig(), String.valueOf(firstValue), String.valueOf(secondValue), String.valueOf(thirdValue));
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
                                // The cast throws ClassCastException if the data is another type,
                                // and other response codes leave sessionNote unchanged.
                                sessionNote = (FulongSSSessionNoteJson)response.getData();
                                break;
                        }
                    }
                    break;
                }
            }
            break;
        }

        return super.onResult(sequence, src, code, response);
    }
}
