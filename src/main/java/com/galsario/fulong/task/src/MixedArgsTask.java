/*
 * Submits one session-note update built from three integers and two strings and keeps no result.
 * Only sequence 0 is handled, where the request is submitted as sequence 1. Any other sequence
 * goes straight to super.onResult, and no reply data is read or stored.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.SessionNoteUpdateRequest;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class MixedArgsTask extends FulongTask {
    private final String firstText;

    private final String secondText;

    private final int firstValue;

    private final int secondValue;

    private final int thirdValue;

    public MixedArgsTask(FulongContext context, int firstValue, int secondValue, int thirdValue, String firstText, String secondText) {
        super(context);
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // The integers are stringified in order, so 1, 2 and 3 become "1", "2" and "3",
                // and the two texts follow unchanged.
                SessionNoteUpdateRequest request = new SessionNoteUpdateRequest(getConfig(), String.valueOf(firstValue), String.valueOf(secondValue), String.valueOf(thirdValue), firstText, secondText);
                submitRequest(1, request);
            }
            break;
        }

        // Without a sequence-1 case, every outcome is left to the base class.
        return super.onResult(sequence, src, code, response);
    }
}
